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

/**
 * The mornings page: the afternoons page's rows and layout, with values stored under "AM-" keys,
 * for example "AM-Friday_STUDENT3".
 */
public class FragmentConfigAm extends FragmentModule {
    View mView;

    SharedPreferences defaults;

    String studentKey;
    DisplayMetrics metrics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_fragment_pm_tab, container, false);

        showActivities();

        return mView;
    }

    void showActivities()
    {
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int currentStudent = defaults.getInt("CurrentStudent", 0);
        if (currentStudent > 0)
        {
            studentKey = String.format("_STUDENT%d", currentStudent);
        }
        else
        {
            studentKey = "";
        }

        metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();

        LinearLayout amConfigLayout = (LinearLayout) mView.findViewById(R.id.pmConfigLayout);

        amConfigLayout.removeAllViews();

        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays)
        {
            addHeading(amConfigLayout, getString(R.string.str_byWeekDay));
        }

        // Keys use fixed English names, so values do not depend on the display language.
        int[] labels = { R.string.str_Monday, R.string.str_Tuesday, R.string.str_Wednesday, R.string.str_Thursday, R.string.str_Friday };
        String[] days = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday" };
        for (int index = 0; index < days.length; index++)
        {
            addRow(amConfigLayout, getString(labels[index]).replace(":", ""), "AM-" + days[index] + studentKey);
        }

        if (MySchoolDay.app.currentSchoolProfile.timetableXCDays)
        {
            addHeading(amConfigLayout, getString(R.string.str_byScheduleDay));

            for (String myXCString : MySchoolDay.app.currentSchoolProfile.timetableXCDayList)
            {
                addRow(amConfigLayout, myXCString, "AM-" + myXCString + studentKey);
            }
        }

        // Bottom spacer
        View spacer = new View(getActivity());
        spacer.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (60 * metrics.density)));
        amConfigLayout.addView(spacer);
    }

    /**
     * A section heading between two bars, with a spacer above and below.
     */
    void addHeading(LinearLayout amConfigLayout, String text)
    {
        LinearLayout al1 = new LinearLayout(getActivity());
        al1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        al1.setOrientation(LinearLayout.VERTICAL);

        View spacer1 = new View(getActivity());
        spacer1.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (6 * metrics.density)));
        al1.addView(spacer1);

        View topBar1 = new View(getActivity());
        topBar1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
        topBar1.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (1 * metrics.density)));
        al1.addView(topBar1);

        TextView amHeading = new TextView(getActivity());
        amHeading.setText(text);
        amHeading.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        amHeading.setTextColor(Color.WHITE);
        amHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
        amHeading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        al1.addView(amHeading);

        View bottomBar1 = new View(getActivity());
        bottomBar1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
        bottomBar1.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (1 * metrics.density)));
        al1.addView(bottomBar1);

        View spacer11 = new View(getActivity());
        spacer11.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (int) (6 * metrics.density)));
        al1.addView(spacer11);

        amConfigLayout.addView(al1);
    }

    /**
     * One labelled field; its value is saved under the key on Done or when it loses focus.
     */
    void addRow(LinearLayout amConfigLayout, String label, String key)
    {
        LinearLayout al = new LinearLayout(getActivity());
        al.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        al.setOrientation(LinearLayout.HORIZONTAL);
        al.setPadding(0, 0, 0, (int) (4 * metrics.density));

        TextView tv1 = new TextView(getActivity());
        tv1.setText(label);
        tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv1.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
        tv1.setTextColor(Color.parseColor("#cccccc"));
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * metrics.density);
        tv1.setPadding(0, 0, (int) (4 * metrics.density), 0);
        al.addView(tv1);

        View tv2 = new View(getActivity());
        tv2.setLayoutParams(new LinearLayout.LayoutParams((int) (4 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
        al.addView(tv2);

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

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    saveEntry(v);

                    return true;
                }
                return false;
            }
        });

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b)
                {
                    saveEntry((TextView) view);
                }
            }
        });

        al.addView(input);

        amConfigLayout.addView(al);
    }

    void saveEntry(TextView eT)
    {
        PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString((String) eT.getTag(), eT.getText().toString()).apply();
    }

    @Override
    public void onResume()
    {
        super.onResume();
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
