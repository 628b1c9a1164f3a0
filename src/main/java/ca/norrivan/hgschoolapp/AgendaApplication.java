package ca.norrivan.hgschoolapp;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

// ⭕️ A push notification has been received and the app is either in the background or foreground.
// ⭕️ A push notification has been opened by an end user.

public class AgendaApplication extends Application implements OneSignal.NotificationOpenedHandler, OneSignal.NotificationReceivedHandler
{
    /**
     * Name shown for the school this build serves; assigned in onCreate, so it stays null until
     * the application object has been created.
     */
    public static String appname;
    private static AgendaApplication mInstance;

    @Override
    public void onCreate() {

        super.onCreate();

        // Notification handlers are registered before anything else so a push that launched the
        // process is delivered to this object.
        initNotifications();

        PreferenceManager.getDefaultSharedPreferences(this);

        appname = "Mowat";

        mInstance = this;
    }

    public void initNotifications(){

        // Verbose logcat output from the SDK, while its own on-screen log dialogs are turned off.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(this)
                .setNotificationReceivedHandler(this)
                .filterOtherGCMReceivers(true)
                .init();

        // automatically display notification while the app is in focus
        OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        // Opts this device in to push delivery on every start.
        OneSignal.setSubscription(true);

    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AgendaApplication getInstance() {

        return mInstance;
    }


    /*
     * Called when a push notification has been opened by an end user
     */
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        // ActionTaken means a notification button was pressed rather than the notification body.
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        String customKey;

        if (data != null) {
            // optString with a null fallback yields null when the key is absent, so the log only
            // fires for a real value.
            customKey = data.optString("customkey", null);
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);
        }

        if (actionType == OSNotificationAction.ActionType.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

        Intent intent = new Intent(getApplicationContext(), MySchoolDay.class);
        // NEW_TASK is required to start an activity from an application context; REORDER_TO_FRONT
        // reuses a running MySchoolDay instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // passing strings to mainActivity
        intent.putExtra("message",result.notification.payload.body);

        // The title extra is left out when there is none, so the receiving activity must treat it
        // as optional.
        if(result.notification.payload.title!=null)
            intent.putExtra("title", result.notification.payload.title);

        Log.d("⭕️ notificationOpened ", result.notification.payload.body);

        startActivity(intent);
        }


    /*
     * Called when push notification is received
     * the app is either in the background or foreground.
     */
    @Override
    public void notificationReceived(OSNotification notification) {

        JSONObject data = notification.payload.additionalData;

        String customKey;

        if (data != null) {
            customKey = data.optString("customkey", null);

            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);
        }

        Log.d("⭕️ pushREceived ", notification.payload.body);

        // In focus, the message is shown inside the app through MySchoolDay.app, which must
        // already exist; this throws if the activity has not been created.
        if(notification.isAppInFocus) {
            // in app display of notification
            Log.d("⭕️ pushREce.appinfocus ", notification.payload.body);
            MySchoolDay.app.showPushMessage(notification.payload.body, notification.payload.title);
        }else {
            // use default OneSignal displays (in notification tray on the top of the screen)
            Log.d("⭕️ pushR.appnotinfocus ", notification.payload.body);
            // This intent is built but never started, so a notification arriving in the background
            // opens nothing until the user taps it.
            Intent theIntent = new Intent(getApplicationContext(), MySchoolDay.class);
            theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // passing strings to mainActivity
            theIntent.putExtra("message",notification.payload.body);

            if(notification.payload.title!=null)
                theIntent.putExtra("title", notification.payload.title);
        }
    }
}
