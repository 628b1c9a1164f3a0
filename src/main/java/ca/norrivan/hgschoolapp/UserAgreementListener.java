/*
 * Handles a click on the agreement dialog. It records acceptance, posts the calendar update load
 * to the UI thread, downloads the handbook when the storage permission check passes, then runs the
 * camera permission check.
 */
package ca.norrivan.hgschoolapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class UserAgreementListener implements DialogInterface.OnClickListener {

    final MySchoolDay schoolDay;

    final SharedPreferences defaults;
    UserAgreementListener(MySchoolDay schoolDay, SharedPreferences defaults) {
        this.schoolDay = schoolDay;
        this.defaults = defaults;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Stored under "useragreement" before any loading starts.
        defaults.edit().putBoolean("useragreement", true).apply();

        MySchoolDay.app.runOnUiThread(new LoadUpdatesRunnable(this));

        if(schoolDay.isStoragePermissionGranted(true)) {
            try {
                // A failing download is only printed, so the camera check below still runs.
                schoolDay.downloadHandbook();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        schoolDay.isCameraPermissionGranted(true);

    }
}
