/*
 * Loads one numbered student's name, school and active flag from default shared preferences, all
 * under keys built from "Student" plus the index. save writes the same keys back.
 */
package ca.norrivan.hgschoolapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StudentProfile {
    public String key;
    public String name;
    public String schoolName;
    public String schoolKey;
    public boolean active;

    public StudentProfile(int index) {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext);
        key = String.format("Student%d", index);
        // The default name is one ahead of the key, so index 0 reads key "Student0" with default
        // name "Student1".
        name = defaults.getString(key, String.format("Student%d", index + 1));
        schoolKey = defaults.getString(key + "_schoolkey", AgendaApplication.appname);
        if (MySchoolDay.app.schoolProfiles.get(schoolKey) != null) {
            schoolName = defaults.getString(
                    key + "_school",
                    MySchoolDay.app.schoolProfiles.get(schoolKey).schoolname
            );
        }
        else {
            // No school profile. Use the key.
            schoolName = defaults.getString(key + "_school", schoolKey);
        }
        if (index == 0) {
            // The first profile is always active
            active = true;
        }
        else {
            // Others default to active unless their name equals the key
            active = defaults.getBoolean(key + "_active", !name.equals(key));
        }
    }

    public void save() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext);
        defaults.edit().putBoolean(key + "_active", active).apply();
        defaults.edit().putString(key + "_schoolkey", schoolKey).apply();
        defaults.edit().putString(key + "_school", schoolName).apply();
        // The first three writes use apply and return at once, while the name is written with
        // commit, which returns only after that write completes.
        defaults.edit().putString(key, name).commit();
    }
}
