/*
 * Drives the calendar module's four quick buttons under Robolectric: their default actions (help,
 * upcoming, to-dos and search, in that slot order as the tests find them), the long-press chooser
 * that reassigns a slot's action and icon, and what each chosen action shows or starts. Each test
 * launches the app through AppRun and then reaches views through the static
 * MySchoolDay.calendarModule, so helpers such as button, popup and popupPage only work after a
 * launch, and the popup ones only while a popup is open. Pages are read back from WebView shadows
 * rather than rendered. schoolDayNow fakes the clock through the default time zone, which
 * restoreClock puts back after every test.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Native graphics mode gives bitmaps real pixels, which the icon comparisons with sameAs rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickButtonsTest {
    /**
     * The default zone as it was when the class loaded; schoolDayNow replaces it to move the
     * clock, and restoreClock resets it from this copy.
     */
    private static final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test, so a zone set by schoolDayNow does not shift the local dates that
     * later tests read through daysAhead and day.
     */
    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void helpButtonShowsTheHelpPage() throws Exception {
        AppRun.launch();
        button(0).performClick();
        assertTrue(popupPage().contains("Using the app"));
    }

    @Test
    public void upcomingListsTheNext91DaysAndGoMovesTheCalendar() throws Exception {
        AppRun.launch();
        // Day 30 lies inside the upcoming window and day 91 just past it, so the page must list
        // the first title and not the second.
        String trip = addLocalEvent(30, "Band trip");
        addLocalEvent(91, "Too far ahead");
        // A school event whose colour is in the short #rgb form.
        PCoreFlexCalendar.sharedCalendar().schooldaysdb.updateDate(new SchoolDayItem(day(daysAhead(40)), "A", "", "EVENTLIST", "{\"events\": [{\"title\": \"Spirit day\", \"color\": \"#fc0\"}]}"));
        button(1).performClick();
        AppRun.settle();

        String page = popupPage();
        assertTrue(page.contains("Band trip"));
        assertTrue(page.contains("Spirit day"));
        assertFalse(page.contains("Too far ahead"));
        assertTrue(page.contains("didtap://upcoming/" + trip));
        tapLink("didtap://upcoming/" + trip);
        assertEquals(trip, day(PCoreFlexCalendar.sharedCalendar().currentDate));
        assertTrue(popup() == null);
    }

    @Test
    public void todosListEveryTaskByClassTapTogglesAndLongSwipeDeletes() throws Exception {
        AppRun.launch();
        // A provider over the store the list reads, used both to add tasks and to check their
        // state after the taps below.
        TodoProvider tasks = new TodoProvider(RuntimeEnvironment.getApplication(), "");
        tasks.addTask("Problem set 4", "Pre-Calculus 11", false);
        tasks.addTask("Essay draft", "English 11", false);
        button(2).performClick();
        AppRun.settle();

        ListView list = MySchoolDay.calendarModule.getView().findViewById(R.id.taskListf);
        // The tasks were added Pre-Calculus first, yet Essay draft comes back in row 0, so the
        // list does not keep insertion order.
        assertEquals("Essay draft", rowText(list, 0));
        assertEquals("Problem set 4", rowText(list, 1));

        // A plain tap toggles the task, here from unchecked to checked.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(tasks.findAll("English 11").get(0).checked);
        // A right drag short of the long swipe springs back and leaves the task as it is.
        View first = list.getAdapter().getView(0, null, list);
        // Down at x 100 and up at x 200 is a drag of 100 px to the right.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 10, 0));
        assertTrue(tasks.findAll("English 11").get(0).checked);

        View row = list.getAdapter().getView(1, null, list);
        // Down at x 600 and up at x 100 is a drag of 500 px to the left, which counts as a long
        // swipe: it asks before deleting, with the task's title as the message.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 10, 0));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Problem set 4", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets anything the confirm button posted run before the store and
        // the adapter are checked; English 11's task is the one row left.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tasks.findAll("Pre-Calculus 11").isEmpty());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchFindsEventsAndNotesOverTheNextYearAndGoMovesTheCalendar() throws Exception {
        AppRun.launch();
        String fair = addLocalEvent(200, "Science fair");
        String noteDay = day(daysAhead(20));
        // A note stored straight into preferences under the day's key plus .EVENT.Z2, so the
        // search must find notes as well as local events.
        PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app).edit().putString(noteDay + ".EVENT.Z2", "Science lab goggles").commit();
        // Day 370 is beyond a year ahead and must be left out, while day 200 is within it.
        addLocalEvent(370, "Science olympiad");

        WebView results = search("science");
        // Handed over as HTML, so the colours' '#' and any '%' stay as they are.
        String page = shadowOf(results).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Science fair"));
        assertTrue(page.contains("Science lab goggles"));
        assertFalse(page.contains("Science olympiad"));
        assertTrue(page.contains("didtap://upcoming/" + fair));
        // The results page's own client handles the Go link, just as the popup's does in the
        // upcoming test.
        shadowOf(results).getWebViewClient().shouldOverrideUrlLoading(results, "didtap://upcoming/" + fair);
        assertEquals(fair, day(PCoreFlexCalendar.sharedCalendar().currentDate));
        assertTrue(popup() == null);
    }

    @Test
    public void upcomingAndSearchListDaysOfADayTypeWithThirteenBlocks() throws Exception {
        // Reads the bundled timetable asset whole: with the \A delimiter, next() returns the
        // entire stream.
        JSONObject timetable = new JSONObject(new Scanner(RuntimeEnvironment.getApplication().getAssets().open("mowat_timetable.json")).useDelimiter("\\A").next());
        JSONArray dayB = timetable.getJSONObject("timetable2019").getJSONObject("daytypes").getJSONObject("B").getJSONArray("blocks");
        // Pads day type B with made-up study blocks until it has 13; for example, the block added
        // at i = 12 runs from "15:22" to "15:23". The padded timetable is saved before launch so
        // the app reads it in place of the asset.
        for (int i = dayB.length(); i < 13; i++) {
            dayB.put(new JSONObject().put("class", "_Study " + i).put("start", "15:" + (10 + i)).put("end", "15:" + (11 + i)));
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mowat_timetableJSON", timetable.toString()).commit();
        AppRun.launch();
        String trip = addLocalEvent(30, "Band trip");

        button(1).performClick();
        AppRun.settle();
        assertTrue(popupPage().contains("Band trip"));
        // The popup is closed first so that button 3 can open the search page.
        popup().findViewById(R.id.popupCloseButton).performClick();

        String page = shadowOf(search("band")).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Band trip") && page.contains("didtap://upcoming/" + trip));
    }

    @Test
    public void newsShowsTheFeedWithItsFilterOrHandsTheDirectLinkToTheBrowser() throws Exception {
        MySchoolDay app = AppRun.launch();
        app.currentSchoolProfile.subscribeToChannel("band");
        // Chooser row 0 puts the news action on button 0.
        choose(0, 0);
        button(0).performClick();
        AppRun.settle();
        assertTrue(popupPage().contains("Report cards"));
        assertTrue(popupPage().contains("Winter Concert"));

        Spinner filter = popup().findViewById(R.id.popupSpinner);
        // With one channel subscribed the filter has three entries: position 1 shows only Report
        // cards, and position 2, the Concert Band channel, only Winter Concert.
        assertEquals(3, filter.getCount());
        select(filter, 1);
        AppRun.settle();
        assertTrue(popupPage().contains("Report cards"));
        assertFalse(popupPage().contains("Winter Concert"));
        select(filter, 2);
        AppRun.settle();
        assertEquals("Concert Band", filter.getSelectedItem());
        assertTrue(popupPage().contains("Winter Concert"));
        assertFalse(popupPage().contains("Report cards"));

        // With the school's direct news link set, the same button starts a browser view of the
        // news address instead of the popup.
        app.currentSchoolProfile.newslinkdirect = true;
        button(0).performClick();
        Intent browser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.mowat.example/news"), browser.getData());
    }

    @Test
    public void notificationsAreRefetchedAndFilteredWithoutRefetching() throws Exception {
        MySchoolDay app = AppRun.launch();
        app.currentSchoolProfile.subscribeToChannel("band");
        // Chooser row 3 puts the notifications action on button 1.
        choose(1, 3);
        button(1).performClick();
        AppRun.settle();
        assertTrue(popupPage().contains("Report cards"));
        assertTrue(popupPage().contains("Winter concert tickets"));
        // The first view leaves out the cancelled practice, which only the other filter positions
        // below bring in.
        assertFalse(popupPage().contains("Practice is cancelled"));

        Spinner filter = popup().findViewById(R.id.popupSpinner);
        // The main looper alone: a refetch would need the background thread.
        select(filter, 1);
        assertTrue(popupPage().contains("Practice is cancelled"));
        assertTrue(popupPage().contains("Report cards"));
        select(filter, 2);
        assertTrue(popupPage().contains("Report cards"));
        assertFalse(popupPage().contains("Winter concert tickets"));
        select(filter, 3);
        assertTrue(popupPage().contains("Winter concert tickets"));
        assertFalse(popupPage().contains("Report cards"));
    }

    @Test
    public void websiteIsHandedToTheBrowser() throws Exception {
        AppRun.launch();
        // Row 4 is the website action, which starts a browser view of the school's address rather
        // than a popup.
        choose(2, 4);
        button(2).performClick();
        Intent browser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.mowat.example"), browser.getData());
    }

    @Test
    public void photoNoteAsksTheCameraForTheClassInSessionOrSaysNoneOutsideClassHours() throws Exception {
        AppRun.launch();
        choose(0, 5);
        allowCamera();

        // At 9:00 on a Day A the class in session is English 11, and the photo file is named after
        // the school and that class; the intent grants the camera write access to the provider's
        // URI.
        schoolDayNow(9, 0);
        button(0).performClick();
        Intent camera = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ca.norrivan.hgschoolapp.provider", photo.getAuthority());
        assertTrue(photo.getLastPathSegment().startsWith("Mowat_English 11_PHOTONOTE_"));
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // A photo for a named class goes through the provider too, from the calendar and from the day page.
        MySchoolDay.calendarModule.addPhotoNoteForClass("French 11");
        MySchoolDay.dayView.addPhotoNoteForClass("French 11");
        for (int i = 0; i < 2; i++) {
            camera = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("ca.norrivan.hgschoolapp.provider", photo.getAuthority());
            assertTrue(photo.getLastPathSegment().startsWith("Mowat_French 11_PHOTONOTE_"));
        }

        // At 5:00 no class is in session, so no camera starts and an alert says no class was
        // found.
        schoolDayNow(5, 0);
        button(0).performClick();
        assertEquals(MySchoolDay.app.getString(R.string.str_unabletofindclass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void studentsButtonShowsTheStudentList() throws Exception {
        AppRun.launch();
        // Row 6 is the student list, which shows five rows from the stub data.
        choose(3, 6);
        button(3).performClick();
        AppRun.settle();
        assertEquals(MySchoolDay.app.getString(R.string.str_qb_student), ((TextView) popup().findViewById(R.id.popupTitle)).getText().toString());
        assertEquals(5, ((ListView) popup().findViewById(R.id.studentList)).getAdapter().getCount());
    }

    @Test
    public void weatherShowsCurrentConditionsAndBothForecasts() throws Exception {
        AppRun.launch();
        // Row 7 is the weather action; its page holds current conditions plus daily and hourly
        // sections.
        choose(3, 7);
        button(3).performClick();
        AppRun.settle();
        String page = shadowOf((WebView) popup().findViewById(R.id.popupContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Light Snow"));
        assertTrue(page.contains("<div id='daily'"));
        assertTrue(page.contains("<div id='hourly'"));
    }

    @Test
    public void longPressChoosesTheButtonsActionAndIconAndKeepsItAcrossLaunches() throws Exception {
        AppRun.launch();
        // Slot 3 starts with a different icon from slot 1, search against upcoming.
        assertFalse(icon(3).sameAs(icon(1)));
        button(3).performLongClick();
        AppRun.settle();
        assertEquals(MySchoolDay.app.getString(R.string.action_quick), ((TextView) popup().findViewById(R.id.popupTitle)).getText().toString());
        // The chooser offers ten actions; row 1 is upcoming, whose icon slot 3 then takes.
        assertEquals(10, ((ListView) popup().findViewById(R.id.actionList)).getAdapter().getCount());

        pickRow(1);
        assertTrue(popup() == null);
        assertTrue(icon(3).sameAs(icon(1)));
        button(3).performClick();
        AppRun.settle();
        assertEquals(MySchoolDay.app.getString(R.string.str_upcomingevents), ((TextView) popup().findViewById(R.id.popupTitle)).getText().toString());

        // A new launch shows the same icon, so the choice is stored and not only set on the view.
        AppRun.launch();
        assertTrue(icon(3).sameAs(icon(1)));

        // The chooser also opens while no calendar module is registered.
        ModuleCalendar calendar = MySchoolDay.calendarModule;
        MySchoolDay.calendarModule = null;
        // The saved module reference still reaches the module's view after the static field is
        // cleared.
        calendar.showFragmentOverlay(new ChooseQuickAction(), "", "", false);
        AppRun.settle();
        assertEquals(10, ((ListView) calendar.getView().findViewById(R.id.actionList)).getAdapter().getCount());
    }

    @Test
    public void choosingHelpGivesTheHelpButtonBack() throws Exception {
        AppRun.launch();
        // Row 9 is help, after which slot 3 shows slot 0's icon and opens the help page.
        choose(3, 9);
        assertTrue(icon(3).sameAs(icon(0)));
        button(3).performClick();
        assertTrue(popupPage().contains("Using the app"));
    }

    @Test
    public void photoAfterTheLastBlockGoesToTheDaysLastClass() throws Exception {
        // A PM-Monday activity makes Soccer the day's last class, so a photo at 20:00, after the
        // last block, is filed under it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PM-Monday", "Soccer").commit();
        AppRun.launch();
        choose(0, 5);
        allowCamera();
        schoolDayNow(20, 0);

        button(0).performClick();
        Intent camera = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(camera);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getLastPathSegment().startsWith("Mowat_Soccer_PHOTONOTE_"));
    }

    private static ImageView button(int index) {
        // Index 0 to 3 into the module's quick button list.
        return MySchoolDay.calendarModule.quickButtons.get(index);
    }

    private static Bitmap icon(int index) {
        // Assumes each quick button holds a BitmapDrawable; the cast fails for any other drawable.
        return ((BitmapDrawable) button(index).getDrawable()).getBitmap();
    }

    /** Long-presses a quick button and taps a row of the chooser it opens. */
    private static void choose(int index, int row) throws Exception {
        // Long press opens the chooser popup; settle lets it load before a row is picked.
        button(index).performLongClick();
        AppRun.settle();
        pickRow(row);
    }

    private static void pickRow(int row) throws Exception {
        ListView actions = popup().findViewById(R.id.actionList);
        // Clicks a row view freshly built by the adapter rather than one of the ListView's
        // children.
        actions.getAdapter().getView(row, null, actions).performClick();
        AppRun.settle();
    }

    private static View popup() {
        // Returns null once the popup has closed, which tests use to check that a Go link or a
        // pick dismissed it.
        return MySchoolDay.calendarModule.getView().findViewById(R.id.popupLayout);
    }

    /** Opens the search page from its quick button, searches for the term and returns the results view. */
    private static WebView search(String term) throws Exception {
        // Slot 3 must still hold the search action for this to reach the search page.
        button(3).performClick();
        AppRun.settle();
        View search = MySchoolDay.calendarModule.getView();
        ((EditText) search.findViewById(R.id.searchText)).setText(term);
        search.findViewById(R.id.searchButton).performClick();
        AppRun.settle();
        return search.findViewById(R.id.searchResults);
    }

    private static String popupPage() {
        // The HTML last given to loadDataWithBaseURL in the popup's content WebView; fails if no
        // popup is open.
        return shadowOf((WebView) popup().findViewById(R.id.popupContent)).getLastLoadDataWithBaseURL().data;
    }

    private static void tapLink(String url) {
        WebView page = popup().findViewById(R.id.popupContent);
        // Calls the page's WebViewClient as a real WebView would on a link tap, since the shadow
        // follows no links itself.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private static void select(Spinner spinner, int position) {
        // Idling the main looper lets callbacks queued by the selection run before the caller
        // reads the page.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position) {
        // Reads the text view of a row built anew by the adapter.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv)).getText().toString();
    }

    private static Calendar daysAhead(int days) {
        // Counted in the default zone, so after schoolDayNow it counts from the faked Monday.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return date;
    }

    private static String day(Calendar date) {
        // The yyyy-MM-dd form used by the didtap links and the note keys; it formats in the
        // default zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    /** Adds a local event on the day so many days from today, as the add-event dialog saves it; returns that day. */
    private static String addLocalEvent(int days, String title) {
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        // The calendar's shown date is saved and put back, so moving it to the target day to store
        // the event leaves the date the test sees unchanged.
        Calendar saved = calendar.currentDate;
        calendar.date(daysAhead(days));
        calendar.localEvents.add(new SchoolEvent(title, "", "", "", "10:00"));
        calendar.saveLocalEvents();
        calendar.date(saved);
        return day(daysAhead(days));
    }

    private static void allowCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the camera permission and registers a made-up capture activity so the capture
        // intent resolves.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the roots it read first for the whole process; each test has its own files directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Sets the clock (through the default time zone) to this time on the Monday of this week, and
     * makes that Monday a Day A as the school's calendar updates would.
     */
    private static void schoolDayNow(int hour, int minute) {
        // Works out the zone offset that makes local time read Monday at hour:minute. Example: now
        // is Wednesday 12:00 UTC and hour is 9, so Monday 9:00 UTC lies 2 days 3 hours earlier;
        // the offset is -183,600,000 ms, and local time becomes Monday 9:00. An offset within a
        // week fits in an int. The school day is then stored for the date Calendar.getInstance now
        // reports, which is that Monday.
        long now = System.currentTimeMillis();
        Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        monday.setTimeInMillis(now);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, hour);
        monday.set(Calendar.MINUTE, minute);
        TimeZone.setDefault(new SimpleTimeZone((int) (monday.getTimeInMillis() - now), "Monday"));
        new SchoolDayProvider(MySchoolDay.app).updateDate(new SchoolDayItem(day(Calendar.getInstance()), "A", "", "", ""));
    }
}
