/*
 * Edits the single event stored for one class block on the day the day view shows. refresh fills
 * the spinner with DayView.blockEventChoices and the text field with the saved event. Save and
 * Delete write through saveEvent, which redraws the day view and closes the popup through parent.
 * blockKey, className and parent must be set before the page is created.
 */
package ca.norrivan.hgschoolapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Reminders page of the class popup: the event noted for this block on the day shown, kept under
 * "yyyy-MM-dd.EVENT.<blockKey>", with the choices of DayView.addBlockEvent.
 */
public class FragmentClassReminders extends FragmentModule {

    String className;
    String blockKey;
    TabbedNotes parent;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_class_reminders, container, false);

        mView.findViewById(R.id.classReminderSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Typed text wins over the spinner: spinner "Test" with text "Quiz" saves "Quiz",
                // and with empty text it saves "Test".
                String spinnerEvent = String.valueOf(((Spinner) mView.findViewById(R.id.classReminderSpinner)).getSelectedItem()).trim();
                String savedEvent = ((EditText) mView.findViewById(R.id.classReminderText)).getText().toString().trim();
                if (!savedEvent.isEmpty())
                    spinnerEvent = savedEvent;
                // An empty result or the "none" choice deletes the entry instead of storing it.
                if (spinnerEvent.isEmpty() || spinnerEvent.equals(getString(R.string.str_elist_none)))
                    saveEvent(null);
                else
                    saveEvent(spinnerEvent);
            }
        });
        mView.findViewById(R.id.classReminderDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveEvent(null);
            }
        });

        refresh();
        return mView;
    }

    private String eventKey() {
        // Recomputed on each call, so it follows the day view's current date rather than the date
        // shown when the page opened.
        return new SimpleDateFormat("yyyy-MM-dd").format(MySchoolDay.dayView.currentDate.getTime()) + ".EVENT." + blockKey;
    }

    @Override
    public void refresh() {
        if (mView == null) {
            return;
        }
        // The saved event is not selected in the spinner; it appears only in the text field filled
        // below.
        List<String> spinnerArray = MySchoolDay.dayView.blockEventChoices(MySchoolDay.dayView.currentDate, blockKey);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) mView.findViewById(R.id.classReminderSpinner)).setAdapter(adapter);

        ((EditText) mView.findViewById(R.id.classReminderText)).setText(PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).getString(eventKey(), ""));
    }

    /**
     * A null event removes the entry. The day view is redrawn and the popup closed.
     */
    private void saveEvent(String event) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext);
        // commit writes synchronously, so the change is stored before showInfoForDate runs.
        if (event == null)
            settings.edit().remove(eventKey()).commit();
        else
            settings.edit().putString(eventKey(), event).commit();
        MySchoolDay.dayView.showInfoForDate(MySchoolDay.dayView.currentDate);
        parent.closeClassPopup();
    }
}
