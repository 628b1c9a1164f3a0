// Stand-in for OneSignal SDK 3.x: a service started with a push's "title" and "body" extras, which it hands to onNotificationProcessing.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public abstract class NotificationExtenderService extends Service {

    private static final String CHANNEL = "push";

    private OSNotificationReceivedResult current;

    public static class OverrideSettings {}

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        current = new OSNotificationReceivedResult();
        current.payload = new OSNotificationPayload();
        current.payload.title = intent.getStringExtra("title");
        current.payload.body = intent.getStringExtra("body");
        // The result is ignored: on false nothing shows, whereas OneSignal then displays the push
        // itself.
        onNotificationProcessing(current);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * overrideSettings is ignored here; OneSignal applies its extender to the notification.
     */
    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = (int) System.currentTimeMillis();
        manager.notify(result.androidNotificationId, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(current.payload.title)
                .setContentText(current.payload.body)
                .build());
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
