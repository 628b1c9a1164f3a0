/*
 * Calendar options overlay that lets the user filter events by channel, jump to a picked date or
 * today, and add a local event. It shares no state of its own. Every action changes static objects
 * instead: MySchoolDay.calendarModule for the filter and header, and
 * PCoreFlexCalendar.sharedCalendar() for the date. Each action then refreshes the selected page.
 * selectedDate holds the pending date between the picker and the Go button.
 */
package ca.norrivan.hgschoolapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarOptions extends FragmentModule {

    ArrayList<String> calendarFilters;

    LinearLayout container;
    SharedPreferences defaults;
    int index;
    String key;
    String key2;
    private DatePicker gotoDatePicker;
    private Calendar selectedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_calendaroptions, container, false);

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Index 0 is the localized show-all label, and the subscribed channels follow in order, so
        // a spinner position above 0 names a channel.
        calendarFilters = new ArrayList<>();
        calendarFilters.add(getActivity().getResources().getString(R.string.str_showallevents));
        for (String channelFilter : MySchoolDay.app.currentSchoolProfile.subscribedChannels()) calendarFilters.add(channelFilter);

        Spinner spinner = (Spinner) rootView.findViewById(R.id.filterSpinner);
        spinner.setVisibility(View.VISIBLE);
        SpinnerAdapter adapter = new ArrayAdapter(getActivity(), R.layout.dropdown_spinner_item, calendarFilters.toArray(new String[calendarFilters.size()]));
        spinner.setAdapter(adapter);

        // The spinner is only moved off position 0 when a real channel filter is active. An empty
        // filter or the show-all label both mean all events.
        if (MySchoolDay.calendarModule.channelFilter != null && MySchoolDay.calendarModule.channelFilter.length() > 0 && !MySchoolDay.calendarModule.channelFilter.equals(MySchoolDay.app.getResources().getString(R.string.str_showallevents))) {
            spinner.setSelection(calendarFilters.indexOf(MySchoolDay.calendarModule.channelFilter));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId)
            {
                // Show-all is stored as an empty string, not the label, and the calendar is
                // refreshed at once with the new filter.
                if (position == 0) MySchoolDay.calendarModule.channelFilter = "";
                else MySchoolDay.calendarModule.channelFilter = parent.getItemAtPosition(position).toString();
                MySchoolDay.calendarModule.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The pending date starts from the shared calendar's current date, or from now if it has
        // none, so the picker opens on the date being viewed.
        selectedDate =(PCoreFlexCalendar.sharedCalendar().currentDate != null) ? PCoreFlexCalendar.sharedCalendar().currentDate : Calendar.getInstance();
        final Button goButton = (Button)rootView.findViewById(R.id.calendarOptionsGo);
        goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The date is applied before the header update and page refresh, so the page
                // redraws around the new date. The overlay closes last.
                PCoreFlexCalendar.sharedCalendar().date(selectedDate);
                MySchoolDay.calendarModule.updateHeader(selectedDate);
                MySchoolDay.calendarModule.selectedPageFragment.refresh();

                MySchoolDay.app.closeOverlay();
            }
        });

        final Button todayButton = (Button)rootView.findViewById(R.id.calendarOptionsToday);
        todayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Today drops any picked date and uses the current moment. It then takes the same
                // apply, refresh and close steps as Go.
                selectedDate = Calendar.getInstance();
                PCoreFlexCalendar.sharedCalendar().date(selectedDate);
                MySchoolDay.calendarModule.updateHeader(selectedDate);
                MySchoolDay.calendarModule.selectedPageFragment.refresh();

                MySchoolDay.app.closeOverlay();
            }
        });


        gotoDatePicker = (DatePicker)rootView.findViewById(R.id.gotoDatePicker);
        // Calendar.MONTH and DatePicker months are both zero-based, so the values pass through
        // unchanged.
        gotoDatePicker.init(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Any change in the picker enables Go and gives it the dark-background style.
                goButton.setEnabled(true);
                goButton.setTextColor(Color.parseColor("#eeeeee"));
                goButton.setBackground(MySchoolDay.app.getResources().getDrawable(R.drawable.hgbutton_generic_darkbg));
                // Starts from now and replaces only year, month and day. For example, picking day
                // 5 of month index 2 keeps the current time of day.
                selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, monthOfYear);
                selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        });

        final Button addevtButton = (Button)rootView.findViewById(R.id.calendarOptionsAddEvent);
        addevtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adds an event through the day view, with null as its argument, and refreshes the
                // page. Unlike Go and Today, it does not close the overlay.
                MySchoolDay.dayView.addLocalEvent(null);
                MySchoolDay.calendarModule.selectedPageFragment.refresh();
            }
        });
        // The background always uses the dark-mode colour, so the white button text stays
        // readable.
        rootView.setBackgroundColor(MySchoolDay.DARKMODE_BACKGROUND);
        return rootView;

    }
    @Override
    public void refresh() {
        // Only fetches the root view, so the spinner and picker keep their state.
        getView();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


}
