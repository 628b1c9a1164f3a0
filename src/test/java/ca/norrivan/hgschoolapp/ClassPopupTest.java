package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.GregorianCalendar;

/** Class popup pages from a class block on Mon 2026-12-14 (Day A), and the student list. */
@RunWith(RobolectricTestRunner.class)
public class ClassPopupTest {

    @Test
    public void popupOpensOnTheSetPageSwitchesAndCloses() throws Exception {
        // With InfoPreference at 1, the popup is expected to open on the notes page; the asserts
        // below check that, not the preference itself.
        prefs().putInt("InfoPreference", 1).commit();
        MySchoolDay app = day();

        // A short tap, not a long press, so the popup opens on its default page rather than the
        // reminder page.
        TabbedNotes popup = tapBlock(app, "English 11", false);
        assertEquals("English 11", text(popup.getView(), R.id.notesTitle));
        assertTrue(popup.fragmentClassNotes.isVisible());

        // Switching pages must hide the previous page as well as show the new one, so both
        // fragments are checked.
        popup.getView().findViewById(R.id.notesSelectorPhoto).performClick();
        AppRun.settle();
        assertTrue(popup.fragmentClassPhotos.isVisible());
        assertFalse(popup.fragmentClassNotes.isVisible());

        popup.getView().findViewById(R.id.notesCloseButton).performClick();
        AppRun.settle();
        // After closing, no TabbedNotes is left in the fragment manager, and the photos page is
        // removed, not just hidden.
        assertNull(popup(app));
        assertFalse(popup.fragmentClassPhotos.isAdded());
    }

    @Test
    public void todoAddedForTheClassShowsInItsListAllTodosAndTheDayTag() throws Exception {
        prefs().putBoolean("ShowTodosTag", true).commit();
        MySchoolDay app = day();

        TabbedNotes popup = tapBlock(app, "English 11", false);
        View page = popup.fragmentClassTodos.getView();
        ((EditText) page.findViewById(R.id.classTodoEntry)).setText("Read chapter 3");
        page.findViewById(R.id.classTodoAdd).performClick();
        AppRun.settle();
        assertTrue(StartApp.texts(page.findViewById(R.id.classTodoList)).contains("[Read chapter 3]"));

        popup.getView().findViewById(R.id.notesCloseButton).performClick();
        MySchoolDay.dayView.refresh();
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[English 11 \u2611\ufe0f]"));
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[Pre-Calculus 11]"));

        MySchoolDay.calendarModule.quickButtons.get(2).performClick();
        AppRun.settle();
        assertTrue(StartApp.texts(ModuleCalendar.popupFragment.getView()).contains("[Read chapter 3]"));
    }

    @Test
    public void noteTypedAndLeftIsKeptAndTagsTheClass() throws Exception {
        // ShowNotesTag makes a class with saved notes carry a note glyph on its label.
        prefs().putBoolean("ShowNotesTag", true).commit();
        MySchoolDay app = day();

        TabbedNotes popup = tapBlock(app, "English 11", false);
        popup.getView().findViewById(R.id.notesSelectorText).performClick();
        AppRun.settle();
        ((EditText) popup.fragmentClassNotes.getView().findViewById(R.id.classNotesText)).setText("Essay due Friday");
        // Closing with no explicit save must still keep the typed text; reopening the popup below
        // checks that.
        popup.getView().findViewById(R.id.notesCloseButton).performClick();
        AppRun.settle();

        MySchoolDay.dayView.refresh();
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[English 11 \ud83d\udcdd]"));
        popup = tapBlock(app, "English 11", false);
        popup.getView().findViewById(R.id.notesSelectorText).performClick();
        AppRun.settle();
        assertEquals("Essay due Friday", text(popup.fragmentClassNotes.getView(), R.id.classNotesText));
    }

    @Test
    public void photoTakenForTheClassShowsOnItsPageAndTagsTheClass() throws Exception {
        prefs().putBoolean("ShowPhotosTag", true).commit();
        MySchoolDay app = day();
        // A fake activity is registered for ACTION_IMAGE_CAPTURE and camera permission is granted,
        // so the photo add button has a capture app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        TabbedNotes popup = tapBlock(app, "English 11", false);
        popup.getView().findViewById(R.id.notesSelectorPhoto).performClick();
        AppRun.settle();
        popup.fragmentClassPhotos.getView().findViewById(R.id.classPhotoAdd).performClick();
        // The app starts capture for a result, passing an EXTRA_OUTPUT Uri; its last path segment
        // names the file in the app's external files folder.
        Intent capture = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(app.getExternalFilesDir(null), output.getLastPathSegment());
        assertTrue(photo.getName().startsWith("Mowat_English 11_PHOTONOTE_"));

        // Writes a real 40 by 30 JPEG where the camera would have saved it, so the photo page has
        // an image to list.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK is handed back by hand, and exactly one row is expected in the photo list.
        shadowOf(app).receiveResult(capture, Activity.RESULT_OK, null);
        AppRun.settle();
        assertEquals(1, ((ViewGroup) popup.fragmentClassPhotos.getView().findViewById(R.id.classPhotoList)).getChildCount());

        popup.getView().findViewById(R.id.notesCloseButton).performClick();
        MySchoolDay.dayView.refresh();
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[English 11 \ud83d\udcf7]"));
    }

    @Test
    public void infoPageShowsTheLinkedCourseAndOpensItsLinks() throws Exception {
        // Links English 11 to the course key Mowat101, whose teacher, room and mail link must then
        // appear in the info page HTML.
        prefs().putString("English 11-COURSE", "Mowat101").commit();
        MySchoolDay app = day();

        TabbedNotes popup = tapBlock(app, "English 11", false);
        popup.getView().findViewById(R.id.notesSelectorInfo).performClick();
        AppRun.settle();
        WebView web = (WebView) popup.fragmentClassInfo.getView().findViewById(R.id.classInfoWeb);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Ms. Patel") && html.contains("Room 204") && html.contains("mailto:patel@mowat.example"));

        // Calls the page's WebViewClient directly with a mailto link, as a tap would, and expects
        // an ACTION_VIEW intent carrying the same Uri.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:patel@mowat.example");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:patel@mowat.example", mail.getDataString());
    }

    @Test
    public void longPressOpensRemindersAndThePickedReminderShowsOnTheBlock() throws Exception {
        MySchoolDay app = day();

        // A long press opens the popup on the reminder page rather than the notes page.
        TabbedNotes popup = tapBlock(app, "English 11", true);
        assertTrue(popup.fragmentClassReminder.isVisible());
        View page = popup.fragmentClassReminder.getView();
        Spinner choices = (Spinner) page.findViewById(R.id.classReminderSpinner);
        // The reminder is picked by its text, not by position, so reordering the spinner does not
        // break the test.
        choices.setSelection(indexOf(choices, app.getString(R.string.str_elist_test)));
        page.findViewById(R.id.classReminderSave).performClick();
        AppRun.settle();

        // Saving closes the popup, and the block label gains a bullet followed by the reminder
        // text.
        assertNull(popup(app));
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[English 11 \u2022 " + app.getString(R.string.str_elist_test) + "]"));

        // The reopened popup shows the saved reminder; deleting it returns the label to just the
        // class name.
        page = tapBlock(app, "English 11", true).fragmentClassReminder.getView();
        assertEquals(app.getString(R.string.str_elist_test), text(page, R.id.classReminderText));
        page.findViewById(R.id.classReminderDelete).performClick();
        AppRun.settle();
        assertTrue(StartApp.texts(MySchoolDay.dayView.getView()).contains("[English 11]"));
    }

    @Test
    public void studentsAreListedMadeCurrentAndRenamed() throws Exception {
        // students() clicks the first quick button, so QuickButton1 is set before launch;
        // CLASS1_STUDENT1 gives the student at index 1 the first class Drama 10.
        prefs().putInt("QuickButton1", 7).putString("CLASS1_STUDENT1", "Drama 10").commit();
        MySchoolDay app = day();

        ListView list = students();
        // Five students are listed, each showing the current school's name.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("[Student1] [Mowat Community School] ", StartApp.texts(list.getChildAt(0)));
        // The fifth row is built straight from the adapter rather than read as a laid-out child of
        // the list.
        assertEquals("[Student5] [Mowat Community School] ", StartApp.texts(list.getAdapter().getView(4, null, list)));

        // The rename dialog's content view is the EditText itself, and its positive button applies
        // the new name to that row.
        list.getChildAt(1).findViewById(R.id.list_student_edit_btn).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Maya");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("[Maya] [Mowat Community School] ", StartApp.texts(list.getChildAt(1)));

        // Clicking the row makes student index 1 current, so the header shows Maya and the day
        // blocks switch to that student's classes.
        list.getChildAt(1).performClick();
        AppRun.settle();
        assertEquals(1, app.currentStudent);
        assertEquals("Maya", text(MySchoolDay.calendarModule.getView(), R.id.header_studentname));
        String day = StartApp.texts(MySchoolDay.dayView.getView().findViewById(R.id.dayblocksLayout));
        assertTrue(day, day.contains("[Drama 10]") && !day.contains("English 11"));
    }

    @Test
    public void studentAtAnotherSchoolSwitchesTheAppToThatSchoolAndBack() throws Exception {
        prefs().putInt("QuickButton1", 7).commit();
        MySchoolDay app = day();
        // Before the switch, the tab at index 2 holds the Mowat website module.
        tab(app, 2);
        assertTrue(app.getFragmentManager().findFragmentByTag("HG.website").isVisible());
        tab(app, 1);
        students();

        // The selector is started for the student at index 2 and then built from the intent the
        // app started, as the system would.
        Intent pick = new Intent(app, StudentSchoolSelector.class).putExtra("studentindex", 2);
        app.startActivityForResult(pick, 12332142);
        StudentSchoolSelector selector = Robolectric.buildActivity(StudentSchoolSelector.class, shadowOf(app).getNextStartedActivity()).setup().get();
        selector.findViewById(R.id.start_selection).performClick();
        // Each choose idles the main looper before the next spinner is searched, so province,
        // district and school are picked in that order.
        choose(selector, R.id.province_spinner, "British Columbia");
        choose(selector, R.id.district_spinner, "Surrey");
        choose(selector, R.id.school_spinner, "Riverside Secondary School");
        selector.findViewById(R.id.confirm_school).performClick();
        assertTrue(selector.isFinishing());
        // The selector's result is handed back to the app by hand.
        shadowOf(app).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        AppRun.settle();

        ListView list = (ListView) ModuleCalendar.popupFragment.getView().findViewById(R.id.studentList);
        assertEquals("[Student3] [Riverside Secondary School] ", StartApp.texts(list.getChildAt(2)));
        // Picking that student switches the whole app to the other school's profile, status bar
        // colour and module tabs.
        list.getChildAt(2).performClick();
        AppRun.settle();
        assertEquals("Riverside", app.currentSchoolProfile.schoolKey);
        // Its bundled info has no quick links, and the fields after them still count.
        assertEquals("Term", app.currentSchoolProfile.semesterName);
        assertEquals(0xff2e7d32, app.getWindow().getStatusBarColor());
        assertEquals("HG.news", app.moduleNames.get(2));
        assertEquals("HG.weather", app.moduleNames.get(3));
        tab(app, 2);
        assertTrue(app.moduleFragments.get(2) instanceof ModuleNews && app.moduleFragments.get(2).isVisible());
        tab(app, 3);
        assertTrue(app.moduleFragments.get(3) instanceof ModuleWeather && app.moduleFragments.get(3).isVisible());

        tab(app, 1);
        // Picking the first student again restores the Mowat profile and its website tab.
        students().getChildAt(0).performClick();
        AppRun.settle();
        assertEquals("Mowat", app.currentSchoolProfile.schoolKey);
        tab(app, 2);
        assertTrue(app.moduleFragments.get(2) instanceof ModuleWebsite && app.moduleFragments.get(2).isVisible());
    }

    /**
     * Returns an editor on the default preferences; callers must commit before day() so the values
     * are in place at launch.
     */
    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * Launches through AppRun, closes the start overlay and shows the day named in the class
     * comment; GregorianCalendar months count from zero, so 11 is the twelfth month.
     */
    private static MySchoolDay day() throws Exception {
        MySchoolDay app = AppRun.launch();
        app.closeOverlay(null);
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        AppRun.settle();
        return app;
    }

    /** Touches the block labelled className on the day page, as a finger would. */
    private static TabbedNotes tapBlock(MySchoolDay app, String className, boolean longPress) throws Exception {
        View day = MySchoolDay.dayView.getView();
        View block = null;
        // The loop has no bound of its own and stops at the first label that starts with
        // className, so "English 1" would also match an "English 11" block.
        for (int i = 0; block == null; i++) {
            if (((TextView) MySchoolDay.dayView.zoneLabels.get(i)).getText().toString().startsWith(className)) {
                block = (View) MySchoolDay.dayView.zoneBlocks.get(i);
            }
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        block.getLocationOnScreen(at);
        day.getLocationOnScreen(origin);
        // The block's centre is taken relative to the day view: for a block at screen x 100 and
        // width 200 inside a day view at x 20, x is 100 + 100 - 20 = 180.
        float x = at[0] + block.getWidth() / 2f - origin[0];
        float y = at[1] + block.getHeight() / 2f - origin[1];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding for a second between down and up exceeds the platform's long-press timeout,
            // so the up arrives after a long press has been detected.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The up event keeps the down event's time t as its downTime, so both form one gesture.
        day.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppRun.settle();
        return popup(app);
    }

    /**
     * Returns the first TabbedNotes in the fragment manager, or null once the popup has been
     * closed.
     */
    private static TabbedNotes popup(MySchoolDay app) {
        for (Fragment f : app.getFragmentManager().getFragments()) {
            if (f instanceof TabbedNotes) {
                return (TabbedNotes) f;
            }
        }
        return null;
    }

    /**
     * Opens the student list through the first calendar quick button and returns the ListView from
     * the calendar popup.
     */
    private static ListView students() throws Exception {
        MySchoolDay.calendarModule.quickButtons.get(0).performClick();
        AppRun.settle();
        return (ListView) ModuleCalendar.popupFragment.getView().findViewById(R.id.studentList);
    }

    /**
     * Selects a module tab by its menu position, as tapping it would.
     */
    private static void tab(MySchoolDay app, int index) throws Exception {
        app.moduleTabBar.setSelectedItemId(app.moduleTabBar.getMenu().getItem(index).getItemId());
        AppRun.settle();
    }

    private static void choose(Activity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        spinner.setSelection(indexOf(spinner, item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Items are compared with equals, so the spinner must hold the exact string; a missing item
     * fails the test with its name.
     */
    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /**
     * The view found under id must be a TextView, or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
