// Stand-in for the OneSignal push SDK 3.x: keeps tags and an install id in private prefs and hands pushes to the handlers set at init.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    public enum LOG_LEVEL { NONE, VERBOSE }

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static Context appContext;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler opened;
        private NotificationReceivedHandler received;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean filter) {
            return this;
        }

        public void init() {
            appContext = context;
            openedHandler = opened;
            receivedHandler = received;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * These three have empty bodies here, while OneSignal sets log levels, in-focus display and
     * push subscription.
     */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {}

    public static void setInFocusDisplaying(OSInFocusDisplayOption option) {}

    public static void setSubscription(boolean enable) {}

    /** Delivers a tapped push to the opened handler. */
    public static void deliverOpened(OSNotificationOpenResult result) {
        openedHandler.notificationOpened(result);
    }

    /** Delivers an arriving push to the received handler; call on the main thread. */
    public static void deliverReceived(OSNotification notification) {
        receivedHandler.notificationReceived(notification);
    }

    private static SharedPreferences tags() {
        return appContext.getSharedPreferences("onesignal_tags", Context.MODE_PRIVATE);
    }

    /**
     * Tags stay only in local prefs here; OneSignal sends them to its server.
     */
    public static void sendTag(String key, String value) {
        tags().edit().putString(key, value).apply();
    }

    public static void deleteTag(String key) {
        tags().edit().remove(key).apply();
    }

    public static void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(new JSONObject(tags().getAll()));
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        SharedPreferences prefs = appContext.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        String id = prefs.getString("userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("userId", id).apply();
        }
        // Both ids are one local UUID here, while OneSignal gives its player id and the push
        // token.
        handler.idsAvailable(id, id);
    }

    public static void clearOneSignalNotifications() {
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
