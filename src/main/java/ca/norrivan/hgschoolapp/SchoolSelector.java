/*
 * Runs a first-launch picker over the bundled school_list.json, an object of regions holding
 * districts holding school names mapped to app keys. Three cascading spinners narrow the choice,
 * and each level re-reads and re-parses the asset. Each spinner starts with a disabled prompt at
 * position 0, and onItemSelected tells the spinners apart and opens the next level. Choosing a
 * school shows a confirm button that saves the school's app key to shared preferences and starts
 * MySchoolDay. The picker is skipped when an app name is already set or the asset is empty.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolSelector extends Activity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * selectSchool sets this to the chosen district's school-to-key object, and onItemSelected
	 * reads it when a school is picked. The school spinner must therefore be filled before it is
	 * used.
	 */
	JSONObject districtSchools;
	String selectedDistrict;
	String selectedRegion;
	String selectedSchool;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schoolselector);
		
		selectedDistrict = "";
		selectedRegion = "";
		selectedSchool = "";
		
		// A non-empty app name means a school is already chosen, so the activity forwards at once.
		// The return stops the asset from being read.
		if (AgendaApplication.appname.length() > 0) {
			launchApp ();
			return;
		}
		
		String schoolList = loadTextFile ("school_list.json");
		// With no school list there is nothing to pick, so the app starts directly. Otherwise
		// nothing more happens here until selectProvince runs.
		if (schoolList.length() == 0) {
			launchApp ();
		}

	}
	
	/**
	 * Passes on any extras this activity was started with. It then finishes, so going back does
	 * not return to the picker.
	 */
	public void launchApp () {
		Bundle theBundle = getIntent().getExtras();
		
		Intent mySchoolDay = new Intent (SchoolSelector.this, MySchoolDay.class);
		if (theBundle != null) {
			mySchoolDay.putExtras(theBundle);
		}
		startActivity(mySchoolDay);
		finish();
	}
	
	/**
	 * Resets the screen to the first step by hiding the start and confirm controls and the lower
	 * spinners. It then lists every region, sorted without regard to case, under a prompt entry.
	 */
	public void selectProvince(View view) {

		TextView intro = (TextView)findViewById (R.id.select_schoolintro);
		intro.setText("\n");
		Button startButton = (Button) findViewById (R.id.start_selection);
		startButton.setVisibility(View.GONE);
		Button confirmButton = (Button) findViewById (R.id.confirm_school);
		confirmButton.setVisibility(View.GONE);
		TextView confirmText = (TextView)findViewById (R.id.confirm_school_text);
		confirmText.setText(R.string.str_schoolselector2);
		Spinner districtSpinner = (Spinner) findViewById (R.id.district_spinner);
		districtSpinner.setVisibility(View.GONE);
		Spinner schoolSpinner = (Spinner) findViewById (R.id.school_spinner);
		schoolSpinner.setVisibility(View.GONE);
		
		Spinner spinner = (Spinner) findViewById(R.id.province_spinner);
		spinner.setVisibility(View.VISIBLE);
		
		// Spinner Drop down elements
		ArrayList<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.str_selectregion));
		
		// read in the JSON string
		String schoolList = loadTextFile ("school_list.json");
		if (schoolList.length() > 0) {
			try {
				JSONObject schoolObject = new JSONObject(schoolList);
				@SuppressWarnings("unchecked")

				Iterator<String> iter = schoolObject.keys();
				ArrayList<String> sortMe  = new ArrayList<String>();
				while (iter.hasNext()) {
					sortMe.add(iter.next());
				}

				Collections.sort(sortMe,String.CASE_INSENSITIVE_ORDER);

				for (String thiskey : sortMe) {
					categories.add(thiskey);

				}

				// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_dark_spinneritem, categories) {
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView)super.getView(position, convertView, parent);
					view.setBackgroundColor (Color.TRANSPARENT);
					return view;
				}
				
				 public View getDropDownView(int position, View convertView, ViewGroup parent) {
					 TextView view = (TextView) super.getDropDownView(position, convertView, parent);
					 // Position 0 is the prompt: it is greyed in the list, and isEnabled stops it
					 // from being picked.
					 if (position == 0) {

						 view.setTextColor (Color.GRAY);
					 }
					 return view;
				 }

					 @Override public boolean isEnabled(int position) {
						 if (position == 0) {
							 return false;
						 }
						 else {
							 return true;
						 }
					 }



			};

					// Drop down layout style
					dataAdapter.setDropDownViewResource(R.layout.dropdown_dark_spinneritem);

					// attaching data adapter to spinner
					spinner.setAdapter(dataAdapter);
					
					// The spinner reports its first position, 0, to the listener, and
					// onItemSelected ignores position 0.
					spinner.setOnItemSelectedListener (this);
					
				}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// With ArrayAdapter a row's id equals its position, so the id != 0 tests below match the
		// pos != 0 tests. Both skip the prompt row.
		String selectedItem = parent.getItemAtPosition(pos).toString();
		
		if (selectedItem == null) {
			selectedItem = "";
		}
		// Spinners are told apart by comparing parent with the views found by id. Picking a region
		// or a district rebuilds the levels below it.
		if (parent == (Spinner)findViewById (R.id.province_spinner)) {
			if (pos != 0 && id != 0) {
		    selectedRegion = selectedItem;
			selectDistrict (view);
			}

		}
		else if (parent == (Spinner)findViewById (R.id.district_spinner)) {
			// The prompt text is compared as well as the position, so the prompt never counts as a
			// district.
			if (selectedItem.length() > 0 && !selectedItem.equals(getString(R.string.str_selectdistrict))) {
				if (pos != 0 && id != 0) {
				selectedDistrict = selectedItem;
				selectSchool (view);
				}
			}
		}
		else if (parent == (Spinner)findViewById (R.id.school_spinner)) {
			if (selectedItem.length() > 0 && !selectedItem.equals(getString(R.string.str_selectschool))) {
				Log.d ("SCHOOLSPINNER: ",selectedItem);
				if (pos != 0 && id != 0) {
				selectedSchool = selectedItem;
				
					try {
						// getString throws when the school name has no entry, so confirmSchool
						// runs only for names found in districtSchools. That failure is dropped
						// without a message.
						districtSchools.getString(selectedSchool);
						confirmSchool (selectedItem, districtSchools.getString(selectedItem));
					} catch (JSONException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Lists the districts of selectedRegion. If that region is missing or is not an object,
	 * getJSONObject throws, the stack trace is printed, and the visible spinner is left with no
	 * items.
	 */
	public void selectDistrict(View view) {
		Button confirmButton = (Button) findViewById (R.id.confirm_school);
		confirmButton.setVisibility(View.GONE);
		TextView confirmText = (TextView)findViewById (R.id.confirm_school_text);
		confirmText.setText(R.string.str_schoolselector3);
		Spinner schoolSpinner = (Spinner) findViewById (R.id.school_spinner);
		schoolSpinner.setVisibility(View.GONE);
		
		Spinner spinner = (Spinner) findViewById(R.id.district_spinner);
		spinner.setVisibility(View.VISIBLE);
		
		// Spinner Drop down elements
		ArrayList<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.str_selectdistrict));
		
		// read in the JSON string
		String schoolList = loadTextFile ("school_list.json");
		if (schoolList.length() > 0) {
			try {
				JSONObject schoolObject = new JSONObject(schoolList);
				JSONObject regionSchools = schoolObject.getJSONObject(selectedRegion);
				@SuppressWarnings("unchecked")
				Iterator<String> iter = regionSchools.keys();
				ArrayList<String> sortMe  = new ArrayList<String>();
				while (iter.hasNext()) {
					sortMe.add(iter.next());
				}

				Collections.sort(sortMe,String.CASE_INSENSITIVE_ORDER);

				for (String thiskey : sortMe) {
					categories.add(thiskey);

				}

				// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_dark_spinneritem, categories) {
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView)super.getView(position, convertView, parent);
					view.setBackgroundColor (Color.TRANSPARENT);
					return view;
				}

				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView) super.getDropDownView(position, convertView, parent);
					if (position == 0) {

						view.setTextColor (Color.GRAY);
					}
					return view;
				}

				@Override public boolean isEnabled(int position) {
					if (position == 0) {
						return false;
					}
					else {
						return true;
					}
				}
			};
				
			// Drop down layout style
			dataAdapter.setDropDownViewResource(R.layout.dropdown_dark_spinneritem);
					
					// attaching data adapter to spinner
			spinner.setAdapter(dataAdapter);
					
			spinner.setOnItemSelectedListener (this);
			
			// With a single district the spinner moves to it. onItemSelected then receives
			// position 1 and goes straight on to the school list.
			if (sortMe.size() == 1) {
				// auto-choose the only district
					spinner.setSelection(1);
				}
			
				}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Repeats the district step one level down, using selectedRegion and selectedDistrict. It also
	 * keeps the district object in districtSchools for the school lookup. This adapter does not
	 * grey its prompt row, but isEnabled still blocks it.
	 */
	public void selectSchool (View view) {
		Button confirmButton = (Button) findViewById (R.id.confirm_school);
		confirmButton.setVisibility(View.GONE);
		TextView confirmText = (TextView)findViewById (R.id.confirm_school_text);
		confirmText.setText(R.string.str_schoolselector4);
		
		Spinner spinner = (Spinner) findViewById(R.id.school_spinner);
		spinner.setVisibility(View.VISIBLE);
		
		// Spinner Drop down elements
		ArrayList<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.str_selectschool));
		
		// read in the JSON string
		String schoolList = loadTextFile ("school_list.json");
		if (schoolList.length() > 0) {
			try {
				JSONObject schoolObject = new JSONObject(schoolList);
				JSONObject regionSchools = schoolObject.getJSONObject(selectedRegion);
				districtSchools = regionSchools.getJSONObject(selectedDistrict);
				@SuppressWarnings("unchecked")
				Iterator<String> iter = districtSchools.keys();
				ArrayList<String> sortMe  = new ArrayList<String>();
				while (iter.hasNext()) {
					sortMe.add(iter.next());
				}

				Collections.sort(sortMe,String.CASE_INSENSITIVE_ORDER);

				for (String thiskey : sortMe) {
					categories.add(thiskey);

				}

				// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_dark_spinneritem, categories) {
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView)super.getView(position, convertView, parent);
					view.setBackgroundColor (Color.TRANSPARENT);
					return view;
				}

				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return super.getDropDownView(position, convertView, parent);
				}

				@Override public boolean isEnabled(int position) {
					if (position == 0) {
						return false;
					}
					else {
						return true;
					}
				}
			};
				
			// Drop down layout style
			dataAdapter.setDropDownViewResource(R.layout.dropdown_dark_spinneritem);
					
					// attaching data adapter to spinner
			spinner.setAdapter(dataAdapter);
					
			spinner.setOnItemSelectedListener (this);
					
				}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * Shows the chosen name in a highlight colour between two strings and arms the confirm button.
	 * Each later pick replaces the click listener, so only the school shown last is saved.
	 */
	public void confirmSchool(String selectedItem, String appKey) {
		
		Button confirmButton = (Button) findViewById (R.id.confirm_school);
		confirmButton.setVisibility(View.VISIBLE);
		
		TextView confirmText = (TextView)findViewById (R.id.confirm_school_text);
		confirmText.setVisibility(View.VISIBLE);
		
		SpannableString prefixSpan = new SpannableString(getString(R.string.str_youveselected) + ": ");
		SpannableString schoolSpan = new SpannableString(selectedItem);
		SpannableString tailSpan = new SpannableString(getString(R.string.str_ifthisiscorrect));
		
		
		schoolSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fecc33")), 0, schoolSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(prefixSpan);
		builder.append(schoolSpan);
		builder.append(tailSpan);
		
		confirmText.setText(builder);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(SchoolSelector.this.getApplicationContext());
				// The same key goes into CURRENTSCHOOL and SELECTEDSCHOOL. activeSchools stores
				// the list's toString text, so a key K is saved as [K].
				sPrefs.edit().putString("CURRENTSCHOOL", appKey).commit();
				sPrefs.edit().putString("SELECTEDSCHOOL", appKey).commit();
				
				ArrayList<String> allActiveSchools = new ArrayList<String>();
				allActiveSchools.add(appKey);
				sPrefs.edit().putString("activeSchools", allActiveSchools.toString()).commit();
				
				// While appname stays set, onCreate skips the picker and forwards at once.
				AgendaApplication.appname = appKey;
				launchApp ();

			}
		});
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Reads an asset as text and joins its lines with no separator, so line breaks are dropped.
	 * Any failure, including a missing file, prints the trace and returns the empty string, which
	 * callers treat as no list.
	 */
	public String loadTextFile(String filename) {
    	String outstring = "";
		try {
			InputStream is = this.getAssets().open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null)
			{
				outstring += line;
			}

			reader.close();  
			return outstring;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
				e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
    		
}
