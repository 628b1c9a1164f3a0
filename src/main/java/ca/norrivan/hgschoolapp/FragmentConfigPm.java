/*
 * Builds an editable form with one single-line field per weekday and, when the current school
 * profile enables schedule days, one more per entry of its day list, each bound to a
 * SharedPreferences string key. showActivities works out the student suffix from "CurrentStudent",
 * clears pmConfigLayout and rebuilds every row with the stored text preloaded; it runs from
 * onCreateView, onResume and refresh. Each field writes its text back under the key held in its
 * tag when Done is pressed or when it loses focus. Keys are assembled from keyPrefix at build
 * time, so the prefix in effect during a rebuild decides every read and write.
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
 * Same layout as the lunch tab, but values are stored under keyPrefix keys ("PM-" unless a
 * subclass changes it), for example "PM-Friday_STUDENT3". Each field keeps its own value per
 * student and per day.
 */
public class FragmentConfigPm extends FragmentModule {
    /**
     * Stays null until onCreateView inflates the layout; refresh relies on that to skip rebuilding
     * too early.
     */
    View mView;
    /**
     * key is rebuilt for every row and ends each build holding the last row's key, which is why
     * the listeners take the key from the field's tag instead.
     */
    String key, key2;
    /**
     * Read each time a key is assembled in showActivities, so a new value takes effect at the next
     * rebuild; fields already on screen keep the keys stored in their tags.
     */
    String keyPrefix = "PM-";

    ArrayList<String> myStringArray1;
    EditText input;
    int index;

    /**
     * Fetched again on each build and used only to preload field text.
     */
    SharedPreferences defaults;

    /**
     * Either "_STUDENT" plus the student number or empty; it is appended after the day name in
     * every key.
     */
    String studentKey;
    int currentStudent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment framework attaches the returned view to container, so attachToRoot must
        // stay false.
        mView = inflater.inflate(R.layout.fragment_fragment_pm_tab, container, false);

        // Builds the rows as soon as the view exists; onResume then builds them a second time on
        // first display.
        showActivities();

        return mView;
    }

    /**
     * Rebuilds the whole form from stored values and can run many times because the container is
     * cleared first. It requires an inflated mView and an attached fragment, since it uses
     * getActivity, getString and mView.findViewById.
     */
    void showActivities()
    {
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With no stored CurrentStudent this is 0, and any value of 0 or below leaves the suffix
        // empty.
        currentStudent = defaults.getInt("CurrentStudent", 0);
        if (currentStudent > 0)
        {

            // With CurrentStudent 5 the suffix is "_STUDENT5", and Tuesday's key becomes
            // "PM-Tuesday_STUDENT5" while keyPrefix is "PM-".
            studentKey = String.format("_STUDENT%d", currentStudent);

        }
        else
        {
            studentKey = "";
        }

        // Sizes below are given in pixels as a constant times density; at density 1.5 a 40 field
        // height becomes 60 px and the 16 label text becomes 24 px.
        DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();

        LinearLayout pmConfigLayout = (LinearLayout) mView.findViewById(R.id.pmConfigLayout);

        // Clears the previous build; without this, every onResume or refresh would stack another
        // full set of rows.
        pmConfigLayout.removeAllViews();

        // The weekday heading exists only to label the weekday group when the schedule-day group
        // is also shown.
        if(MySchoolDay.app.currentSchoolProfile.timetableXCDays)
        {


            // The vertical heading block is a 6-unit spacer, a 1-unit coloured rule, the title, a
            // rule and another spacer.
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

            pmConfigLayout.addView(al1);

        }

        // The labels and keys are matched by position, so the two lists must stay the same length
        // and in the same order.
        ArrayList<String> dayLabels = new ArrayList<String>();
        ArrayList<String> dayKeys = new ArrayList<String>();

        dayLabels.add(getString(R.string.str_Monday));
        // The day part of each key is a fixed English name, independent of the localized label
        // shown beside it.
        dayKeys.add(keyPrefix + "Monday" + studentKey);

        dayLabels.add(getString(R.string.str_Tuesday));
        dayKeys.add(keyPrefix + "Tuesday" + studentKey);

        dayLabels.add(getString(R.string.str_Wednesday));
        dayKeys.add(keyPrefix + "Wednesday" + studentKey);

        dayLabels.add(getString(R.string.str_Thursday));
        dayKeys.add(keyPrefix + "Thursday" + studentKey);

        dayLabels.add(getString(R.string.str_Friday));
        dayKeys.add(keyPrefix + "Friday" + studentKey);


        String defaultString = "";

        // One horizontal row per weekday: a 100-unit grey label, a 4-unit gap and a white field
        // filling the remaining width.
        for (int index = 0; index < dayLabels.size(); index++)
        {
            key = dayKeys.get(index);
            defaultString = dayLabels.get(index);

            // Every colon is dropped from the label text, e.g. "Friday:" shows as "Friday".
            defaultString = defaultString.replace(":", "");

            LinearLayout al = new LinearLayout(getActivity());
            al.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            al.setOrientation(LinearLayout.HORIZONTAL);

            // The 4-unit bottom padding separates this row from the next.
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
            // An unset key shows as an empty field.
            input.setText(defaults.getString(key, ""));
            input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * metrics.density)));
            input.setBackgroundColor(Color.WHITE);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
            input.setMaxLines(1);
            // Binds this field to its own key for the listeners below.
            input.setTag(key);
            input.setPadding((int) (4 * metrics.density), 0, 0, 0);
            // With single-line mode, the keyboard offers a Done key instead of a newline, and Done
            // triggers the editor listener.
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSingleLine();

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any action other than Done returns false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes the keyboard first; focus can stay on the field, so the focus
                        // listener would not save yet.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        EditText eT = (EditText) v;

                        // The application context's default preferences are the file that
                        // showActivities reads, so this value appears after the next rebuild.
                        SharedPreferences defaultsStudent = PreferenceManager
                                .getDefaultSharedPreferences(MySchoolDay.appContext);

                        SharedPreferences.Editor editStudent = defaultsStudent
                                .edit();
                        // apply makes the change visible in memory immediately and writes it to
                        // disk in the background; clearing the text saves "", not a removal.
                        editStudent.putString((String) v.getTag(), eT.getText().toString()).apply();

                        // Consumes the Done action.
                        return true;
                    }
                    return false;
                }
            });

            // Saving on focus loss catches edits left without pressing Done, such as moving to
            // another field.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // b is true when focus arrives and false when it leaves; only leaving saves.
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

            pmConfigLayout.addView(al);
        }

        // Builds the schedule-day heading and rows only when the flag is set; timetableXCDayList
        // must then be non-null for the loop below.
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

            pmConfigLayout.addView(al11);

            // One row per list entry, in list order; an empty list shows the heading alone.
            for (String myXCString : MySchoolDay.app.currentSchoolProfile.timetableXCDayList)
            {

                LinearLayout al = new LinearLayout(getActivity());
                al.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                al.setOrientation(LinearLayout.HORIZONTAL);

                al.setPadding(0, 0, 0, (int) (4 * metrics.density));

                defaultString = myXCString;
                // Each entry goes into the key unchanged: with keyPrefix "PM-", entry "B" and no
                // student suffix, the key is "PM-B". Duplicate entries, or an entry equal to a
                // weekday name, share one stored value.
                key = keyPrefix + defaultString + studentKey;

                TextView tv1 = new TextView(getActivity());
                // Schedule-day labels are shown as is, without the colon removal applied to
                // weekday labels.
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

                // Works like the weekday Done handler: hides the keyboard, saves under the tagged
                // key and consumes Done.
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

                // Writes the text under the tagged key when this field loses focus.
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

                pmConfigLayout.addView(al);
            }
        }

        // Bottom spacer
        View spacer = new View(getActivity());
        // Appended after all sections in every case, leaving 60 units of empty space below the
        // final row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (60 * metrics.density)));
        pmConfigLayout.addView(spacer);
    }


    /**
     * Each resume rebuilds the form, so values and the student suffix reflect any change made
     * while the fragment was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        showActivities();
    }

    /**
     * Reached through FragmentModule, possibly before the view exists; the null check avoids
     * dereferencing an uninflated mView in showActivities.
     */
    @Override
    public void refresh()
    {
        if (mView != null)
        {
            showActivities();
        }
    }
}
