package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.onesignal.NotificationExtenderService;

/**
 * Forwards incoming push intents to OneSignal's NotificationExtenderService while holding a wake
 * lock.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that NotificationExtenderService will handle the intent.
        startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(),
                NotificationExtenderService.class.getName()))));
        Log.d("hi","eetett");
        // Set the result code to Activity.RESULT_OK to identify success.
        setResultCode(Activity.RESULT_OK);
    }
}
