/*
 * Background worker that reads the intent's extras, logs, then releases the wake lock
 * GCMReceiver's startWakefulService took for that intent.
 */
package ca.norrivan.hgschoolapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GCMService extends IntentService {
    public GCMService() {
        super("GCMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i("hi","test");
        if (!extras.isEmpty()){

        }
        GCMReceiver.completeWakefulIntent(intent);
    }
}
