package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

/**
 * Single-list settings screen; it stacks three preference XML files under category headers and
 * shows each bound value as its summary.
 */
public class Settings extends PreferenceActivity {
    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built in onPostCreate, after the activity has been created, so the preference screen
        // exists when resources are added to it.
        setupSimplePreferencesScreen();
    }

    /**
     * Shows the simplified, single-pane settings UI if it should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }

        // The first resource creates the preference screen; the category headers and the later
        // resources are added to it in this order, which sets the order shown.
        addPreferencesFromResource(R.xml.pref_general);

        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle("Options");
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_settings);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle("Info & Links");
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_info);

        // Each key must exist in one of the loaded XML files; findPreference returns null for a
        // missing key, and binding a null preference throws.
        bindPreferenceSummaryToValue(findPreference("CLASS1"));
        bindPreferenceSummaryToValue(findPreference("CLASS2"));
        bindPreferenceSummaryToValue(findPreference("CLASS3"));
        bindPreferenceSummaryToValue(findPreference("CLASS4"));
        bindPreferenceSummaryToValue(findPreference("CLASS5"));
        bindPreferenceSummaryToValue(findPreference("CLASS6"));
        bindPreferenceSummaryToValue(findPreference("CLASS7"));
        bindPreferenceSummaryToValue(findPreference("CLASS8"));
        bindPreferenceSummaryToValue(findPreference("CLASS1color"));
        bindPreferenceSummaryToValue(findPreference("CLASS2color"));
        bindPreferenceSummaryToValue(findPreference("CLASS3color"));
        bindPreferenceSummaryToValue(findPreference("CLASS4color"));
        bindPreferenceSummaryToValue(findPreference("CLASS5color"));
        bindPreferenceSummaryToValue(findPreference("CLASS6color"));
        bindPreferenceSummaryToValue(findPreference("CLASS7color"));
        bindPreferenceSummaryToValue(findPreference("CLASS8color"));


        bindPreferenceSummaryToValue(findPreference("AM-Monday"));
        bindPreferenceSummaryToValue(findPreference("AM-Tuesday"));
        bindPreferenceSummaryToValue(findPreference("AM-Wednesday"));
        bindPreferenceSummaryToValue(findPreference("AM-Thursday"));
        bindPreferenceSummaryToValue(findPreference("AM-Friday"));
        bindPreferenceSummaryToValue(findPreference("LUNCH-Monday"));
        bindPreferenceSummaryToValue(findPreference("LUNCH-Tuesday"));
        bindPreferenceSummaryToValue(findPreference("LUNCH-Wednesday"));
        bindPreferenceSummaryToValue(findPreference("LUNCH-Thursday"));
        bindPreferenceSummaryToValue(findPreference("LUNCH-Friday"));
        bindPreferenceSummaryToValue(findPreference("PM-Monday"));
        bindPreferenceSummaryToValue(findPreference("PM-Tuesday"));
        bindPreferenceSummaryToValue(findPreference("PM-Wednesday"));
        bindPreferenceSummaryToValue(findPreference("PM-Thursday"));
        bindPreferenceSummaryToValue(findPreference("PM-Friday"));


    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value would throw here; the initial call always passes a string, defaulting
            // to "".
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // A value that is not among the list's values gives index -1, and the summary is
                // cleared rather than indexing out of bounds.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; the listener only updates the summary
            // and never rejects a change.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getString(preference.getKey(),
                        ""));
    }

    /**
     * Determines whether the simplified settings UI should be shown. Always true.
     */
    private static boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS;
    }

    /**
     * Checks whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout before comparing, so the other layout flags do
        // not affect the result.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
