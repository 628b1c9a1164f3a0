/*
 * Shows each incoming OneSignal notification with default override settings, logs the Android
 * notification id it was given, and returns false.
 */
package ca.norrivan.hgschoolapp;

import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class AgendaNotifications extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        Log.d("OneSignal", "Notification displayed with id: " + displayNotification(new OverrideSettings()).androidNotificationId);
        return false;
    }

}
