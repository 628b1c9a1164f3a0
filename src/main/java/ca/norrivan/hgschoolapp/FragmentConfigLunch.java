/*
 * Builds an editable form with one single-line text field per weekday and, when the current school
 * profile enables schedule days, one more per entry of its day list. Each field is bound to a
 * SharedPreferences string key made of "LUNCH-", the day and the current student's suffix.
 * showActivities reads "CurrentStudent" to pick the suffix, clears the container and rebuilds
 * every row with its stored text preloaded, and it runs from onCreateView, onResume and refresh.
 * Stored preferences are therefore what each rebuild shows. Edits are written back only when the
 * user presses Done or when a field loses focus.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Overrides the refresh hook of FragmentModule and keeps the inflated root in mView, so later
 * rebuilds can find the container again.
 */
public class FragmentConfigLunch extends FragmentModule {
    /**
     * Set in onCreateView and null until then, which is the case refresh checks before rebuilding.
     */
    View mView;
    /**
     * key holds the key of the row being built and is overwritten on each loop pass.
     */
    String key, key2;

    ArrayList<String> myStringArray1;
    EditText input;
    int index;

    /**
     * Reassigned at the start of every showActivities call and used only to read stored values
     * while rows are built.
     */
    SharedPreferences defaults;

    /**
     * Suffix appended to every preference key, or empty, so separate students keep separate
     * values.
     */
    String studentKey;
    int currentStudent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; attaching here as well would fail.
        mView = inflater.inflate(R.layout.fragment_fragment_lunch_tab, container, false);

        // Fills the layout immediately, so it has rows before the first onResume, which builds
        // them again.
        showActivities();

        return mView;
    }

    /**
     * Rebuilds the whole form from preferences and can be called repeatedly without duplicating
     * rows. It needs mView inflated and the fragment attached, because it calls getActivity,
     * getString and mView.findViewById.
     */
    void showActivities()
    {
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A missing CurrentStudent reads as 0, and 0 or any negative number selects the bare keys
        // with no suffix.
        currentStudent = defaults.getInt("CurrentStudent", 0);
        if (currentStudent > 0)
        {

            // For CurrentStudent 3 this gives "_STUDENT3", so Monday's key becomes
            // "LUNCH-Monday_STUDENT3".
            studentKey = String.format("_STUDENT%d", currentStudent);

        }
        else
        {
            studentKey = "";
        }

        // Density turns the size constants below into pixels, because every size is set in
        // COMPLEX_UNIT_PX; at density 2.0 the 100 label width becomes 200 px and the 20 text size
        // becomes 40 px.
        DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();

        LinearLayout lunchConfigLayout = (LinearLayout) mView.findViewById(R.id.lunchConfigLayout);

        // Without this, each call from onResume or refresh would append another copy of every row.
        lunchConfigLayout.removeAllViews();

        // The weekday heading is shown only when a schedule-day section follows, so the two groups
        // are labelled; otherwise the weekday rows stand alone.
        if(MySchoolDay.app.currentSchoolProfile.timetableXCDays)
        {


            // The heading block stacks, top to bottom, a 6-unit spacer, a 1-unit coloured rule,
            // the centred title, another rule and another spacer.
            LinearLayout al1 = new LinearLayout(getActivity());
            al1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            al1.setOrientation(LinearLayout.VERTICAL);

            // Spacer
            View spacer1 = new View(getActivity());
            spacer1.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (6 * metrics.density)));
            al1.addView(spacer1);

            // Top bar
            View topBar1 = new View(getActivity());
            topBar1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            topBar1.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (1 * metrics.density)));
            al1.addView(topBar1);

            TextView lunchHeading = new TextView(getActivity());
            lunchHeading.setText(getString(R.string.str_byWeekDay));
            lunchHeading.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            lunchHeading.setTextColor(Color.WHITE);
            lunchHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
            lunchHeading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            al1.addView(lunchHeading);

            // Bottom bar
            View bottomBar1 = new View(getActivity());
            bottomBar1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            bottomBar1.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (1 * metrics.density)));
            al1.addView(bottomBar1);

            // Spacer
            View spacer11 = new View(getActivity());
            spacer11.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (6 * metrics.density)));
            al1.addView(spacer11);

            lunchConfigLayout.addView(al1);

        }

        // These are parallel lists: the label at position i sits beside the field whose key is at
        // position i, so both must be added in the same order.
        ArrayList<String> dayLabels = new ArrayList<String>();
        ArrayList<String> dayKeys = new ArrayList<String>();

        dayLabels.add(getString(R.string.str_Monday));
        // Keys use fixed English day names while labels come from string resources, so a stored
        // value does not depend on the app's language.
        dayKeys.add("LUNCH-Monday" + studentKey);

        dayLabels.add(getString(R.string.str_Tuesday));
        dayKeys.add("LUNCH-Tuesday" + studentKey);

        dayLabels.add(getString(R.string.str_Wednesday));
        dayKeys.add("LUNCH-Wednesday" + studentKey);

        dayLabels.add(getString(R.string.str_Thursday));
        dayKeys.add("LUNCH-Thursday" + studentKey);

        dayLabels.add(getString(R.string.str_Friday));
        dayKeys.add("LUNCH-Friday" + studentKey);


        String defaultString = "";

        // Builds one row per weekday: a right-aligned grey label 100 units wide, a 4-unit gap,
        // then a white field that fills the rest of the width.
        for (int index = 0; index < dayLabels.size(); index++)
        {
            key = dayKeys.get(index);
            defaultString = dayLabels.get(index);

            // Removes every colon from the label, e.g. "Monday:" becomes "Monday"; a label with no
            // colon is unchanged.
            defaultString = defaultString.replace(":", "");

            LinearLayout al = new LinearLayout(getActivity());
            al.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            al.setOrientation(LinearLayout.HORIZONTAL);

            // The 4-unit bottom padding spaces consecutive rows apart.
            al.setPadding(0, 0, 0, (int) (4 * metrics.density));

            TextView tv1 = new TextView(getActivity());
            tv1.setText(defaultString);
            tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            tv1.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
            tv1.setTextColor(Color.parseColor("#cccccc"));
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * metrics.density);
            tv1.setPadding(0, 0, (int) (4 * metrics.density), 0);
            al.addView(tv1);

            View gap = new View(getActivity());
            gap.setLayoutParams(new LinearLayout.LayoutParams((int) (4 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
            al.addView(gap);

            EditText input = new EditText(getActivity());
            // Preloads the stored text, or an empty field when this key has never been saved.
            input.setText(defaults.getString(key, ""));
            input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * metrics.density)));
            input.setBackgroundColor(Color.WHITE);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
            input.setMaxLines(1);
            // The tag carries this row's key into the listeners, which cannot use the key field
            // because it holds the last row's key by the time the user edits.
            input.setTag(key);
            input.setPadding((int) (4 * metrics.density), 0, 0, 0);
            // Together with single-line mode, this shows a Done key instead of inserting a
            // newline, and pressing it calls the editor listener below.
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSingleLine();

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only Done saves; returning false for any other action leaves it to the
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before saving. The field can keep focus after Done,
                        // so the focus listener alone would not save at this moment.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        EditText eT = (EditText) v;

                        // Default preferences reached through the application context are the same
                        // file that showActivities read through the activity, so the next rebuild
                        // shows this value.
                        SharedPreferences defaultsStudent = PreferenceManager
                                .getDefaultSharedPreferences(MySchoolDay.appContext);

                        SharedPreferences.Editor editStudent = defaultsStudent
                                .edit();
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background; an empty field stores "" rather than removing the key.
                        editStudent.putString((String) v.getTag(), eT.getText().toString()).apply();

                        // Returning true marks the Done action as consumed.
                        return true;
                    }
                    return false;
                }
            });

            // Saves when focus leaves the field, e.g. when the user taps another row, which covers
            // edits finished without pressing Done.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // b is the new focus state, so gaining focus does nothing and only losing it
                    // saves.
                    if (!b)
                    {
                        EditText eT = (EditText) view;

                        SharedPreferences defaultsStudent = PreferenceManager
                                .getDefaultSharedPreferences(MySchoolDay.appContext);

                        SharedPreferences.Editor editStudent = defaultsStudent
                                .edit();
                        editStudent.putString((String) view.getTag(), eT.getText().toString()).apply();
                    }
                }
            });

            al.addView(input);

            lunchConfigLayout.addView(al);
        }

        // The second section is built only when the profile enables schedule days. It adds a
        // heading, then one row per entry of timetableXCDayList, which must be non-null whenever
        // the flag is set because the for-each dereferences it.
        if(MySchoolDay.app.currentSchoolProfile.timetableXCDays)
        {


            LinearLayout al11 = new LinearLayout(getActivity());
            al11.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            al11.setOrientation(LinearLayout.VERTICAL);

            // Spacer
            View spacer2 = new View(getActivity());
            spacer2.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (6 * metrics.density)));
            al11.addView(spacer2);

            // Top bar
            View topBar2 = new View(getActivity());
            topBar2.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            topBar2.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (1 * metrics.density)));
            al11.addView(topBar2);

            TextView lunchHeading2 = new TextView(getActivity());
            lunchHeading2.setText(getString(R.string.str_byScheduleDay));
            lunchHeading2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            lunchHeading2.setTextColor(Color.WHITE);
            lunchHeading2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
            lunchHeading2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            al11.addView(lunchHeading2);

            // Bottom bar
            View bottomBar2 = new View(getActivity());
            bottomBar2.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            bottomBar2.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (1 * metrics.density)));
            al11.addView(bottomBar2);

            // Spacer
            View spacer22 = new View(getActivity());
            spacer22.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (6 * metrics.density)));
            al11.addView(spacer22);

            lunchConfigLayout.addView(al11);

            // Rows follow the list's order; an empty list leaves the heading with no rows under
            // it.
            for (String myXCString : MySchoolDay.app.currentSchoolProfile.timetableXCDayList)
            {

                LinearLayout al = new LinearLayout(getActivity());
                al.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                al.setOrientation(LinearLayout.HORIZONTAL);

                al.setPadding(0, 0, 0, (int) (4 * metrics.density));

                defaultString = myXCString;
                // Each list entry is used as is for both the label and the key, so an entry "Day
                // 1" for student 2 is stored under "LUNCH-Day 1_STUDENT2". Two equal entries, or
                // an entry such as "Monday", share one stored value with the other field that has
                // the same name.
                key = "LUNCH-" + defaultString + studentKey;

                TextView tv1 = new TextView(getActivity());
                // Unlike the weekday labels, these labels keep any colons.
                tv1.setText(defaultString);
                tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                tv1.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                tv1.setTextColor(Color.parseColor("#cccccc"));
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * metrics.density);
                tv1.setPadding(0, 0, (int) (4 * metrics.density), 0);
                al.addView(tv1);

                View gap = new View(getActivity());
                gap.setLayoutParams(new LinearLayout.LayoutParams((int) (4 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                al.addView(gap);

                EditText input = new EditText(getActivity());
                input.setText(defaults.getString(key, ""));
                input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * metrics.density)));
                input.setBackgroundColor(Color.WHITE);
                input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
                input.setMaxLines(1);
                input.setTag(key);
                input.setPadding((int) (4 * metrics.density), 0, 0, 0);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                input.setSingleLine();

                // Done handling matches the weekday rows; each field's tag keeps it bound to its
                // own schedule-day key.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            EditText eT = (EditText) v;

                            SharedPreferences defaultsStudent = PreferenceManager
                                    .getDefaultSharedPreferences(MySchoolDay.appContext);

                            SharedPreferences.Editor editStudent = defaultsStudent
                                    .edit();
                            editStudent.putString((String) v.getTag(), eT.getText().toString()).apply();

                            return true;
                        }
                        return false;
                    }
                });

                // Saves on focus loss under the key in this field's tag, as the weekday rows do.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b)
                        {
                            EditText eT = (EditText) view;

                            SharedPreferences defaultsStudent = PreferenceManager
                                    .getDefaultSharedPreferences(MySchoolDay.appContext);

                            SharedPreferences.Editor editStudent = defaultsStudent
                                    .edit();
                            editStudent.putString((String) view.getTag(), eT.getText().toString()).apply();
                        }
                    }
                });

                al.addView(input);

                lunchConfigLayout.addView(al);
            }

        }

        // Bottom spacer
        View spacer = new View(getActivity());
        // Added after whichever sections were built, so the last row always has 60 units of empty
        // space below it.
        spacer.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (60 * metrics.density)));
        lunchConfigLayout.addView(spacer);
    }


    /**
     * Rebuilding on every resume reloads the stored values and picks up a CurrentStudent or school
     * profile that changed while the fragment was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // On first display this is the second build, after the one in onCreateView; the rows are
        // cleared and made again.
        showActivities();
    }

    @Override
    public void refresh()
    {
        if (mView != null)
        {
            showActivities();
        }
    }
}
