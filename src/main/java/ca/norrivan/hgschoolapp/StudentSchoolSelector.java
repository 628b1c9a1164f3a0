/*
 * Walks the user through a three-level choice read from the school_list.json asset. Top-level keys
 * are regions, each region holds districts, and each district maps school names to key strings.
 * Each level fills a spinner whose first row is a disabled hint. onItemSelected routes a pick on
 * one spinner to the method that fills the next level, and stores the choice in selectedRegion,
 * selectedDistrict or selectedSchool. Those fields and districtSchools carry state between steps,
 * so a level can only be built after the one above it. Confirming returns the chosen school's key
 * and the student index to the caller as the activity result.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

public class StudentSchoolSelector extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Stays 99 when the activity starts without extras. Otherwise it takes the caller's
     * studentindex extra, which Bundle.getInt reads as 0 if that key is absent.
     */
    int studentIndex = 99;
    String selectedSchool,selectedDistrict,selectedRegion;
    /**
     * Schools object of the chosen district, set by selectSchool and read when a school row is
     * picked to find its key string.
     */
    JSONObject districtSchools;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studentschoolselector);
        // Selections start empty; each is set only when a non-hint row of its spinner is picked.
        selectedDistrict = "";
        selectedRegion = "";
        selectedSchool = "";
        Bundle b = getIntent().getExtras();

        if(b != null)
        {
            studentIndex = b.getInt("studentindex");

        }

        // The text read here is not kept; each selection step reads and parses the asset again.
        loadTextFile("school_list.json");
    }
    /**
     * Starts or restarts the choice at the region level. It hides the confirm button and the lower
     * spinners, shows the region spinner, and fills it with the file's top-level keys, sorted
     * case-insensitively after a hint row.
     */
    public void selectProvince(View v)
    {
        Spinner spinner;
        TextView intro = (TextView)findViewById(R.id.select_schoolintro);
        intro.setText("\n");

        Button startsel = (Button)findViewById(R.id.start_selection);
        startsel.setVisibility(View.GONE);

        Button confirm = (Button)findViewById(R.id.confirm_school);
        confirm.setVisibility(View.GONE);

        TextView confirm2 = (TextView)findViewById(R.id.confirm_school_text);
        confirm2.setText(getString(R.string.str_studentschoolselector2));

        spinner = (Spinner)findViewById(R.id.district_spinner);
        spinner.setVisibility(View.GONE);

        spinner = (Spinner)findViewById(R.id.school_spinner);
        spinner.setVisibility(View.GONE);


        spinner = (Spinner)findViewById(R.id.province_spinner);
        spinner.setVisibility(View.VISIBLE);

        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.str_selectregion));

        String jsonFile = loadTextFile("school_list.json");

        // An empty string means the asset could not be read, so no adapter is set and the spinner
        // only changes visibility.
        if(jsonFile.length() > 0)
        {
            try {
                JSONObject schoolList = new JSONObject(jsonFile);
                // JSONObject key order is not defined, so the keys are copied into a list and
                // sorted; for example Yukon, alberta, BC become alberta, BC, Yukon.
                Iterator keysIter = schoolList.keys();
                ArrayList<String> sortList = new ArrayList<>();

                while(keysIter.hasNext()) {
                    String key = (String) keysIter.next();
                    sortList.add(key);
                }

                Collections.sort(sortList, String.CASE_INSENSITIVE_ORDER);
                for(String key :  sortList)
                {
                    spinnerArray.add(key);
                }

                // Adapter position 0 is the hint: isEnabled returns false for it so it cannot be
                // picked from the dropdown, and its dropdown row is greyed. The closed spinner
                // view gets a transparent background.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.dropdown_dark_spinneritem,spinnerArray)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text = (TextView)view;
                        text.setBackgroundColor(Color.TRANSPARENT);
                        return view;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View mView = super.getDropDownView(position, convertView, parent);
                        TextView mTextView = (TextView) mView;
                        if (position == 0) {
                            // Set the disable item text color
                            mTextView.setTextColor(Color.GRAY);
                        }

                        return mView;
                    }

                    @Override
                    public boolean isEnabled(int position){
                        if(position == 0)
                            return false;
                        else
                            return true;
                    }
                };
                spinnerArrayAdapter.setDropDownViewResource(R.layout.dropdown_dark_spinneritem);

                spinner.setAdapter(spinnerArrayAdapter);
                // The activity handles selections from all three spinners in onItemSelected,
                // telling them apart by comparing the parent with each spinner.
                spinner.setOnItemSelectedListener(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

        // The row text is the chosen JSON key, which the next level uses to look up its nested
        // object.
        String item = parent.getItemAtPosition(position).toString();
        String s = "";
        if(item != null)
            s = item;

        if(parent == (Spinner)findViewById(R.id.province_spinner))
        {
            // A Spinner reports its current selection once after an adapter is set, and that first
            // report lands on the hint at position 0. ArrayAdapter ids equal positions, so either
            // test skips that call.
            if(position == 0 || id == 0) return;
            selectedRegion = s;

            selectDistrict(view);
        }
        else if(parent == (Spinner)findViewById(R.id.district_spinner))
        {
            if(s.length() <= 0 || s.equals(getString(R.string.str_selectdistrict)))
                return;

            if(position == 0 || id == 0) return;

            selectedDistrict = s;

            selectSchool(view);
        }
        else if(parent == (Spinner)findViewById(R.id.school_spinner))
        {
            if(s.length() <= 0 || s.equals(getString(R.string.str_selectschool)))
                return;

            Log.d("SCHOOLSPINNER: ",s);

            if(position == 0 || id == 0) return;

            selectedSchool = s;

            // getString throws JSONException when the name has no value in districtSchools. The
            // exception is caught silently, so the confirm button does not appear for such a
            // school; otherwise the value becomes the key handed to confirmSchool.
            try {
                districtSchools.getString(selectedSchool);
                confirmSchool(s,districtSchools.getString(s));
            }
            catch(JSONException e){}
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Fills the district spinner from the selectedRegion object. It hides the school spinner and
     * confirm button so that a changed region does not leave a lower level from the earlier region
     * on screen.
     */
    public void selectDistrict(View v)
    {
        Spinner spinner;


        Button confirm = (Button)findViewById(R.id.confirm_school);
        confirm.setVisibility(View.GONE);

        TextView confirm2 = (TextView)findViewById(R.id.confirm_school_text);
        confirm2.setText(getString(R.string.str_studentschoolselector3));

        spinner = (Spinner)findViewById(R.id.school_spinner);
        spinner.setVisibility(View.GONE);


        spinner = (Spinner)findViewById(R.id.district_spinner);
        spinner.setVisibility(View.VISIBLE);

        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.str_selectdistrict));

        String jsonFile = loadTextFile("school_list.json");

        if(jsonFile.length() > 0)
        {
            try {
                JSONObject schoolList = new JSONObject(jsonFile);
                // getJSONObject throws if selectedRegion is not a key holding an object, which
                // ends in the catch below with the spinner unfilled.
                JSONObject districtList = schoolList.getJSONObject(selectedRegion);
                Iterator keysIter = districtList.keys();
                ArrayList<String> sortList = new ArrayList<>();

                while(keysIter.hasNext()) {
                    String key = (String) keysIter.next();
                    sortList.add(key);
                }



                Collections.sort(sortList, String.CASE_INSENSITIVE_ORDER);
                for(String key :  sortList)
                {
                    spinnerArray.add(key);
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.dropdown_dark_spinneritem,spinnerArray)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text = (TextView)view;
                        text.setBackgroundColor(Color.TRANSPARENT);
                        return view;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View mView = super.getDropDownView(position, convertView, parent);
                        TextView mTextView = (TextView) mView;
                        if (position == 0) {
                            // Set the disable item text color
                            mTextView.setTextColor(Color.GRAY);
                        }

                        return mView;
                    }

                    @Override
                    public boolean isEnabled(int position){
                        if(position == 0)
                            return false;
                        else
                            return true;
                    }
                };
                spinnerArrayAdapter.setDropDownViewResource(R.layout.dropdown_dark_spinneritem);

                spinner.setAdapter(spinnerArrayAdapter);
                spinner.setOnItemSelectedListener(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last level: looks up the region, then the district, keeps that district's object in
     * districtSchools for onItemSelected, and lists its school names.
     */
    public void selectSchool(View v)
    {
        Spinner spinner;

        Button confirm = (Button)findViewById(R.id.confirm_school);
        confirm.setVisibility(View.GONE);

        TextView confirm2 = (TextView)findViewById(R.id.confirm_school_text);
        confirm2.setText(getString(R.string.str_studentschoolselector4));

        spinner = (Spinner)findViewById(R.id.school_spinner);
        spinner.setVisibility(View.VISIBLE);

        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.str_selectschool));

        String jsonFile = loadTextFile("school_list.json");

        if(jsonFile.length() > 0)
        {
            try {
                JSONObject schoolList = new JSONObject(jsonFile);
                JSONObject districtList = schoolList.getJSONObject(selectedRegion);
                JSONObject sJSONSchools = districtList.getJSONObject(selectedDistrict);
                // Stored before the adapter is set so the object is in place when a school row is
                // picked.
                districtSchools = sJSONSchools;
                Iterator keysIter = sJSONSchools.keys();
                ArrayList<String> sortList = new ArrayList<>();

                while (keysIter.hasNext()) {
                    String key = (String) keysIter.next();
                    sortList.add(key);
                }

                Collections.sort(sortList, String.CASE_INSENSITIVE_ORDER);
                for(String key :  sortList)
                {
                    spinnerArray.add(key);
                }



                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.dropdown_dark_spinneritem,spinnerArray)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text = (TextView)view;
                        text.setBackgroundColor(Color.TRANSPARENT);
                        return view;
                    }

                    // Unlike the other two levels, the hint row here is not greyed, though
                    // isEnabled still keeps it from being picked.
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return super.getDropDownView(position, convertView, parent);
                    }

                    @Override
                    public boolean isEnabled(int position){
                        if(position == 0)
                            return false;
                        else
                            return true;
                    }
                };
                spinnerArrayAdapter.setDropDownViewResource(R.layout.dropdown_dark_spinneritem);

                spinner.setAdapter(spinnerArrayAdapter);
                spinner.setOnItemSelectedListener(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows the school name in a highlighted colour between two string resources and arms the
     * confirm button. A later call replaces the listener, so only the latest key is returned.
     */
    public void confirmSchool(String schoolName,String sAppKey)
    {
        // A final copy is needed because the anonymous click listener captures it.
        final String appKey = sAppKey;
        Button confirm = (Button)findViewById(R.id.confirm_school);
        confirm.setVisibility(View.VISIBLE);

        TextView confirmtext = (TextView)findViewById(R.id.confirm_school_text);
        confirmtext.setVisibility(View.VISIBLE);

        SpannableString preTextSpan= new SpannableString(getString(R.string.str_studentyouveselected) + ": ");
        SpannableString textSpan= new SpannableString(schoolName);
        SpannableString textSpanTail= new SpannableString(getString(R.string.str_studentifthisiscorrect));

        // The span covers only the school name, from 0 to its length, so the surrounding text
        // keeps the view's colour.
        textSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fecc33")), 0, textSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder textFinal = new SpannableStringBuilder();
        textFinal.append(preTextSpan);
        textFinal.append(textSpan);
        textFinal.append(textSpanTail);
        confirmtext.setText(textFinal);

        confirm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View view) {

                        // The caller reads the key and the student index from these extras.
                        // RESULT_OK marks a completed choice, and finish then returns control to
                        // the caller.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("APPKEY_FOR_STUDENT",appKey);
                        returnIntent.putExtra("INDEX_FOR_STUDENT",studentIndex);
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    }
                }
        );
    }

    /**
     * Reads an asset line by line into one string. readLine drops line terminators, so lines are
     * joined with nothing between them, which JSON tolerates outside string values. Any exception
     * gives an empty string, which callers treat as no data.
     */
    public String loadTextFile(String path)
    {
        String line;
        String fullJSON = "";


        try {
            InputStream inputStream = getAssets().open(path);


            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            while((line = bufferedReader.readLine()) != null)
            {
                fullJSON += line;
            }

            bufferedReader.close();
            return fullJSON;

        }
        catch(FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
