// Stand-in for OneSignal SDK 3.x: a received push.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
