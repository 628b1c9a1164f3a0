/*
 * Keeps a local SQLite table of course details for every active school, fills it from a remote
 * course-info endpoint, and reads it back as name lists, search results, single-course maps and an
 * HTML detail page. Rows are written only through UpdateCourseInfo, which LoadUpdates starts on
 * the main thread; each stored id is the school key followed by the server's id, and the name,
 * search and channel lookups match that prefix against
 * MySchoolDay.app.currentSchoolProfile.schoolKey. Reads take columns by position through
 * cidbIndex, so the enum order must follow the CREATE TABLE column order. One shared instance is
 * built when the class is first used, so MySchoolDay.appContext and the current school profile
 * must already be set by then; if the database cannot be opened, storage stays null and the read
 * methods' catch blocks turn that into empty results.
 */
package ca.norrivan.hgschoolapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseInfo {

    /**
     * Name and version handed to SQLiteOpenHelper; raising DB_VERSION above what a device already
     * has makes the helper call onUpgrade on the next open.
     */
    public static final String DB_NAME = "agenda";
    public static final int DB_VERSION = 2;
    private static final String TABLE_NAME = "courseinfo2";
    
    public Context context;
    /**
     * Opened once in the constructor; null when getWritableDatabase failed, and no method reopens
     * it afterwards.
     */
    private SQLiteDatabase storage;
    private SQLiteOpenHelper helper;
    private String className;
    /**
     * Set from the constructor argument, but the queries below read the school key from
     * MySchoolDay.app.currentSchoolProfile instead, so changing this field does not change which
     * rows they return.
     */
    public String appName;

    /**
     * Created during class initialisation, so the first call to sharedCourseInfo fixes the context
     * and school key used for the database for the life of the process.
     */
    private static final CourseInfo instance
    	= new CourseInfo(MySchoolDay.appContext, MySchoolDay.app.currentSchoolProfile.schoolKey);
    public static CourseInfo sharedCourseInfo() {return instance;}

	//**************************************
    //* 			HELPERS
    //**************************************

	private enum cidbIndex {
		/**
		 * Each constant's ordinal is a column position: the queries pass null for the column list,
		 * which returns columns in table order (id at 0 through social at 10), and the server rows
		 * use the same order; inserting or reordering a constant shifts every read.
		 */
		cidbId, cidbName, cidbNumber, cidbTeacher, cidbLocation, cidbSummary,
		cidbChannel, cidbEmail, cidbPhone, cidbLink, cidbSocial
	}

 	//**************************************
    //*	 	DATABASE FUNCTIONS
    //**************************************

    public CourseInfo(Context context, String app) {
		this.context = context;
		this.appName = app;

		// Both callbacks run the same CREATE TABLE IF NOT EXISTS statement, so a fresh install and
		// an upgrade from an older version both end with the table present.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Because of IF NOT EXISTS, a device that already has courseinfo2 keeps its
				// existing columns; editing this column list only affects devices where the table
				// is being created for the first time.
				String sqlCreateStatement =	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME	+ " ("
						+ "id VARCHAR(512) primary key, " 
	  					+ "name VARCHAR(255) not null, "
	  					+ "number VARCHAR(255) not null, "
	  					+ "teacher VARCHAR(255) not null, "
	  					+ "location VARCHAR(255) not null, "
	  					+ "summary text not null, "
	  					+ "channel VARCHAR(255) not null, "
	  					+ "email VARCHAR(255) not null, "
	  					+ "phone VARCHAR(255) not null, "
	  					+ "link VARCHAR(255) not null, "
	  					+ "social VARCHAR(255) not null "
	  					+ ");";
				db.execSQL(sqlCreateStatement);
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Must stay identical to the statement in onUpgrade, since either one may be the
				// one that creates the table on a given device.
				String sqlCreateStatement =	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME	+ " ("
						+ "id VARCHAR(512) primary key, " 
	  					+ "name VARCHAR(255) not null, "
	  					+ "number VARCHAR(255) not null, "
	  					+ "teacher VARCHAR(255) not null, "
	  					+ "location VARCHAR(255) not null, "
	  					+ "summary text not null, "
	  					+ "channel VARCHAR(255) not null, "
	  					+ "email VARCHAR(255) not null, "
	  					+ "phone VARCHAR(255) not null, "
	  					+ "link VARCHAR(255) not null, "
	  					+ "social VARCHAR(255) not null "
	  					+ ");";
				db.execSQL(sqlCreateStatement);
			}
		};
		try {
			// This is where the helper actually creates or upgrades the file, so onCreate or
			// onUpgrade runs inside the constructor.
			storage = helper.getWritableDatabase();
		} catch (Exception e) {
			// Every later call on storage will then throw; the query methods swallow that and
			// return empty values.
			storage = null;
		}
	}
    
    public void close() {
        storage.close();
    }

    //**************************************
    //*          COURSE INFO
    //**************************************

    // *** Loading
    void LoadInfo() {
        // Logs every row in the table, across all schools, with its eleven fields joined by "::";
        // it returns nothing and changes no state.
        Log.d("CourseInfo","Loading...");
        try {
            Cursor c = storage.query(CourseInfo.TABLE_NAME, null, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                	Log.d("COURSEINFO", 
                			c.getString(cidbIndex.cidbId.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbName.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbNumber.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbTeacher.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbLocation.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbSummary.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbChannel.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbEmail.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbPhone.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbLink.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbSocial.ordinal())
                	);
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {

        }
    }

    public String[] AllCourseNames() {
		ArrayList<String> list = new ArrayList<String>();
        Log.d("CourseInfo","Loading...");
        try {
            // The trailing % makes this a prefix match on the stored id, e.g. school key "abc"
            // selects the ids "abc1" and "abc27" written by UpdateCourseInfo.
            String squery = CourseInfo.TABLE_NAME + ".id like '" + MySchoolDay.app.currentSchoolProfile.schoolKey + "%'";
            Cursor c = storage.query(CourseInfo.TABLE_NAME, null, squery, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                	Log.d("COURSEINFO", 
                			Integer.toString(c.getInt(cidbIndex.cidbId.ordinal())) + "::" +
                			c.getString(cidbIndex.cidbName.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbNumber.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbTeacher.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbLocation.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbSummary.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbChannel.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbEmail.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbPhone.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbLink.ordinal()) + "::" +
                			c.getString(cidbIndex.cidbSocial.ordinal())
                	);
                    // Only the name column is collected; the list keeps cursor order and may hold
                    // the same name more than once.
                    list.add(c.getString(cidbIndex.cidbName.ordinal()));
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
    	
        // An empty array comes back when no row matches or when the query throws.
        return list.toArray(new String[list.size()]);

    }

    String[] getCourseNames(String term, String field) {
        ArrayList<String> list = new ArrayList<String>();

        try {
            Cursor courseCursor = null;
            // An empty term skips the text filter and returns every course name for the current
            // school, the same rows as AllCourseNames.
            if (term.isEmpty()) { 
                String squery = CourseInfo.TABLE_NAME + ".id like '" + MySchoolDay.app.currentSchoolProfile.schoolKey + "%'";
                courseCursor = storage.query(CourseInfo.TABLE_NAME, null, squery, null, null, null, null);
            } else {
                // The field argument is pasted into the SQL as a column name, so it must be one of
                // the table's column names, while the search term is bound as a parameter wrapped
                // in % for a substring match, e.g. term "bio" matches "Biology 12".
                String squery = CourseInfo.TABLE_NAME + ".id like '" + MySchoolDay.app.currentSchoolProfile.schoolKey + "%' AND " +
                        field + " LIKE ?";
                courseCursor = storage.query(CourseInfo.TABLE_NAME, null, squery, new String[] { "%" + term + "%" }, null, null, null);
            }
            if (courseCursor != null) {
                courseCursor.moveToFirst();
                while (!courseCursor.isAfterLast()) {
                    Log.d("COURSEINFO", 
                            Integer.toString(courseCursor.getInt(cidbIndex.cidbId.ordinal())) + "::" +
                            courseCursor.getString(cidbIndex.cidbName.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbNumber.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbTeacher.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbLocation.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbSummary.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbChannel.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbEmail.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbPhone.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbLink.ordinal()) + "::" +
                            courseCursor.getString(cidbIndex.cidbSocial.ordinal())
                    );
                    list.add(courseCursor.getString(cidbIndex.cidbName.ordinal()));
                    courseCursor.moveToNext();
                }
                courseCursor.close();
            }
        } catch (Exception e) {
        }
        
        return list.toArray(new String[list.size()]);
    }

    String[] getCourseList(String term) {

        ArrayList<String> items = new ArrayList<String>();
        try {
            // Searches the three columns one after another, so a course that matches in both name
            // and teacher appears twice, once under each heading.
            String[] columns = new String[] { "name", "number", "teacher" };
            for (String column: columns) {
                String squery = CourseInfo.TABLE_NAME + ".id like '" + MySchoolDay.app.currentSchoolProfile.schoolKey + "%' AND " +
                        column + " LIKE ?";
                
                Cursor c = storage.query(CourseInfo.TABLE_NAME, null, squery, new String[] { "%" + term + "%" }, null, null, null);
                if (c != null) {
                    // The heading is added whenever the cursor exists, so a column with no matches
                    // still contributes its heading line.
                    items.add(context.getString(R.string.str_foundin) + " " + column + ":");
    	            c.moveToFirst();
    	            while (!c.isAfterLast()) {
    	            		// Each entry is four lines: name, number, teacher and location,
    	            		// separated by newlines.
    	            		items.add(c.getString(cidbIndex.cidbName.ordinal()) + "\n" +
    	            				c.getString(cidbIndex.cidbNumber.ordinal()) + "\n" +
    	            				c.getString(cidbIndex.cidbTeacher.ordinal()) + "\n" +
    	            				c.getString(cidbIndex.cidbLocation.ordinal()));
    	            		c.moveToNext();
    	            }
    	            c.close();
                }
            }
        } catch (Exception e) {
        }
        
        return items.toArray(new String[items.size()]);
    }

    public String[] allCourseIds() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            // No school filter here, so ids from every school in the table are returned.
            Cursor c = storage.query(CourseInfo.TABLE_NAME, null, null, null, null, null, null);
            if (c != null) {
                // The empty first entry puts the first real id at index 1 of the result.
                list.add("");
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    list.add(c.getString(cidbIndex.cidbId.ordinal()));
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
        
        return list.toArray(new String[list.size()]);
    }

    /**
     * Runs the same three column searches in the same order as getCourseList and adds an empty
     * string where that method adds a heading, so with the same term and unchanged data the two
     * arrays line up index for index.
     */
    String[] getCourseIds(String term) {
        ArrayList<String> items = new ArrayList<String>();
        try {
            String[] columns = new String[] { "name", "number", "teacher" };
            for (String column: columns) {
                String squery = CourseInfo.TABLE_NAME + ".id like '" + MySchoolDay.app.currentSchoolProfile.schoolKey + "%' AND " +
                        column + " LIKE ?";
                Cursor c = storage.query(CourseInfo.TABLE_NAME, null, squery, new String[] { "%" + term + "%" }, null, null, null);
                if (c != null) {
                    items.add("");
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                            items.add(c.getString(cidbIndex.cidbId.ordinal()));
                            c.moveToNext();
                    }
                    c.close();
                }
            }
        } catch (Exception e) {
        } 
        
        return items.toArray(new String[items.size()]);
    }
    
    HashMap<String,String> infoForChannelKey(String ckey) {
        HashMap<String,String> list = new HashMap<String,String>();

        try {
            // Restricts to the current school and then to an exact channel value; String.valueOf
            // turns a null key into the literal text "null", which then only matches a row whose
            // channel is that text.
            String squery = CourseInfo.TABLE_NAME + ".id like '" + MySchoolDay.app.currentSchoolProfile.schoolKey + "%' AND channel=?";
            Cursor c = storage.query(CourseInfo.TABLE_NAME, null, squery, new String[] { String.valueOf(ckey) }, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Every matching row writes the same eleven keys, so when several rows share a
                    // channel the map ends up holding the last row the cursor returned.
                    list.put("id", c.getString(cidbIndex.cidbId.ordinal()));
                    list.put("name", c.getString(cidbIndex.cidbName.ordinal()));
                    list.put("number", c.getString(cidbIndex.cidbNumber.ordinal()));
                    list.put("teacher", c.getString(cidbIndex.cidbTeacher.ordinal()));
                    list.put("location", c.getString(cidbIndex.cidbLocation.ordinal()));
                    list.put("summary", c.getString(cidbIndex.cidbSummary.ordinal()));
                    list.put("channel", c.getString(cidbIndex.cidbChannel.ordinal()));
                    list.put("email", c.getString(cidbIndex.cidbEmail.ordinal()));
                    list.put("phone", c.getString(cidbIndex.cidbPhone.ordinal()));
                    list.put("link", c.getString(cidbIndex.cidbLink.ordinal()));
                    list.put("social", c.getString(cidbIndex.cidbSocial.ordinal()));
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
        
        return list;
    }

    HashMap<String,String> infoForCourseId(String courseId) {
        HashMap<String,String> list = new HashMap<String,String>();

        try {
            // Exact match on the primary key, so at most one row fills the map; no school prefix
            // is applied because the id already contains it.
            String squery = CourseInfo.TABLE_NAME + ".id=?";
            Cursor c = storage.query(CourseInfo.TABLE_NAME, null, squery, new String[] { String.valueOf(courseId) }, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    list.put("id", c.getString(cidbIndex.cidbId.ordinal()));
                    list.put("name", c.getString(cidbIndex.cidbName.ordinal()));
                    list.put("number", c.getString(cidbIndex.cidbNumber.ordinal()));
                    list.put("teacher", c.getString(cidbIndex.cidbTeacher.ordinal()));
                    list.put("location", c.getString(cidbIndex.cidbLocation.ordinal()));
                    list.put("summary", c.getString(cidbIndex.cidbSummary.ordinal()));
                    list.put("channel", c.getString(cidbIndex.cidbChannel.ordinal()));
                    list.put("email", c.getString(cidbIndex.cidbEmail.ordinal()));
                    list.put("phone", c.getString(cidbIndex.cidbPhone.ordinal()));
                    list.put("link", c.getString(cidbIndex.cidbLink.ordinal()));
                    list.put("social", c.getString(cidbIndex.cidbSocial.ordinal()));
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
        
        return list;
    }

    private static boolean hasScheme(String value, String scheme) {
        return value.trim().toLowerCase().startsWith(scheme + ":");
    }

    private static boolean isWebLink(String value) {
        // True only for values that already start with http: or https:; everything else is treated
        // as a bare address by the callers.
        return hasScheme(value, "http") || hasScheme(value, "https");
    }

    public String htmlForCourse(String courseid, String channelKey) {
    	String htmlString = "";
    	// The page starts from one of two base bodies supplied by PCoreSchoolProfile, chosen by
    	// the dark-mode setting, before this page's own style rule is added.
    	if (AppSettings.sharedSettings().isDarkModeOn())
    		htmlString += PCoreSchoolProfile.htmlBody();
    	else
    		htmlString += PCoreSchoolProfile.htmlBodyLight();
    	
    	htmlString += "<style>";
    	htmlString += ".infoentry { border-bottom-style: dotted; border-bottom-width: 1px; border-bottom-color: #333333; margin-bottom: 5px; margin-top: 10px; padding-bottom: 5px;}";
    	htmlString += "</style>";

    	HashMap<String,String> info;
    	// A non-empty course id wins; otherwise the displayed channel name is turned into its key
    	// and the course is looked up by channel.
    	if (!courseid.isEmpty())
    		info = infoForCourseId(courseid);
    	else
    		info = infoForChannelKey(MySchoolDay.app.currentSchoolProfile.keyForChannelName(channelKey));
    	// A found row always fills eleven keys and a miss leaves the map empty, so this size test
    	// separates found from not found.
    	if (info.size() < 10) {
    		htmlString += MySchoolDay.app.getString(R.string.str_nocourseinfo);
    	} else {
    		// String.valueOf guards against a missing key, which would give the text "null" rather
    		// than an exception; rows stored by UpdateCourseInfo never hold null because of
    		// noNullString.
    		String value = String.valueOf(info.get("name"));
    		if (!value.isEmpty()) {
    			htmlString += "<div class='infoentry'>" +
    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_namenumber) +": </strong>" + TextUtils.htmlEncode(value) + 
    						"</div>";
    		}
    		
    		// This label is literal English, unlike the other labels, which come from string
    		// resources.
    		value = String.valueOf(info.get("channel"));
     		if (!value.isEmpty()) {
     			htmlString += "<div class='infoentry'>" +
    							"<strong>Channel: </strong>" + TextUtils.htmlEncode(value) + 
    						"</div>";
    		}
     		
     		value = String.valueOf(info.get("teacher"));
     		if (!value.isEmpty()) {
     			htmlString += "<div class='infoentry'>" +
    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_teacher) +": </strong>" + TextUtils.htmlEncode(value) + 
    						"</div>";
     		}
     		
     		value = String.valueOf(info.get("location"));
     		if (!value.isEmpty()) {
     			htmlString += "<div class='infoentry'>" +
    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_location) +": </strong>" + TextUtils.htmlEncode(value) + 
    						"</div>";
     		}
     		
     		value = String.valueOf(info.get("email"));
     		if (!value.isEmpty()) {
     			String link = value;
     			if (hasScheme(value, "mailto"))
     				link = value;
     			else
     				link = "mailto:" + value;
     			htmlString += "<div class='infoentry'>" +
    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_email) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
    						"</div>";
     		}

     		value = String.valueOf(info.get("phone"));
     		if (!value.isEmpty()) {
     			String link = value;
     			// Same rule for phones: 555-0100 becomes tel:555-0100 unless the tel: scheme is
     			// already there.
     			if (hasScheme(value, "tel"))
     				link = value;
     			else
     				link = "tel:" + value;
     			htmlString += "<div class='infoentry'>" +
    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_phone) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
    						"</div>";
     		}

    		// When the course names a channel, the links come from that channel's JSON in the
    		// school profile; only if the channel is unknown or the course has none are the row's
    		// own link and social columns shown.
    		String ckey = String.valueOf(info.get("channel"));
     		if (!ckey.isEmpty()) {
            	// Looked up by the stored channel value, so this only finds an entry when the
            	// stored value matches a key of availableChannelsInfo().
            	JSONObject channelInfo = MySchoolDay.app.currentSchoolProfile.availableChannelsInfo().get(ckey);
            	if (channelInfo != null) {
            		value = channelInfo.optString("twitter", "");
  	     			if (!value.isEmpty()) {
  	     				String link = value;
  	     				if (isWebLink(value))
  	     					link = value;
  	     				else
  	     					link = "https://twitter.com/" + value.replace("@", "");
  	     				// The visible text always carries an @, so "school" is shown as "@school";
  	     				// a value that already contains @ anywhere is shown unchanged.
  	     				if (!value.contains("@"))
  	     					value = "@" + value;
  		     			htmlString += "<div class='infoentry'>" +
 	    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_twitter) + ": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) +
 	    							"</a></div>";
  	     			}

  	     			value = channelInfo.optString("facebook", "");
  	     			if (!value.isEmpty()) {
     					String link = value;
     					// Follows the same handle-or-address rule as the Twitter entry, including
     					// the added @ in the visible text.
     					if (isWebLink(value))
     						link = value;
     					else
     						link = "https://facebook.com" + value.replace("@", "");
     					if (!value.contains("@"))
     						value = "@" + value;
		     			htmlString += "<div class='infoentry'>" +
	    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_facebook) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
	    					"</div>";
     				}

  	     			value = channelInfo.optString("instagram", "");
  	     			if (!value.isEmpty()) {
     					// Unlike the two entries above, no @ is added to the visible text here.
     					String link = value;
     					if (isWebLink(value))
     						link = value;
     					else
     						link = "https://instagram.com" + value.replace("@", "");
		     			htmlString += "<div class='infoentry'>" +
	    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_instagram) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
	    					"</div>";
     				}

  	     			value = channelInfo.optString("blog", "");
  	     			if (!value.isEmpty()) {
     					String link = value;
     					if (isWebLink(value))
     						link = value;
     					else
     						link = "https://" + value;
		     			htmlString += "<div class='infoentry'>" +
	    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_blog) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
	    					"</div>";
     				}

  	     			value = channelInfo.optString("link", "");
  	     			if (!value.isEmpty()) {
     					String link = value;
     					if (isWebLink(value))
     						link = value;
     					else
     						link = "https://" + value;
		     			htmlString += "<div class='infoentry'>" +
	    							"<strong>" + MySchoolDay.app.getString(R.string.str_ci_link) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
	    					"</div>";
     				}

            	} else {
            		// Reached when the course has a channel key but the profile has no entry for
            		// it, so the output matches the no-channel branch below.
            		value = String.valueOf(info.get("link"));
            		if (!value.isEmpty()) {
            			String link = value;
            			if (isWebLink(value))
            				link = value;
            			else
            				link = "https://" + value;
                		htmlString += "<div class='infoentry'>" +
    						"<strong>" + MySchoolDay.app.getString(R.string.str_ci_website) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
    						"</div>";
            		}
                		value = String.valueOf(info.get("social"));
                		if (!value.isEmpty()) {
                			htmlString += "<div class='infoentry'>" +
    		     					"<strong>" + MySchoolDay.app.getString(R.string.str_ci_social) +": </strong>" + value + 
    							"</div>";
                		}
            	}
     		} else {
        		// No channel on the course: only the row's own website and social values are
        		// shown.
        		value = String.valueOf(info.get("link"));
        		if (!value.isEmpty()) {
        			String link = value;
        			if (isWebLink(value))
        				link = value;
        			else
        				link = "https://" + value;
            		htmlString += "<div class='infoentry'>" +
   						"<strong>" + MySchoolDay.app.getString(R.string.str_ci_website) +": </strong><a href='" + TextUtils.htmlEncode(link) +"'>" + TextUtils.htmlEncode(value) + "</a>" +
   						"</div>";
        		}
            		value = String.valueOf(info.get("social"));
            		if (!value.isEmpty()) {
            			htmlString += "<div class='infoentry'>" +
		     					"<strong>" + MySchoolDay.app.getString(R.string.str_ci_social) +": </strong>" + value + 
						"</div>";
            		}
     		}
     		
     		// Notes come last and start on a new line after their literal English label.
     		value = String.valueOf(info.get("summary"));
     		if (!value.isEmpty()) {
     			htmlString += "<div class='infoentry'>" +
			     					"<strong>Notes: </strong><br />" + value + 
	   						"</div>";
     		}
     		
    	}
    	
        // Always returns at least the base body and style, even when the course is not found.
        return htmlString;
    }

    void LoadUpdates() {
        // AsyncTask instances have to be created and started on the main thread, so the task is
        // posted there even when LoadUpdates is called from another thread.
        MySchoolDay.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new UpdateCourseInfo(context).execute();
            }
        });

    }

    void storeCourseInfo(android.content.ContentValues cv) {
        // replace is INSERT OR REPLACE, so a row whose id already exists is overwritten, which
        // lets repeated updates refresh courses instead of duplicating them.
        storage.replace(CourseInfo.TABLE_NAME, null, cv);
        Log.d("COURSEINFO-STORE", cv.toString());
    }

    String noNullString(String astring) {
    	// Keeps the not-null columns satisfied when a field comes back as null.
    	if (astring == null)
    		return "";
    	else
    		return astring;
    }
    
    /**
     * Background download that refreshes the table for every active school; it writes through
     * storeCourseInfo and hands no result to the main thread.
     */
    class UpdateCourseInfo extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        /**
         * Appended to each school key in the request's app parameter only; stored ids use the bare
         * school key.
         */
        String extension = "";

        public UpdateCourseInfo(Context ctx) {
            context = ctx;
            extension = "";
        }

        public UpdateCourseInfo(Context ctx, String ext) {
            context = ctx;
            extension = ext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {

            // One GET request per active school, each processed in turn; a school whose request
            // returns null is skipped.
            for (String app: MySchoolDay.app.activeSchools()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", app + extension);

                Log.d("CourseInfo","makign profile request...");
            // The response is expected to be a JSON object whose keys are numbers and whose values
            // are arrays in cidbIndex order.
            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/courseinfo/", "GET", params);

            if (json != null) {
                try {
                    SharedPreferences.Editor sPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        // Keys that cannot be read as integers throw, are printed and left out, so
                        // only numerically named rows are stored.
                        JSONArray jsonarray = json.names();
                        ArrayList<Integer> indicies = new ArrayList<Integer>();
                        for (int i=0; i < jsonarray.length(); i++) {
                            try {
                                Integer idx = jsonarray.getInt(i);
                                indicies.add(idx);
                            } catch (JSONException e){
                                e.printStackTrace();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Sorting as integers puts the keys in numeric order, e.g. "2" before
                        // "10", which a string sort would reverse.
                        java.util.Collections.sort(indicies);

                        for (int i=0; i < indicies.size(); i++) {
                            try {
                                // A row with a missing or short array throws here or below and is
                                // skipped without stopping the remaining rows.
                                JSONArray ja = json.getJSONArray(indicies.get(i).toString());
	                    	Log.d("COURSEINFO-REMOTE",
	                    			ja.getString(cidbIndex.cidbId.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbName.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbNumber.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbTeacher.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbLocation.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbSummary.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbChannel.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbEmail.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbPhone.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbLink.ordinal()) + "::" +
	                    			ja.getString(cidbIndex.cidbSocial.ordinal())
	                    	);
	                    	
	                        ContentValues cv = new ContentValues();
	        		            // Prefixing the school key keeps ids from different schools apart
	        		            // and is what the prefix LIKE queries match on; e.g. school "abc"
	        		            // and server id "12" give the id "abc12".
	        		            cv.put("id", app + noNullString(ja.getString(cidbIndex.cidbId.ordinal())));
	        		            cv.put("name", noNullString(ja.getString(cidbIndex.cidbName.ordinal())));
	        		            cv.put("number", noNullString(ja.getString(cidbIndex.cidbNumber.ordinal())));
	        		            cv.put("teacher", noNullString(ja.getString(cidbIndex.cidbTeacher.ordinal())));
	        		            cv.put("location", noNullString(ja.getString(cidbIndex.cidbLocation.ordinal())));
	        		            cv.put("summary", noNullString(ja.getString(cidbIndex.cidbSummary.ordinal())));
	        		            cv.put("channel", noNullString(ja.getString(cidbIndex.cidbChannel.ordinal())));
	        		            cv.put("email", noNullString(ja.getString(cidbIndex.cidbEmail.ordinal())));
	        		            cv.put("phone", noNullString(ja.getString(cidbIndex.cidbPhone.ordinal())));
	        		            cv.put("link", noNullString(ja.getString(cidbIndex.cidbLink.ordinal())));
	        		            cv.put("social", noNullString(ja.getString(cidbIndex.cidbSocial.ordinal())));
	                        
	                        // Rows already in the table that the server no longer sends are left
	                        // in place, since this loop only inserts or replaces.
	                        storeCourseInfo(cv);
	            
                            } catch (JSONException e){
                                e.printStackTrace();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                } catch (Exception e) {

                }
            }

            }


            // The result is unused, and onPostExecute does nothing with it.
            return null;
        }
        
        protected void onPostExecute(String result) {
        	
        }
        
    }

}
