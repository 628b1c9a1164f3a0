/*
 * Holds one calendar event as plain string fields and turns it into three forms. asJSON gives a
 * JSONObject, htmlForEvent gives a styled HTML card, and eventsFromJSON builds a list of events
 * from a JSON document. Rendering reads the shared AppSettings for dark mode, and parsing reads it
 * to decide whether to apply per-locale translations. Missing text is stored as empty strings, but
 * the rendering code still checks each field for null.
 */
package ca.norrivan.hgschoolapp;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolEvent {
	 public String title = "";
	 public String detail = "";
	 public String color = "";
	 public String time = "";
	 public String category = "";
	 public String endtime = "";
	 public String length = "";
	 public String location = "";
	 
	 /**
	  * Only this constructor sets endtime and location; all three constructors leave length empty.
	  */
	 public SchoolEvent (String intitle, String indetail, String incolor, String incat, String intime, String inendtime, String inlocation) {
		  title = intitle;
		  detail = indetail;
		  color = incolor;
		  category = incat;
		  time = intime;
		  endtime = inendtime;
		  location = inlocation;
		  length = "";
	 }

	 public SchoolEvent (String intitle, String indetail, String incolor, String incat, String intime) {
		  title = intitle;
		  detail = indetail;
		  color = incolor;
		  category = incat;
		  time = intime;
		  endtime = "";
		  location = "";
		  length = "";
	 }

	 public SchoolEvent (String intitle, String indetail, String incolor, String incat) {
		  title = intitle;
		  detail = indetail;
		  color = incolor;
		  category = incat;
		  time = "";
		  endtime = "";
		  location = "";
		  length = "";
	 }
	 
	 /**
	  * The field values overwrite the empty placeholders. Android's JSONObject.put removes a key
	  * when given null, so a null field leaves that key out. eventsFromJSON never reads length
	  * back.
	  */
	 public JSONObject asJSON () {
		 JSONObject jsonObj = new JSONObject();
		 try {
			jsonObj.put ("title", "");
			jsonObj.put ("detail", "");
			jsonObj.put ("color", "");
			jsonObj.put ("category", "");
			jsonObj.put ("time", "");
			jsonObj.put ("endtime", "");
			jsonObj.put ("location", "");
			jsonObj.put ("length", "");
			jsonObj.put ("title", this.title);
			jsonObj.put ("detail", this.detail);
			jsonObj.put ("color", this.color);
			jsonObj.put ("category", this.category);
			jsonObj.put ("time", this.time);
			jsonObj.put ("endtime", this.endtime);
			jsonObj.put ("location", this.location);
			jsonObj.put ("length", this.length);
		 }
		 catch (JSONException e) {
			 
		 }
		 
		 return jsonObj;
	 }
	 
	 /**
	  * Builds one rounded div holding the escaped title and a table of optional rows. Each row is
	  * paired with an icon from the app's assets.
	  */
	 public String htmlForEvent () {
		  String outstring = "";
		  String fontcolor = "#0000cc";
		  String bordercolor = "#ccc";
		  String backgroundColor = "rgba(0,0,0,0.1)";
		  String categoryRow = "";
		  String timeRow = "";
		  String locationRow = "";
		  String detailRow = "";
		  
		  // set up defaults
		  if (AppSettings.sharedSettings().isDarkModeOn()) {
			  fontcolor = "#ffcc33";
			  bordercolor = "#333";
			  backgroundColor = "rgba(100,100,100,0.1)";
		  }
		  else {		  
			  fontcolor = "#0000cc";
			  bordercolor = "#ccc";
			  backgroundColor = "rgba(0,0,0,0.1)";
		  }


		  if (category != null) {
			  if (category.length() > 0) {
				  categoryRow = "<tr><td><em>" + TextUtils.htmlEncode(category.replace("PHONE", "from phone calendar")) + "</em></td><td class='detailicon'><img src='file:///android_asset/layer-group-solid.svg' style='width: 1em;' /></td></tr>";
			  }
		  }		

		  // A set colour switches the text to plain white or black and then tints the card with
		  // it. In light mode, #ff0000 gives background rgba(255,0,0,0.5) and a #ff0000 border;
		  // dark mode uses alpha 0.1.
		  if (color != null) {
			  if (color.length() > 0) {
				  if (AppSettings.sharedSettings().isDarkModeOn()) {
					  fontcolor = "#ffffff";
				  }
				  else {
					  fontcolor = "#000000";
				  }
				  
				  // A colour the parser does not read keeps the default border and background.
				  try {
					  int eventcolor = Color.parseColor(color);
				  
					  if (AppSettings.sharedSettings().isDarkModeOn()) {

						  backgroundColor = "rgba(" + Color.red(eventcolor) + "," + Color.green(eventcolor) + "," + Color.blue(eventcolor) + ",0.1)";
						  bordercolor = color;
					  }
					  else {

						  backgroundColor = "rgba(" + Color.red(eventcolor) + "," + Color.green(eventcolor) + "," + Color.blue(eventcolor) + ",0.5)";
						  bordercolor = color;
					  }
				  } catch (IllegalArgumentException e) {
				  }
			  }
		  }
		  
		  if (detail != null) {
			  if (detail.length() > 0) {
				  outstring = detail;
			  }
		  }
		   
		  
		  if (location != null) {
			  if (location.length() > 0) {
				  locationRow = "<tr><td><em>" + HGACoreUtils.linkify(location) + "</em></td><td class='detailicon' style='padding-right: 3px;'><img src='file:///android_asset/location-marker-detail.svg' style='width: 0.85em;' /></td></tr>";
				  // The location already has its own row, so a copy of it in parentheses is cut
				  // from the detail. Detail Meet (Gym) with location Gym becomes Meet after the
				  // trim below.
				  outstring = outstring.replace("(" + location + ")", "");
			  }
		  }		
		  
		  // strip off a leading BR
		  
		  outstring = outstring.trim();
		  if (outstring.startsWith("<br />")) {
			  outstring = outstring.replaceFirst ("<br />", "");
		  }
		  
		  if (outstring.length() > 0) {
			  detailRow = "<tr><td><em>" + HGACoreUtils.linkify(outstring) + "</em></td><td class='detailicon'><img src='file:///android_asset/info-circle-solid.svg' style='width: 1.1em;' /></tr>";
		  }
		  
		  if (time != null) {
			  // A start of 0:00 or 00:00 counts as no time, so the event gets no time row. The end
			  // time is shown only after a valid start, joined by a dash between non-breaking
			  // spaces.
			  if (time.length() > 0 && !time.equals("0:00") && !time.equals("00:00")) {
				  String endstring = "";
				  if (endtime != null) {
					  if (endtime.length() > 0 && !endtime.equals("0:00") && !endtime.equals("00:00")) {
						  endstring = "&nbsp;\u2014&nbsp;" + HGACoreUtils.timeString24to12(endtime);
					  }
				  }
				  timeRow = "<tr><td><em>" + HGACoreUtils.timeString24to12(time) + endstring + "</em></td><td class='detailicon'><img src='file:///android_asset/indicatorclockdetail.svg' style='width: 1.1em;' /></td></tr>";

			  }
		  }		
		  
		  // rows appear as time, location, detail, category
		  String detailRows = timeRow + locationRow + detailRow + categoryRow;
		  
		  outstring = "<div style=\"padding: 5px; padding-left: 10px; padding-right: 10px; margin-bottom: 8px; " + 
		  							"color: " + fontcolor + "; " + 
		  							"border: 2px solid " + bordercolor + "; " + 
		  							"background-color: " + backgroundColor + "; " + 
		  							"clear: both; border-radius: 16px;-webkit-box-shadow: 0px 1px 10px -3px rgba(0,0,0,0.4); \">" + 
		  								
		  								(this.title != null ? TextUtils.htmlEncode(this.title) : "") + "<table style='width: 100%;'>" +
		  									detailRows + "</table></div>";
		  
		  return outstring;
	 }

	 /**
	  * Reads the events array of a JSON object into a list of events. The language code of the
	  * first system locale picks the translation. It comes from getLocales on Android N and later,
	  * and from the older locale field before that.
	  */
	 public static ArrayList<SchoolEvent> eventsFromJSON (String injson) {
		 String userlocale = "";
		 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
		 {
			 userlocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
		 }
		 else
		 {
			 userlocale = Resources.getSystem().getConfiguration().locale.getLanguage();
		 }

		 ArrayList<SchoolEvent> returnlist = new ArrayList<>();
		 try {
			JSONObject jsonObj = new JSONObject(injson);
			JSONArray alleventArray = jsonObj.optJSONArray("events");
			// Malformed input, or an element that is not an object, throws to the outer catch.
			// That catch logs it and returns the events already added. A missing events array
			// gives an empty list.
			if (null != alleventArray && alleventArray.length() > 0) {
				for (int i=0; i<alleventArray.length(); i++) {
					JSONObject rowObj = alleventArray.getJSONObject(i);
					SchoolEvent newEvent = new SchoolEvent("", "", "", "");
				
					newEvent.title = rowObj.optString("title", "");
					newEvent.detail = rowObj.optString("detail", "");
					newEvent.color = rowObj.optString("color", "");
					newEvent.category = rowObj.optString("category", "");
					newEvent.time = rowObj.optString("time", "");
					newEvent.endtime = rowObj.optString("endtime", "");
					newEvent.location = rowObj.optString("location", "");
					
					// optString on a translations object returns its JSON text, so this length
					// test passes for any value that is present and not empty.
					if (AppSettings.sharedSettings().dontUseTranslations == false && rowObj.optString("translations","").length() > 0) {
						try {
							JSONObject translations = rowObj.getJSONObject("translations");
							
							// The title is replaced only when translations has a title entry for
							// the user's language. Detail has no such guard: with no detail entry,
							// getJSONObject throws and the catch skips it. For example,
							// translations {title:{fr:X}} with language fr gives title X and keeps
							// the original detail.
							if (translations.has("title")) newEvent.title = translations.getJSONObject("title").optString(userlocale, newEvent.title);
							newEvent.detail = translations.getJSONObject("detail").optString(userlocale, newEvent.detail);
							
						}
						catch (JSONException e) {
							
						}
					}
					
					// An event whose title ends up empty is dropped, even if it has detail or a
					// time.
					if (newEvent.title.length() > 0) {
						returnlist.add(newEvent);
					}
				}
			}
		}
		catch (JSONException e) {
			Log.d ("JSON ERROR", e.toString());
		}
		 return returnlist;
	 }
}
