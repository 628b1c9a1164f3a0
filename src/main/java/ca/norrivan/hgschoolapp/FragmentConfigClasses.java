/*
 * Builds a settings screen with one row per timetable block in each semester, where the user picks
 * a color, types a class name and links a course from a searchable course list. Every choice is
 * written straight to the default SharedPreferences. showClasses rebuilds the whole view tree from
 * those preferences and the shared calendar on create, resume, refresh and after a course choice,
 * so the widgets hold no state beyond the preference keys kept in their tags. onItemClick drives a
 * separate per-class editor dialog through the shared key, blockkey and classname fields, and
 * onItemSelected handles color picks from the row spinners and the editor alike. Course links are
 * stored under "<class name>-COURSE", so a link follows the class name rather than the block.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered as both item-click and item-selected listener: item clicks open the class editor, and
 * selections arrive from every color spinner and store the picked index.
 */
public class FragmentConfigClasses extends FragmentModule implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
    /**
     * Root view inflated in onCreateView; showClasses finds its container through it, which is why
     * refresh checks it first.
     */
    View mView;
    /**
     * Course titles from the last search, parallel to courseListIDs: entry i of each array belongs
     * to the same result row, and every search replaces both together.
     */
    String [] courseListNames;
    String [] courseListIDs;
    SharedPreferences defaults;
    /**
     * Latest color position reported by onItemSelected; the editor dialog sets it to -1 when it
     * opens so that its save handlers can tell whether a color was picked.
     */
    int colorindex = 0;
    CourseInfo courseInfoMgr;
    /**
     * Course id most recently picked or loaded; the editor's OK button links it to the typed name.
     */
    String courseId = "";
    ListView classList;
    /**
     * Per-class preference keys. showClasses overwrites them for every row, so its listeners read
     * keys from view tags instead, while onItemClick sets them for the one class its dialog edits.
     */
    String key,blockkey,classname,classnameReal;
    EditText input;
    Spinner spinner;
    Dialog dialog;
    ArrayList<String> myClassTitles;
    ArrayList<Integer> myColorArray;
    ArrayList<Integer> myClassRefs;
    int index,classIndex, currentStudent;
    /**
     * Suffix added to name and color keys so each student keeps separate class names and colors;
     * it is empty for student 0.
     */
    String studentKey;
    Activity activity;
    /**
     * Maps each row's name key to the block label shown beside it; the course picker compares the
     * saved name against this to tell whether the user has renamed the class.
     */
    HashMap<String,String> defaultBlockNames;
    /**
     * showClasses runs before courseInfoMgr is assigned. The rows touch courseInfoMgr only inside
     * click handlers, and those fire after this method has returned and the shared course database
     * has been loaded.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_fragment_class_tab, container, false);
        activity = this.getActivity();
        showClasses();
        courseInfoMgr = CourseInfo.sharedCourseInfo();
        courseInfoMgr.LoadInfo();
        courseInfoMgr.LoadUpdates();
        return mView;
    }

    /**
     * Rebuilds every row from scratch: an optional alternate-schedule checkbox, then for each
     * semester an optional heading and one row per block with a label, color spinner, name field
     * and course search icon.
     */
    void showClasses() {
        defaults = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext);
        // Stored block count, 8 when unset; it is replaced just below by the number of block names
        // in the timetable's first semester when that lookup succeeds.
        int numclasses = defaults.getInt("NUMCLASSES", 8);
        currentStudent = defaults.getInt("CurrentStudent", 0);
        // Student 3 gives "_STUDENT3", so that student's first name key is "CLASS1_STUDENT3".
        if (currentStudent > 0) studentKey = String.format("_STUDENT%d",currentStudent);
        else studentKey = "";

        // A missing timetable or a missing semesters, semester1 or blocknames entry is only
        // logged, and the count from preferences stays in use.
        try {
            PCoreFlexCalendar.sharedCalendar();
            JSONArray bnames = PCoreFlexCalendar.sharedCalendar().currentTimetable.getJSONObject("semesters").getJSONObject("semester1").getJSONArray("blocknames");
            numclasses = bnames.length();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fresh lists on each rebuild; defaultBlockNames is filled again by the row loop below.
        myClassTitles = new ArrayList<String>();
        myColorArray = new ArrayList<Integer>();
        myClassRefs = new ArrayList<Integer>();
        defaultBlockNames = new HashMap<String, String>();

        DisplayMetrics displayMetrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
        LinearLayout masterlayout = (LinearLayout)mView.findViewById(R.id.classConfigLayout);
        // Clearing first lets repeated calls replace the rows instead of appending a second copy.
        masterlayout.removeAllViews();
        String[] colorNames = getResources().getStringArray(R.array.colorNames);
        ArrayList<String> listColors = new ArrayList<String>();
        listColors.addAll(Arrays.asList(colorNames));

        //alt schedule checkbox:
        if (MySchoolDay.app.currentSchoolProfile.hasAltSchedule) {
            CheckBox altCheck = new CheckBox(getActivity());
            altCheck.setChecked(defaults.getBoolean("usingAltSchedule", false));
            altCheck.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            altCheck.setButtonDrawable(R.drawable.schoolapp_checkbox);
            altCheck.setTextColor(Color.WHITE);
            // Pixel sizes multiplied by screen density, so 16f here comes out as 16
            // density-independent pixels on any screen.
            altCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * displayMetrics.density);
            altCheck.setText(MySchoolDay.app.currentSchoolProfile.altScheduleName);
            altCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The checkbox reads and writes the usingAltSchedule flag directly and is not
                    // part of the class rows.
                    PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putBoolean("usingAltSchedule", b).apply();
                }
            });
            masterlayout.addView(altCheck);
        }

        // One pass per semester: a profile with two semester changes gives three passes, each with
        // its own set of rows.
        for (int semesterindex = 0; semesterindex < MySchoolDay.app.currentSchoolProfile.semesterChanges.size() + 1; semesterindex++) {
            int indexFactor = 0;
            // Offsets per pass: pass 0 uses 0, pass 1 uses 200 and pass 2 uses 300, so the second
            // semester's first block is keyed CLASS201.
            if (semesterindex > 0) indexFactor = (semesterindex * 100) + 100;


            //add semester heading if applicable:
            if (MySchoolDay.app.currentSchoolProfile.semesterChanges.size() > 0) {
                LinearLayout semesterlayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                semesterlayout.setLayoutParams(p);
                semesterlayout.setOrientation(LinearLayout.VERTICAL);
                View spacerView = new View(getActivity());
                spacerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(6f * displayMetrics.density)));
                semesterlayout.addView(spacerView);
                View lineView1 = new View(getActivity());
                lineView1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
                lineView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.0f * displayMetrics.density)));
                semesterlayout.addView(lineView1);
                TextView semesterTitle = new TextView(getActivity());
                // Numbered from 1, so pass 0 reads "<semesterName> 1".
                semesterTitle.setText(MySchoolDay.app.currentSchoolProfile.semesterName + " " + String.valueOf(semesterindex + 1));
                semesterTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                semesterTitle.setTextColor(Color.WHITE);
                semesterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * displayMetrics.density);
                semesterTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                semesterlayout.addView(semesterTitle);
                View lineView2 = new View(getActivity());
                lineView2.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
                lineView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.0f * displayMetrics.density)));
                semesterlayout.addView(lineView2);
                spacerView = new View(getActivity());
                spacerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(6f * displayMetrics.density)));
                semesterlayout.addView(spacerView);
                masterlayout.addView(semesterlayout);
            }


            // Every semester uses the same block count, taken from the first semester's block
            // names.
            for (int classindex = 0; classindex < numclasses; classindex++) {
                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(p);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(0, 0, 0, (int) (4f * displayMetrics.density));

                // With indexFactor 0 and classindex 2, key is "CLASS3" plus the student suffix and
                // blockkey is "CLASS3.BLOCKNAME". The label key has no student suffix, so labels
                // are shared by all students.
                key = "CLASS" + (classindex + 1 + indexFactor) + studentKey;
                blockkey = "CLASS" + (classindex + 1 + indexFactor) + ".BLOCKNAME";
                // Calendar name for this slot; it is the fallback for both the label and the name
                // field when nothing is saved.
                String classname = PCoreFlexCalendar.sharedCalendar().dictBlockNames.get("CLASS" + (classindex + 1 + indexFactor));


                TextView tv = new TextView(getActivity());
                tv.setText(defaults.getString(blockkey, classname));
                // Records the label exactly as shown, so the course picker can later compare the
                // saved class name against it.
                defaultBlockNames.put(key, defaults.getString(blockkey, classname));
                tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                tv.setLayoutParams(new LinearLayout.LayoutParams((int) (50f * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setTextColor(Color.parseColor("#cccccc"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * displayMetrics.density);
                tv.setPadding(0, 0, (int) (4f * displayMetrics.density), 0);
                layout.addView(tv);

                // A local spinner is built for each row; it hides the spinner field, which only
                // the editor dialog uses.
                Spinner spinner = new Spinner(getActivity());
                spinner.setLayoutParams(new LinearLayout.LayoutParams((int) (40f * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                ColorSpinnerAdapter dataAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.color_spinner_rows, listColors, getResources());
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
                // The tag is the preference key that onItemSelected writes the chosen position to,
                // such as "CLASS3color".
                spinner.setTag(key + "color");
                Integer colorIndex = 0;
                // Colors are stored as decimal strings. getString throws ClassCastException when
                // the value was stored as an int, so that case is read with getInt instead.
                try {
                    colorIndex = Integer.parseInt(defaults.getString(key + "color", "0"));
                } catch (ClassCastException e) {
                    colorIndex = defaults.getInt(key + "color", 0);
                }
                spinner.setSelection(colorIndex);
                // The spinner's own background shows the chosen color, and onItemSelected repaints
                // it on each pick.
                spinner.setBackgroundColor(HGACoreUtils.colorArray[colorIndex]);
                spinner.setOnItemSelectedListener(this);
                layout.addView(spinner);

                //add spacer:
                View spacerView = new View(getActivity());
                spacerView.setLayoutParams(new LinearLayout.LayoutParams((int) (4f * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                layout.addView(spacerView);

                EditText et = new EditText(getActivity());
                et.setText(defaults.getString(key, classname));
                et.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // Before the first layout pass the container width is 0, so a width of 400 dp is
                // assumed; 130 dp is then left for the widgets beside the field.
                int editTextWidth = masterlayout.getWidth() > 0 ? masterlayout.getWidth() : (int)(400f * displayMetrics.density);
                et.setLayoutParams(new LinearLayout.LayoutParams((editTextWidth - (int) (130f * displayMetrics.density)), ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                et.setBackgroundColor(Color.WHITE);
                et.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * displayMetrics.density);
                et.setMaxLines(1);
                et.setTag(key);
                et.setPadding((int) (4f * displayMetrics.density), 0, 0, 0);
                et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                et.setSingleLine();
                // The name is saved either on the Done key or when the field loses focus, each
                // time under the key held in the field's tag.
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            //hide the keyboard and save the entered name
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                            EditText txt = (EditText)textView;
                             PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString((String)textView.getTag(), txt.getText().toString()).apply();
                            // Returning true consumes the Done action so no other handler acts on
                            // it.
                            return true;
                        }
                        return false;
                    }
                });
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            EditText et = (EditText)v;
                            PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString((String)v.getTag(), et.getText().toString()).apply();
                        }
                    }
                });
                layout.addView(et);

                // Search icon; its tag carries the row's name key into the course picker.
                ImageView iv = new ImageView(getActivity());
                iv.setLayoutParams(new LinearLayout.LayoutParams((int) (40f * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                iv.setBackgroundColor(Color.parseColor("#00000000"));
                iv.setTag(key);
                iv.setPadding((int) (4f * displayMetrics.density), 0, 0, 0);
                iv.setImageDrawable(MySchoolDay.app.getDrawable(R.drawable.fasearch_white));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Course picker dialog, using the dark device theme where the platform
                        // offers it.
                        View courseView = LayoutInflater.from(getActivity()).inflate(R.layout.course_selector, null);
                        final AlertDialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
                        } else {
                            dialog = new AlertDialog.Builder(getActivity()).create();
                        }
                        dialog.setTitle("Select Course");
                        final ListView resultsList = (ListView) courseView.findViewById(R.id.resultsList);
                        ((TextView) courseView.findViewById(R.id.searchtext)).setText(defaults.getString((String) view.getTag(), ""));
                        ((TextView) courseView.findViewById(R.id.searchtext)).setTextColor(Color.WHITE);
                        // The search box starts with the saved class name, and both lists are
                        // fetched with that same text. Names and ids are indexed by the position
                        // of a tapped result.
                        courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                        courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                        ((TextView) courseView.findViewById(R.id.searchtext)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                ((ListView) courseView.findViewById(R.id.resultsList)).setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.courselistitem, R.id.courseEntry, courseListNames));
                                return false;
                            }
                        });
                        ((TextView) courseView.findViewById(R.id.searchButton)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                ((ListView) courseView.findViewById(R.id.resultsList)).setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.courselistitem, R.id.courseEntry, courseListNames));
                            }
                        });
                        final AlertDialog courseDialog = dialog;
                        ((TextView) courseView.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                courseDialog.dismiss();
                            }
                        });
                        resultsList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.courselistitem, R.id.courseEntry, courseListNames));
                        // The list carries the row key so its item handler knows which class to
                        // update, whatever the shared key field holds by then.
                        resultsList.setTag(view.getTag());
                        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                                    View v, int pos, long id) {
                                final String classId = courseListIDs[pos];
                                if (classId.isEmpty()) return; // a "Found in ..." header row
                                boolean defaultNeedsUpdate = false; //only update class default if user didn't make any edits.
                                // A class counts as not renamed when its saved name, defaulting to
                                // the block label, still equals that label. For example, with
                                // label "A" and no saved name the test is true, and the course
                                // title is written in without asking.
                                if ( defaults.getString((String) parent.getTag(),defaultBlockNames.get(parent.getTag())).equals(defaultBlockNames.get(parent.getTag())) ) {
                                    defaultNeedsUpdate = true;
                                }
                                // Renamed class: the user is asked before their own name is
                                // replaced.
                                if (!defaultNeedsUpdate) {
                                    final String rowKey = (String)parent.getTag();
                                    String courseTitle = courseListNames[pos];
                                    // Result entries may span several lines; only the first line
                                    // is offered as the title, and an empty first line falls back
                                    // to the block label.
                                    String[] courseLines = courseTitle.split("\n");
                                    courseTitle = courseLines[0]; //first line only
                                    if (courseTitle.isEmpty()) courseTitle = defaultBlockNames.get(rowKey);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MySchoolDay.app);
                                    builder.setTitle("Update Block Title");
                                    String msg = "Update the block title with the selected course name?";
                                    final String courseName = courseTitle;
                                    builder.setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Change it to '"+courseTitle+"'", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The name is read back after writing so the course
                                                    // link key matches whatever name is now stored.
                                                    defaults.edit().putString(rowKey,courseName).commit(); //use .commit() for save immediately
                                                    String savedName = defaults.getString(rowKey,defaultBlockNames.get(rowKey));
                                                    // Links are keyed by class name plus "-COURSE", so
                                                    // classes that share a name also share one course
                                                    // link.
                                                    defaults.edit().putString(savedName + "-COURSE", classId).apply();
                                                    courseDialog.dismiss();
                                                    courseId = classId;
                                                    // Rebuilding makes the row's name field show the new
                                                    // title.
                                                    showClasses();
                                                }
                                            })
                                            .setNegativeButton("Leave it", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // Leave it: the existing name keeps its text and
                                                    // only gains the course link, so no rebuild follows.
                                                    String savedName = defaults.getString(rowKey,defaultBlockNames.get(rowKey));
                                                    defaults.edit().putString(savedName + "-COURSE", classId).apply();
                                                    courseDialog.dismiss();
                                                    courseId = classId;

                                                }
                                            });
                                    builder.create().show();
                                }
                                else {
                                    //set course default words.
                                    defaults.edit().putString((String) parent.getTag(), courseListNames[pos].split("\n")[0]).commit(); //use .commit() for save immediately
                                    // Unrenamed class: the first line of the result was written as
                                    // the name without asking; it is read back here as the prefix
                                    // of the course link key before the rows are rebuilt.
                                    final String savedName = defaults.getString((String) parent.getTag(),defaultBlockNames.get(parent.getTag()));
                                    defaults.edit().putString(savedName + "-COURSE", classId).apply();
                                    courseId = classId;
                                    courseDialog.dismiss();
                                    showClasses();
                                }


                            }
                        });
                        // The view is attached just before showing; the result list was already
                        // filled from the initial search text.
                        dialog.setView(courseView);
                        dialog.show();
                    }
                });
                layout.addView(iv);

                masterlayout.addView(layout);
            }
        }
    }

    /**
     * Opens the class editor for a list position as if that row had been tapped; parent and view
     * are passed as null, and onItemClick reads neither.
     */
    public void showClassEditor(int classIndex, long classRowID) {
        onItemClick(null, null, classIndex, classRowID);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long classRowID) {
        this.index = index;
        classIndex = 0;
        try {
            // A null list gives 0, and an out-of-range position also leaves 0 through the catch,
            // which falls through both branches.
            classIndex = myClassRefs != null ? myClassRefs.get(index) : 0;
        } catch (Exception e) {
            classIndex = 0;
        }
        if (classIndex > 0) {

            key = "CLASS" + classIndex + studentKey;
            blockkey = "CLASS" + classIndex + ".BLOCKNAME";
            classname = PCoreFlexCalendar.sharedCalendar().dictBlockNames.get("CLASS" + classIndex);
            // Name shown in the editor: the saved class name, else the saved block label, else the
            // calendar's block name.
            classnameReal = defaults.getString(key, defaults.getString(blockkey,classname));
            String[] colorNames = getResources().getStringArray(R.array.colorNames);

            View courseView = LayoutInflater.from(getActivity()).inflate(R.layout.classlistdialog, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(getString(R.string.str_blockinfotitle)+" "+defaults.getString(blockkey, classname));
            input = (EditText) courseView.findViewById(R.id.classname);
            input.setText(classnameReal);
            spinner = (Spinner) courseView.findViewById(R.id.colors);

            ArrayList<String> listColors = new ArrayList<String>();
            listColors.addAll(Arrays.asList(colorNames));
            ColorSpinnerAdapter dataAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.color_spinner_rows, listColors, getResources());
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            // Unlike the row spinners, this read has no int fallback, so it expects the color to
            // be stored as a string.
            int colorIndex = Integer.parseInt(defaults.getString(key + "color", "0"));
            spinner.setSelection(colorIndex);
            spinner.setOnItemSelectedListener(this);
            // With an empty course database the search button is hidden.
            if (courseInfoMgr.AllCourseNames().length < 1) {
                ((TextView) courseView.findViewById(R.id.searchCoursesButton)).setVisibility(View.GONE);
            } else {
                ((TextView) courseView.findViewById(R.id.searchCoursesButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Search first saves the typed name and color the same way OK does, then
                        // replaces this dialog with the course picker.
                        String classStr = input.getText().toString();
                        defaults.edit().putString(key, classStr).apply();
                        myClassTitles.set(FragmentConfigClasses.this.index, defaults.getString(blockkey, classname) + ": " + classStr);
                        if (colorindex > -1) {
                            defaults.edit().putString(key + "color", String.valueOf(colorindex)).apply();
                        }
                        myColorArray.set(FragmentConfigClasses.this.index, HGACoreUtils.colorArray[colorindex]);
                        dialog.dismiss();
                        View courseView = LayoutInflater.from(getActivity()).inflate(R.layout.course_selector, null);
                        final AlertDialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
                        } else {
                            dialog = new AlertDialog.Builder(getActivity()).create();
                        }
                        dialog.setTitle("Select Course");
                        final ListView resultsList = (ListView) courseView.findViewById(R.id.resultsList);
                        ((TextView) courseView.findViewById(R.id.searchtext)).setText(input.getText());
                        ((TextView) courseView.findViewById(R.id.searchtext)).setTextColor(Color.WHITE);
                        courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                        courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                        ((TextView) courseView.findViewById(R.id.searchtext)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                ((ListView) courseView.findViewById(R.id.resultsList)).setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.courselistitem, R.id.courseEntry, courseListNames));
                                return false;
                            }
                        });
                        ((TextView) courseView.findViewById(R.id.searchButton)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
                                ((ListView) courseView.findViewById(R.id.resultsList)).setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.courselistitem, R.id.courseEntry, courseListNames));
                             }
                        });
                        final AlertDialog courseDialog = dialog;
                        ((TextView) courseView.findViewById(R.id.cancelButtonT)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                courseDialog.dismiss();
                                // Cancelling reopens the editor for the same class, so the user
                                // returns to where they started.
                                showClassEditor(classIndex,classRowID);
                            }
                        });
                        resultsList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.courselistitem, R.id.courseEntry, courseListNames));
                        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                                courseDialog.dismiss();
                                String selectedId = courseListIDs[pos];
                                // The link is stored under the name captured when the editor
                                // opened. The editor is then reopened, which reloads the name,
                                // color and linked course from preferences.
                                PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString(classnameReal + "-COURSE", selectedId).apply();
                                courseId = selectedId;
                                showClassEditor(classIndex,id);
                            }
                        });
                        dialog.setView(courseView);
                        dialog.show();
                    }
                });
            }

            ((TextView) courseView.findViewById(R.id.dialogButtonOK)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK saves the name and color, links the typed name to courseId, and rebuilds
                    // the class list adapter from the updated titles and colors.
                    String classStr = input.getText().toString();
                    defaults.edit().putString(key, classStr).apply();
                    // Title format is "<block label>: <name>", for example "A: Math 10".
                    myClassTitles.set(FragmentConfigClasses.this.index, defaults.getString(blockkey, classname) + ": " + classStr);
                    // colorindex is -1 unless a spinner selection arrived after the dialog opened,
                    // so an untouched color keeps its stored value.
                    if (colorindex > -1) {
                        defaults.edit().putString(key + "color", String.valueOf(colorindex)).apply();
                    }
                    myColorArray.set(FragmentConfigClasses.this.index, HGACoreUtils.colorArray[colorindex]);
                    PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString(classStr + "-COURSE", courseId).apply();
                    ClassListAdapter classListAdapter = new ClassListAdapter(activity, myClassTitles, myColorArray);
                    classList.setAdapter(classListAdapter);
                    classListAdapter.notifyDataSetChanged();
                    classList.invalidateViews();
                    dialog.dismiss();
                }
            });
            final WebView classWeb = (WebView) courseView.findViewById(R.id.detailHtml);
            // The linked course id is looked up by the current class name, and its details are
            // rendered into the dialog's web view.
            courseId = defaults.getString(classnameReal + "-COURSE", "");
            updateClassInfo(classWeb, courseId);
            if (defaults.getString(blockkey, classname).equals(input.getText().toString())) {
                //block still has its default name: fill in the course name from the course database if one is available.
                HashMap<String, String> info = courseInfoMgr.infoForCourseId(courseId);
                // The name taken from the course database is also linked to the course with
                // commit, so the filled-in name already has its course link.
                if (info != null && info.get("name") != null) {
                    input.setText(info.get("name").toString());
                PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString(info.get("name").toString() + "-COURSE", courseId).commit();
                }
            }

            dialog.setView(courseView);
            // From here on only a selection callback can make colorindex non-negative, and the
            // save handlers check for that before writing a color.
            colorindex = -1; //reset color
            dialog.show();
        }
        else if (classIndex == -2) {
            //this is the alt schedule checkbox
            boolean hasAltSchedule = defaults.getBoolean("usingAltSchedule",false);
            // The flag is flipped and the row is repainted in one of two translucent greys to show
            // the new state.
            defaults.edit().putBoolean("usingAltSchedule", !hasAltSchedule).apply();
            if (defaults.getBoolean("usingAltSchedule",false)) myColorArray.set(index, Color.argb(88,88,88,88));
            else myColorArray.set(index, Color.argb(99,99,99,99));
            // invalidateViews redraws the rows with the changed color without setting a new
            // adapter.
            classList.invalidateViews();
        }
    }
    /**
     * Renders course details for a course id into the web view. Fewer than ten info fields counts
     * as no data and shows a placeholder note inside the profile's light HTML body; otherwise the
     * course's own HTML replaces that body entirely.
     */
    public void updateClassInfo(WebView web,String clsName) {
        String htmlText = PCoreSchoolProfile.htmlBodyLight();
        if (courseInfoMgr.infoForCourseId(clsName).size() < 10) htmlText = htmlText + "<em>no course info available</em></body></html>";
        else {
            htmlText = courseInfoMgr.htmlForCourse(clsName,"");
        }
        web.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        // The transparent background lets the dialog's colors show behind the text.
        web.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
        colorindex = position;
        parent.setBackgroundColor(HGACoreUtils.colorArray[position]);
        PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString((String)parent.getTag(), String.valueOf(position)).apply();
    }
    /**
     * Nothing to do; the stored color stays as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    @Override
    public void onResume() {
        super.onResume();
        showClasses();
    }

    @Override
    public void refresh() {
        if (mView!=null) {
            showClasses();
        }
    }
}
