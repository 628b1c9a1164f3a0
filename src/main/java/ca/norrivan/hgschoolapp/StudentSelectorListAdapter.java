/*
 * Binds a list of StudentProfile objects to rows showing each student's name and school, coloured
 * for the current dark or light mode. Tapping a row makes that student current: the index is saved
 * to preferences and to the app object, the school is switched when needed, and the calendar
 * module reloads and closes its overlay. Each row's edit button opens a dialog to rename the
 * student; saving also ties the profile to the current school.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StudentSelectorListAdapter extends BaseAdapter implements ListAdapter {
    private ArrayList<StudentProfile> list = new ArrayList<StudentProfile>();
    private Context context;
    private Activity mActivity;

    public StudentSelectorListAdapter(ArrayList<StudentProfile> list, Context context,Activity a) {
        this.list = list;
        this.context = context;
        mActivity = a;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
        //list items have no id
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as is; every field below is set again on each bind so no values
        // from its previous position remain.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.studentselector_entry, null);

        }

        // Name colour follows the dark mode setting each time a row is bound.
        int currentTextColor = (AppSettings.sharedSettings().isDarkModeOn()) ? MySchoolDay.DARKMODE_FOREGROUND : MySchoolDay.LIGHTMODE_FOREGROUND;

        final TextView studentName = (TextView)view.findViewById(R.id.list_student_name);
        studentName.setText(list.get(position).name );
        studentName.setTextColor(currentTextColor);

        final TextView schoolName = (TextView)view.findViewById(R.id.list_student_school);
        schoolName.setText(list.get(position).schoolName);
        String schoolColorString = (AppSettings.sharedSettings().isDarkModeOn()) ? "#aaaaaa" : "#333333";
        schoolName.setTextColor(Color.parseColor(schoolColorString));

        // The position is stored as a string tag and read back at click time, so a recycled view's
        // listener acts on the row it currently shows.
        view.setTag(String.valueOf(position));

        //Handle buttons and add onClickListeners
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = Integer.valueOf(v.getTag().toString());
                StudentProfile sp = list.get(index); //new profile to switch to
                // commit writes the preference synchronously, before the calendar is reloaded
                // below.
                PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putInt("CurrentStudent",index).commit();
                MySchoolDay.app.currentStudent = index; //set that is current

                //make sure the school is set properly
                if(!sp.schoolKey.equals(MySchoolDay.app.currentSchoolProfile.schoolKey) && !sp.schoolKey.isEmpty())
                    MySchoolDay.app.switchActiveSchool(sp.schoolKey);

                // A profile still named Student1 gets an empty header; any other name is shown.
                if(!sp.name.equals("Student1")) //if they already got their name set
                    ((TextView)MySchoolDay.calendarModule.getView().findViewById(R.id.header_studentname)).setText(sp.name);
                else
                    ((TextView)MySchoolDay.calendarModule.getView().findViewById(R.id.header_studentname)).setText("");

                ((TextView) MySchoolDay.calendarModule.getView().findViewById(R.id.header_studentname)).setVisibility(View.VISIBLE);
                // These reloads run after the current student and school are updated, and the
                // calendar module's overlay is closed last.
                PCoreFlexCalendar.sharedCalendar().loadTimetable();
                MySchoolDay.calendarModule.updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
                MySchoolDay.calendarModule.selectedPageFragment.refresh(); //reload calendar with new student
                MySchoolDay.calendarModule.closeFragmentOverlay();


            }
        });

        final ImageButton studentEditButton = (ImageButton)view.findViewById(R.id.list_student_edit_btn);
        studentEditButton.setTag(String.valueOf(position));
        studentEditButton.setImageDrawable((AppSettings.sharedSettings().isDarkModeOn()) ? MySchoolDay.app.getResources().getDrawable(R.drawable.moduleiconoptions_white) : MySchoolDay.app.getResources().getDrawable(R.drawable.moduleiconoptions));
        studentEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tag lookup as the row click, giving the profile edited in the dialog.
                int index = Integer.valueOf(v.getTag().toString());
                final StudentProfile sp = list.get(index);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,android.R.style.Theme_Holo);
                builder.setTitle(R.string.str_editstudent);
                builder.setMessage(R.string.str_studentname);
                // Set up the input
                final EditText input = new EditText(context);
                input.setText(sp.name);
                input.setTextColor(Color.WHITE);
                builder.setView(input);
                // Places the cursor after the prefilled name.
                input.setSelection(input.getText().length());

                // Set up the buttons
                if(sp.active) {
                    // Only active profiles get a save button; for other profiles the dialog offers
                    // only Cancel.
                    builder.setPositiveButton(R.string.str_savename, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sp.name = input.getText().toString();
                            // Saving also links the student to the currently active school,
                            // replacing any school key the profile had.
                            sp.schoolKey = MySchoolDay.app.currentSchoolProfile.schoolKey;
                            sp.save();
                            // The list holds this same profile object, so re-binding shows the new
                            // name at once.
                            notifyDataSetChanged();
                        }
                    });
                }
                // An empty handler; the dialog still closes when the button is pressed.
                builder.setNeutralButton(R.string.str_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        });
        return view;
    }
}
