/*
 * Process-wide settings singleton that mirrors SharedPreferences into public fields.
 * loadSettings(Context) must run first to store a context, because loading, saving and both cache
 * getters do nothing, or return "", without one. isDarkModeOn combines the two dark-mode flags
 * with the current hour, and wrapHTML uses it to pick the light or dark page prefix from
 * PCoreSchoolProfile.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AppSettings {

    public enum InfoPreference {TODO, NOTES, PHOTO};

    /**
     * Built eagerly, so sharedSettings never returns null, but context stays null until a load
     * passes one.
     */
    private static final AppSettings instance = new AppSettings();
    public Context context;

    public boolean showNotesTag;
    public boolean showTodosTag;
    public boolean showPhotosTag;

    public boolean darkModeAlways;
    public boolean darkModeAuto;

    public int landscapePreference;

    public InfoPreference infoPreference;

    public boolean dontUseTranslations;

    public boolean showPhoneCalendar;

    public static AppSettings sharedSettings() { return instance; }

    public void loadSettings() {
        // Reloads with whatever context an earlier call stored.
        loadSettings(null);
    }

    public void loadSettings(Context withContext) {
        if (withContext != null) {
            context = withContext;
        }

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            int thisInfoPreference = prefs.getInt("InfoPreference", 0);
            switch (thisInfoPreference) {
                case 0:{
                    infoPreference = InfoPreference.TODO;
                }break;
                case 1:{
                    infoPreference = InfoPreference.NOTES;
                }break;
                case 2:{
                    infoPreference = InfoPreference.PHOTO;
                }break;
            }

            // Defaults to 5 when the key has never been saved.
            landscapePreference = prefs.getInt("LandscapePreference", 5);

            showNotesTag = prefs.getBoolean("ShowNotesTag", false);
            showTodosTag = prefs.getBoolean("ShowTodosTag", false);
            showPhotosTag = prefs.getBoolean("ShowPhotosTag", false);

            darkModeAlways = prefs.getBoolean("DarkModeAlways", false);
            darkModeAuto = prefs.getBoolean("DarkModeAuto", false);

            dontUseTranslations = prefs.getBoolean("dontUseTranslations", false);

            showPhoneCalendar = prefs.getBoolean("showPhoneCalendar", false);
        }
    }

    public void saveSettings() {

        if (context != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // At most one of these three writes runs. A null infoPreference writes nothing, so the
            // stored value stays as it was.
            if (infoPreference == InfoPreference.TODO) prefs.edit().putInt("InfoPreference", 0).commit();
            if (infoPreference == InfoPreference.NOTES) prefs.edit().putInt("InfoPreference", 1).commit();
            if (infoPreference == InfoPreference.PHOTO) prefs.edit().putInt("InfoPreference", 2).commit();

            // Each key goes through its own edit and synchronous commit, so every put is written
            // to storage before the next one.
            prefs.edit().putInt("LandscapePreference", landscapePreference).commit();

            prefs.edit().putBoolean("ShowNotesTag", showNotesTag).commit();
            prefs.edit().putBoolean("ShowTodosTag", showTodosTag).commit();
            prefs.edit().putBoolean("ShowPhotosTag", showPhotosTag).commit();

            prefs.edit().putBoolean("DarkModeAlways", darkModeAlways).commit();
            prefs.edit().putBoolean("DarkModeAuto", darkModeAuto).commit();

            prefs.edit().putBoolean("dontUseTranslations", dontUseTranslations).commit();
            prefs.edit().putBoolean("showPhoneCalendar", showPhoneCalendar).commit();
        }
    }

    public String newsCache() {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to the localized retrieving-news string until a cache has been stored.
            return prefs.getString("NewsCache", context.getString(R.string.str_retrievingnews));
        } else {
            return "";
        }
    }

    public String notificationsCache() {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString("NotificationsCache", context.getString(R.string.str_retrievingnotifications));
        } else {
            return "";
        }
    }

    public boolean isDarkModeOn() {
        // The always flag wins. The auto flag is only checked when it is off.
        if (darkModeAlways) return true;
        else {
            if (darkModeAuto) {
                Calendar currentTime = Calendar.getInstance();
                // Dark from hour 21 through 6: 20:45 gives hour 20 and is light, 21:05 is dark,
                // 6:59 is dark and 7:00 is light.
                if (currentTime.get(Calendar.HOUR_OF_DAY) > 20) return true;
                else return (currentTime.get(Calendar.HOUR_OF_DAY) < 7);
            } else return false;
        }
    }

    public String wrapHTML(String input) {
        // Six trailing line breaks pad the bottom of the page before body and html are closed.
        if (!isDarkModeOn()) return PCoreSchoolProfile.htmlBodyLight() + input + "<br /><br /><br /><br /><br /><br /></body></html>";
        else return PCoreSchoolProfile.htmlBody() + input + "<br /><br /><br /><br /><br /><br /></body></html>";
    }

    /**
     * Same as wrapHTML(input), but addBrs=false closes the page without the trailing line breaks.
     */
    public String wrapHTML(String input, boolean addBrs) {
        if (!isDarkModeOn()) {
            if (addBrs) return PCoreSchoolProfile.htmlBodyLight() + input + "<br /><br /><br /><br /><br /><br /></body></html>";
            else return PCoreSchoolProfile.htmlBodyLight() + input + "</body></html>";
        }

        else {
            if (addBrs) return PCoreSchoolProfile.htmlBody() + input + "<br /><br /><br /><br /><br /><br /></body></html>";
            else return PCoreSchoolProfile.htmlBody() + input + "</body></html>";
        }

    }
}
