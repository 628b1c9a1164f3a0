/*
 * Robolectric tests for jobs started from outside the main screen flow. They cover OneSignal push
 * delivery and opens, the notification services, background refresh, upgrading an older
 * channel-event database, importing files left in Downloads, and the SchoolSelector, TabbedConfig
 * and Settings screens. Tests launch through AppRun.launch or launchImport. Callbacks that a
 * device would deliver are then called by hand: onNewIntent, onRequestPermissionsResult, and
 * results or new intents through the activity controller. Push dialogs are checked through
 * pushHtml, which reads the HTML last loaded into the dialog's WebView, and import input is placed
 * by write under names that start with myschoolday_xfer_.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

/** Jobs that the host, another app or a caller starts: push, background refresh, import, and the screens not reached from the start. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /**
     * The Robolectric application, used for system services, permissions and the default
     * preferences.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void pushOpenedShowsTheMessageInTheAppAndClearsNotifications() throws Exception {
        MySchoolDay app = AppRun.launch();
        // Starting the service with title and body extras must post exactly one notification,
        // which opening the push later clears.
        Robolectric.buildService(AgendaNotifications.class, new Intent().putExtra("title", "Athletics").putExtra("body", "Game moved")).create().startCommand(0, 1);
        NotificationManager tray = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(tray).size());

        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.action = new OSNotificationAction();
        opened.action.type = OSNotificationAction.ActionType.Opened;
        // A body starting with a bracketed word such as [athletics] is shown with a channel icon
        // and that word as the channel line.
        opened.notification = push("[athletics]Game moved to Gym B", "Athletics");
        OneSignal.deliverOpened(opened);
        // Opening the push makes the app start MySchoolDay.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MySchoolDay.class.getName(), started.getComponent().getClassName());
        // REORDER_TO_FRONT hands the intent to the running activity.
        app.onNewIntent(started);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String html = pushHtml(dialog);
        assertTrue(html.contains("<img src='channel.svg' style='width: 1.1em;' />&nbsp;athletics</div>"));
        assertTrue(html.contains("Game moved to Gym B"));
        // The neutral button clears the tray and resets pushDialogShowing.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(tray).size());
        assertFalse(MySchoolDay.pushDialogShowing);
    }

    @Test
    public void pushReceivedInFocusShowsAtOnceAndTheExtenderDisplaysIt() throws Exception {
        AppRun.launch();
        OSNotification received = push("School closed today", "Snow day");
        // With the app in focus, a received push shows its dialog at once rather than waiting for
        // an open.
        received.isAppInFocus = true;
        OneSignal.deliverReceived(received);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String html = pushHtml(dialog);
        assertTrue(html.contains(">Snow day</div>") && html.contains("School closed today"));
        // This body has no bracketed prefix, so no channel icon is drawn and the title is shown
        // instead.
        assertFalse(html.contains("channel.svg"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MySchoolDay.pushDialogShowing);

        // Closed with Back, the next push still shows.
        OneSignal.deliverReceived(received);
        // Cancelling must reset the dialog state as the buttons do, or the next push would not
        // show.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        OSNotification next = push("Buses run late", "Snow day");
        next.isAppInFocus = true;
        OneSignal.deliverReceived(next);
        assertTrue(pushHtml((AlertDialog) ShadowAlertDialog.getLatestDialog()).contains("Buses run late"));

        // The service builds its notification's title and text from the intent extras.
        Robolectric.buildService(AgendaNotifications.class, new Intent().putExtra("title", "Snow day").putExtra("body", "School closed today")).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Snow day", shadowOf(shown).getContentTitle().toString());
        assertEquals("School closed today", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void theWakefulPushServiceCanBeStartedAndHandlesAPush() throws Exception {
        // Passes if creating the service and handling an intent with only a title throws nothing.
        Robolectric.buildService(GCMService.class).create().get().onHandleIntent(new Intent().putExtra("title", "Snow day"));
    }

    @Test
    public void backgroundRefreshFillsPrefsAndStoresAndTheCalendarShowsThem() throws Exception {
        MySchoolDay app = AppRun.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PCoreSchoolProfile school = app.currentSchoolProfile;
        // These values come from the first refresh during launch, before any timer runs.
        assertEquals("mowatschool", prefs.getString("mowat_ProfileTwitter", ""));
        assertTrue(school.about.contains("Winter break"));
        assertTrue(school.availableChannels().containsAll(Arrays.asList("athletics", "band")));
        assertTrue(Arrays.asList(app.courseInfoMgr.AllCourseNames()).contains("Chemistry 11"));

        // A channel subscribed later gets its events on the refresh timer's sixth hour.
        school.subscribeToChannel("band");
        // Advancing the main looper six hours fires the refresh timer, which must fetch the band
        // channel's events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        AppRun.settle();
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        String day = StartApp.texts(MySchoolDay.dayView.getView());
        assertTrue(day, day.contains("Band sectionals") && day.contains("Day A"));
    }

    @Test
    public void channelEventStoreFromAnEarlierVersionIsUpgradedAndFilled() throws Exception {
        // Subscribes to the band channel before launch, so its events should appear after the
        // upgrade.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Channels", "[Mowat.band]").commit();
        // Version 2 had no attachment and link columns; version 3 has the table as it is now.
        for (int version = 2; version <= 3; version++) {
            // Deleting first means each version starts from a fresh database file, not from the
            // previous loop's upgraded one.
            context.deleteDatabase("agenda_events");
            SQLiteDatabase old = context.openOrCreateDatabase("agenda_events", 0, null);
            old.execSQL("CREATE TABLE channelevents (id integer primary key, channel VARCHAR(255) not null, date VARCHAR(255) not null, "
                    + "time integer, block VARCHAR(255) not null, title text not null" + (version == 3 ? ", attachment VARCHAR(255), link VARCHAR(255)" : "") + ")");
            // setVersion sets the SQLite user_version, which the app's open helper compares with
            // its own version to decide on an upgrade.
            old.setVersion(version);
            old.close();

            AppRun.launch();
            MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
            String day = StartApp.texts(MySchoolDay.dayView.getView());
            assertTrue("from version " + version + ": " + day, day.contains("Band sectionals"));
        }
    }

    @Test
    public void importFromTheEarlierAppAsksForStorageThenImportsAll() throws Exception {
        write("todo", "[{\"title\":\"Lab report\",\"course\":\"CLASS3\",\"checked\":false}]");
        write("notes", "{\"CLASS1-NOTES\":\"Read chapter 4\"}");
        write("channels", "[\"band\"]");
        // The "1" map becomes CLASS1_STUDENT1 and CLASS1_STUDENT1color in preferences, while "0"
        // gives plain CLASS1, so the day later shows Biology 11.
        write("classes", "{\"Student1\":\"Ana\",\"Student2\":\"Ben\",\"Student3\":\"\",\"Student4\":\"\","
                + "\"0\":{\"CLASS1\":\"Biology 11\"},\"1\":{\"CLASS1\":\"Art 9\",\"CLASS1color\":\"5\"},\"2\":{},\"3\":{},\"4\":{}}");
        MySchoolDay app = launchImport();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(69696, asked.requestCode);
        shadowOf(context).grantPermissions(asked.requestedPermissions);
        // The grant is delivered by hand, and the import then runs and lists all four parts it
        // read.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Transferred: \n\n- To Do items\n- Notes\n- Channels\n- Class names\n", shadowOf(done).getMessage().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("Lab report", new TodoProvider(app, "").findIncomplete("CLASS3").get(0).title);
        assertEquals("Read chapter 4", prefs.getString("CLASS1-NOTES", ""));
        assertEquals("Ben", prefs.getString("Student2", ""));
        assertEquals("Art 9", prefs.getString("CLASS1_STUDENT1", ""));
        assertEquals("5", prefs.getString("CLASS1_STUDENT1color", ""));
        assertEquals(Arrays.asList("band"), app.currentSchoolProfile.subscribedChannels());
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[Biology 11"));
    }

    @Test
    public void importWithStorageAllowedGoesAtOnceAndListsOnlyWhatItCouldRead() throws Exception {
        write("notes", "not json");
        write("channels", "[\"robotics\"]");
        write("classes", "{\"Student1\":\"Ana\",\"Student2\":\"\",\"Student3\":\"\",\"Student4\":\"\",\"0\":{\"CLASS1\":\"Biology 11\"}}");
        // With storage already granted, no permission request is made and the import runs at once.
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MySchoolDay app = launchImport();

        assertNull(shadowOf(app).getLastRequestedPermission());
        assertEquals("Transferred: \n\n- Channels\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Arrays.asList("robotics"), app.currentSchoolProfile.subscribedChannels());

        // Handed to an app that runs already, the import runs when it resumes.
        write("channels", "[\"band\"]");
        ActivityController<MySchoolDay> running = Robolectric.buildActivity(MySchoolDay.class).setup();
        AppRun.settle();
        // The import extra arrives through onNewIntent while paused and must run on resume, adding
        // band to the subscriptions.
        running.pause().newIntent(new Intent().putExtra("myschoolday:", "import")).resume();
        AppRun.settle();
        assertTrue(running.get().currentSchoolProfile.subscribedChannels().contains("band"));
    }

    @Test
    public void schoolSelectorGoesOnToTheAppWithItsExtras() throws Exception {
        // Created with a message extra, the selector at once starts MySchoolDay and finishes,
        // starting exactly one activity.
        SchoolSelector selector = Robolectric.buildActivity(SchoolSelector.class, new Intent(context, SchoolSelector.class).putExtra("message", "Welcome back")).create().get();
        Intent next = shadowOf(selector).getNextStartedActivity();
        assertEquals(MySchoolDay.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(selector).getNextStartedActivity());
        assertTrue(selector.isFinishing());

        AppRun.startServer();
        // Built from the forwarded intent, the app opens the Mowat profile and shows the message
        // in a push dialog.
        MySchoolDay app = Robolectric.buildActivity(MySchoolDay.class, next).setup().get();
        AppRun.settle();
        assertEquals("Mowat", app.currentSchoolProfile.schoolKey);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(pushHtml(dialog).contains("Welcome back"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabbedConfigShowsItsFourTabsAndHomeClosesIt() throws Exception {
        MySchoolDay app = AppRun.launch();
        // APPNAME becomes the action bar title; APPCOLOR passes the current school's colour.
        Intent intent = new Intent(app, TabbedConfig.class).putExtra("APPCOLOR", app.currentSchoolProfile.appColor).putExtra("APPNAME", "Settings");
        TabbedConfig config = Robolectric.buildActivity(TabbedConfig.class, intent).setup().get();
        ActionBar bar = config.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("Settings", bar.getTitle().toString());
        assertEquals(Arrays.asList("Classes", "Mornings", "Lunch", "Afternoons"),
                Arrays.asList(bar.getTabAt(0).getText().toString(), bar.getTabAt(1).getText().toString(), bar.getTabAt(2).getText().toString(), bar.getTabAt(3).getText().toString()));
        assertTrue(config.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentConfigClasses);
        assertTrue(StartApp.texts(config.findViewById(R.id.fragment_container)).contains("[Semester 1] [English 11]"));
        // Selecting the third tab swaps the container's fragment for the lunch page, whose rows
        // start with the weekdays.
        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(config.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentConfigLunch);
        assertTrue(StartApp.texts(config.findViewById(R.id.fragment_container)).startsWith("[Monday] [Tuesday]"));

        // The home button finishes the screen.
        shadowOf(config).clickMenuItem(android.R.id.home);
        assertTrue(config.isFinishing());
    }

    @Test
    public void settingsShowValuesAsSummariesAndTheCalendarReadsAChange() throws Exception {
        MySchoolDay app = AppRun.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Written before Settings is built, so summaries show the stored values; colour "3" is
        // shown by its name Sky Blue.
        prefs.edit().putString("CLASS2", "Physics 11").putString("CLASS2color", "3").commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Physics 11", settings.findPreference("CLASS2").getSummary().toString());
        assertEquals("Sky Blue", settings.findPreference("CLASS2color").getSummary().toString());

        EditTextPreference class1 = (EditTextPreference) settings.findPreference("CLASS1");
        // Finds the list row that holds the CLASS1 preference; clicking it opens the preference's
        // edit dialog.
        int row = 0;
        while (settings.getListView().getAdapter().getItem(row) != class1) row++;
        settings.getListView().performItemClick(null, row, row);
        class1.getEditText().setText("Drama 11");
        ((AlertDialog) class1.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drama 11", class1.getSummary().toString());

        // Clicking the tab at index 1 returns to the day module, which must then read the new
        // CLASS1 name.
        app.moduleTabBar.findViewById(app.moduleTabBar.getMenu().getItem(1).getItemId()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[Drama 11"));
    }

    /**
     * Takes body first and title second, so callers pass the message before the heading.
     */
    private static OSNotification push(String body, String title) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.body = body;
        notification.payload.title = title;
        return notification;
    }

    private static String pushHtml(AlertDialog dialog) {
        return shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
    }

    private MySchoolDay launchImport() throws Exception {
        AppRun.startServer();
        // The launcher intent carries the extra "myschoolday:" with value "import", which starts
        // the import at launch.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra("myschoolday:", "import");
        MySchoolDay app = Robolectric.buildActivity(MySchoolDay.class, launch).setup().get();
        AppRun.settle();
        return app;
    }

    private static void write(String part, String json) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Files are named myschoolday_xfer_ plus the part and .json, in the public Downloads
        // directory.
        Files.write(new File(downloads, "myschoolday_xfer_" + part + ".json").toPath(), json.getBytes("UTF-8"));
    }
}
