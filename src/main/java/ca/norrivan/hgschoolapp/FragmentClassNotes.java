package ca.norrivan.hgschoolapp;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Notes page of the class popup: one free text per class, kept under "<className>-NOTES".
 */
public class FragmentClassNotes extends FragmentModule {

    String className;
    private EditText notesText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_class_notes, container, false);
        notesText = (EditText) rootView.findViewById(R.id.classNotesText);
        refresh();
        return rootView;
    }

    @Override
    public void refresh() {
        // Before onCreateView there is no field to fill; onCreateView calls refresh() itself.
        if (notesText != null) {
            // A class without a stored note shows an empty field.
            notesText.setText(PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).getString(className + "-NOTES", ""));
        }
    }

    @Override
    public void save() {
        if (notesText != null) {
            // apply() writes in the background, so saving on every pause does not block the UI.
            PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).edit().putString(className + "-NOTES", notesText.getText().toString()).apply();
        }
    }

    /**
     * Closing the popup removes the page without a save() call, so the note is saved here too.
     */
    @Override
    public void onPause() {
        super.onPause();
        save();
    }
}
