// Stand-in for OneSignal SDK 3.x: a push the user opened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
