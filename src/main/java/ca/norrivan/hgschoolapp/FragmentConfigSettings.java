/*
 * Binds two spinners and seven check boxes to the shared AppSettings object. showSettings copies
 * the stored values into the controls. Any change calls save, which reads every control back,
 * writes all of them into AppSettings and calls saveSettings. The controls are filled before the
 * listeners are attached, so filling them does not start a save through the check-box listeners.
 */
package ca.norrivan.hgschoolapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * The app-settings page: one control per AppSettings field, saved as soon as it changes.
 */
public class FragmentConfigSettings extends FragmentModule {
    /**
     * Null until onCreateView; save and refresh do nothing while it is null.
     */
    View mView;

    // Spinner positions for landscapePreference: day, 5-day, 7-day, month.
    static final List<Integer> LANDSCAPE_VALUES = Arrays.asList(1, 5, 7, 99);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_config_settings, container, false);

        ((Spinner) mView.findViewById(R.id.settingsInfoPreference)).setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.dark_spinner_item, new String[] { "To-Do", "Notes", "Photos" }));
        ((Spinner) mView.findViewById(R.id.settingsLandscape)).setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.dark_spinner_item, new String[] { "Day", "5 days", "7 days", "Month" }));

        // Runs before the listeners below are set, so the initial setChecked calls fire no change
        // events.
        showSettings();

        // Both spinners share this listener, and any reported selection triggers a full save.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                save();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        ((Spinner) mView.findViewById(R.id.settingsInfoPreference)).setOnItemSelectedListener(spinnerListener);
        ((Spinner) mView.findViewById(R.id.settingsLandscape)).setOnItemSelectedListener(spinnerListener);

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                save();
            }
        };
        // All seven boxes share one listener, so a single change saves the whole page, not just
        // that box.
        for (int id : new int[] { R.id.settingsNotesTag, R.id.settingsTodosTag, R.id.settingsPhotosTag, R.id.settingsDarkAlways,
                R.id.settingsDarkAuto, R.id.settingsNoTranslations, R.id.settingsPhoneCalendar }) {
            ((CheckBox) mView.findViewById(id)).setOnCheckedChangeListener(checkListener);
        }

        return mView;
    }

    void showSettings() {
        // Positions come from the stored values: a landscapePreference of 7 is found at index 2
        // and selects "7 days", and infoPreference selects the item at its ordinal.
        AppSettings settings = AppSettings.sharedSettings();
        ((Spinner) mView.findViewById(R.id.settingsInfoPreference)).setSelection(settings.infoPreference.ordinal());
        ((Spinner) mView.findViewById(R.id.settingsLandscape)).setSelection(LANDSCAPE_VALUES.indexOf(settings.landscapePreference));
        ((CheckBox) mView.findViewById(R.id.settingsNotesTag)).setChecked(settings.showNotesTag);
        ((CheckBox) mView.findViewById(R.id.settingsTodosTag)).setChecked(settings.showTodosTag);
        ((CheckBox) mView.findViewById(R.id.settingsPhotosTag)).setChecked(settings.showPhotosTag);
        ((CheckBox) mView.findViewById(R.id.settingsDarkAlways)).setChecked(settings.darkModeAlways);
        ((CheckBox) mView.findViewById(R.id.settingsDarkAuto)).setChecked(settings.darkModeAuto);
        ((CheckBox) mView.findViewById(R.id.settingsNoTranslations)).setChecked(settings.dontUseTranslations);
        ((CheckBox) mView.findViewById(R.id.settingsPhoneCalendar)).setChecked(settings.showPhoneCalendar);
    }

    /**
     * Copies every control into AppSettings and saves them.
     */
    @Override
    public void save() {
        if (mView == null) {
            return;
        }
        AppSettings settings = AppSettings.sharedSettings();
        // The spinner position indexes InfoPreference.values(), so the items "To-Do", "Notes" and
        // "Photos" must stay in the enum's declaration order.
        settings.infoPreference = AppSettings.InfoPreference.values()[((Spinner) mView.findViewById(R.id.settingsInfoPreference)).getSelectedItemPosition()];
        // The position maps back through LANDSCAPE_VALUES: position 3 ("Month") stores 99, and
        // position 1 stores 5.
        settings.landscapePreference = LANDSCAPE_VALUES.get(((Spinner) mView.findViewById(R.id.settingsLandscape)).getSelectedItemPosition());
        settings.showNotesTag = ((CheckBox) mView.findViewById(R.id.settingsNotesTag)).isChecked();
        settings.showTodosTag = ((CheckBox) mView.findViewById(R.id.settingsTodosTag)).isChecked();
        settings.showPhotosTag = ((CheckBox) mView.findViewById(R.id.settingsPhotosTag)).isChecked();
        settings.darkModeAlways = ((CheckBox) mView.findViewById(R.id.settingsDarkAlways)).isChecked();
        settings.darkModeAuto = ((CheckBox) mView.findViewById(R.id.settingsDarkAuto)).isChecked();
        settings.dontUseTranslations = ((CheckBox) mView.findViewById(R.id.settingsNoTranslations)).isChecked();
        settings.showPhoneCalendar = ((CheckBox) mView.findViewById(R.id.settingsPhoneCalendar)).isChecked();
        settings.saveSettings();
    }

    @Override
    public void refresh() {
        // Redraws the controls from AppSettings, picking up changes made to the shared object
        // elsewhere.
        if (mView != null) {
            showSettings();
        }
    }
}
