// Stand-in for OneSignal SDK 3.x: the Android notification a push was shown as.
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
