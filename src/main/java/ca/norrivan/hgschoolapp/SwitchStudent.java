/*
 * Fragment module that shows five student profiles, indices 0 to 4, through
 * StudentSelectorListAdapter. Both onCreateView and refresh rebuild the profiles and the adapter
 * and register this module as the app's studentSwitcher. refresh does nothing until the view
 * exists.
 */
package ca.norrivan.hgschoolapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class SwitchStudent extends FragmentModule {
    SharedPreferences defaults;
    LinearLayout container;
    ArrayList<ListView> taskViews;
    int index;
    String key,key2;
    String className;
    int appColor,titleColor;
    ArrayList<StudentProfile> students;
    private ListView listView;
    private StudentSelectorListAdapter adapter;

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.switch_student, container, false);
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        className = "";
        listView = (ListView) v.findViewById(R.id.studentList);

        students = new ArrayList<StudentProfile>();
        // A fixed count of five profiles, each built from its index.
        students.add(new StudentProfile(0));
        students.add(new StudentProfile(1));
        students.add(new StudentProfile(2));
        students.add(new StudentProfile(3));
        students.add(new StudentProfile(4));

        // The adapter receives the activity separately from the application context because its
        // edit dialog is built on an activity.
        adapter = new StudentSelectorListAdapter(students, MySchoolDay.appContext,getActivity());
        MySchoolDay.app.studentSwitcher = this;
        listView.setAdapter(adapter);

        // Background follows the dark mode setting when the view is created; refresh does not
        // change it.
        v.setBackgroundColor((AppSettings.sharedSettings().isDarkModeOn()) ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);

        return v;
    }

    @Override
    public void refresh() {
        // getView is null before onCreateView and after the view is destroyed, so there is nothing
        // to rebind then.
        if(getView() == null) return;

        View v = getView();

        listView = (ListView) v.findViewById(R.id.studentList);

        students = new ArrayList<StudentProfile>();
        students.add(new StudentProfile(0));
        students.add(new StudentProfile(1));
        students.add(new StudentProfile(2));
        students.add(new StudentProfile(3));
        students.add(new StudentProfile(4));

        adapter = new StudentSelectorListAdapter(students, MySchoolDay.appContext,getActivity());
        MySchoolDay.app.studentSwitcher = this;
        // Setting a new adapter makes the list rebind every row.
        listView.setAdapter(adapter);
    }


    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

    }
}
