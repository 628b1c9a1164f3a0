/*
 * Exercises the bottom-bar modules named by a school's modules.json: which icon each gets, what
 * its page shows before and after fetches, and how the links, web, absence, news, notifications,
 * upcoming, weather and feed tabs answer taps, filters and reloads. launchWith lays a zip holding
 * a replacement modules file over the app's assets before launching. tab taps a bar item by index
 * and returns the view of the module shown there, and page and web read back what its WebView was
 * given. As the tests find them, slot 0 is the sidebar, 1 the calendar, 2 and 3 the school's tabs
 * and 4 settings. holdBackgroundTasks and run let a test look at a tab while its fetch is still
 * waiting.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SchoolTabsTest {

    /** Starts the app with the school's modules.json as given: an asset package laid over the app's, read by loadModules as it is. */
    private static MySchoolDay launchWith(String modules) throws Exception {
        // The entry path assets/mowat_modules.json makes the zip supply that asset name; the temp
        // file is deleted when the JVM exits.
        File pack = File.createTempFile("modules", ".zip");
        pack.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("assets/mowat_modules.json"));
            zip.write(modules.getBytes("UTF-8"));
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(pack.getPath());
        return AppRun.launch();
    }

    /** Taps the bottom-bar tab and returns the view of the module it shows. */
    private static View tab(MySchoolDay app, int index) throws Exception {
        // Bar items are found by a view id equal to their index, and the module by the name at the
        // same index in moduleNames.
        app.moduleTabBar.findViewById(index).performClick();
        AppRun.settle();
        return app.getFragmentManager().findFragmentByTag(app.moduleNames.get(index)).getView();
    }

    private static WebView web(View tab) {
        return tab.findViewById(R.id.webView);
    }

    private static String page(View tab) {
        return shadowOf(web(tab)).getLastLoadDataWithBaseURL().data;
    }

    private static int icon(MySchoolDay app, int index) {
        // The resource id the tab icon was made from, so tests can compare it with the selector
        // drawables.
        return shadowOf(app.moduleTabBar.getMenu().getItem(index).getIcon()).getCreatedFromResId();
    }

    /** Holds the app's background tasks until run() so that what a tab shows before its fetch ends can be seen. */
    private static List<Runnable> holdBackgroundTasks() {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask the app executes from here on is added to the list instead of run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Runs the held tasks in the order they were queued, then settles so their results reach the
     * views.
     */
    private static void run(List<Runnable> held) throws Exception {
        AppRun.startServer();
        for (Runnable task : held) {
            task.run();
        }
        AppRun.settle();
    }

    @Test
    public void linksTabListsTheMoreLinksAndATapOpensOne() throws Exception {
        MySchoolDay app = launchWith("[{\"name\":\"HG.links\"}]");
        assertEquals(R.drawable.moduleiconlinks_selector, icon(app, 2));
        ListView list = tab(app, 2).findViewById(R.id.links_list);

        // The stub data has two more links; a tap on the first, Athletics, opens its address in a
        // browser.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Athletics", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.mowat.example/athletics", opened.getDataString());

        // With one school tab the second slot stays hidden and the settings tab keeps its place.
        assertFalse(app.moduleTabBar.getMenu().getItem(3).isVisible());
        tab(app, 4);
        assertTrue(app.getFragmentManager().findFragmentByTag("HG.config").isVisible());
    }

    @Test
    public void websiteTabShowsTheNoticeUntilAgreedThenThePageWithBackAndReload() throws Exception {
        MySchoolDay app = AppRun.launch();
        View tab = tab(app, 2);
        WebView web = web(tab);
        // Before agreement the tab shows a notice that names the site.
        assertTrue(page(tab).contains("Mowat Website"));
        // The notice goes in as is: as a data URL it would end at the '#' of the title's colour.
        assertTrue(page(tab).contains(app.getString(R.string.str_externaltabnotice2)));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.agreebuttonweb).getVisibility());
        // Reloading before agreement loads no URL.
        tab.findViewById(R.id.button_reload).performClick();
        assertNull(shadowOf(web).getLastLoadedUrl());

        tab.findViewById(R.id.agreebuttonweb).performClick();
        // Agreeing loads the site's home address and hides the agree button.
        assertEquals("https://www.mowat.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.agreebuttonweb).getVisibility());
        // The shadow WebView keeps no history of its own: it is told what a real one would hold.
        shadowOf(web).pushEntryToHistory("https://www.mowat.example/");
        // The client loads link targets itself, so the tapped address becomes the last loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.mowat.example/events");
        shadowOf(web).pushEntryToHistory("https://www.mowat.example/events");
        assertEquals("https://www.mowat.example/events", shadowOf(web).getLastLoadedUrl());
        // Back returns to the previous history entry, the home address.
        tab.findViewById(R.id.button_back).performClick();
        assertEquals("https://www.mowat.example/", web.getUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.mowat.example/events");
        // Reload goes to the home address, not to the page last visited.
        tab.findViewById(R.id.button_reload).performClick();
        assertEquals("https://www.mowat.example/", shadowOf(web).getLastLoadedUrl());

        // The agreement outlives a relaunch: the new tab loads the site at once and shows no
        // notice.
        MySchoolDay again = AppRun.launch();
        View tabAgain = tab(again, 2);
        assertEquals("https://www.mowat.example/", shadowOf(web(tabAgain)).getLastLoadedUrl());
        assertNull(shadowOf(web(tabAgain)).getLastLoadDataWithBaseURL());
        assertEquals(View.INVISIBLE, tabAgain.findViewById(R.id.agreebuttonweb).getVisibility());

        // A page that finishes loading after its tab has gone is let be.
        again.getFragmentManager().beginTransaction().remove(again.getFragmentManager().findFragmentByTag("HG.website")).commitNow();
        shadowOf(web(tabAgain)).getWebViewClient().onPageFinished(web(tabAgain), "https://www.mowat.example/");
    }

    @Test
    public void otherWebsiteKindsOpenTheirOwnPageUnderTheirIcon() throws Exception {
        // The first tab borrows the weather icon through hgicon; the second brings its own icon as
        // icondata along with a short icon title.
        MySchoolDay app = launchWith("[{\"name\":\"HG.website-ci\",\"url\":\"https://portal.mowat.example/\",\"urltitle\":\"Portal\",\"hgicon\":\"HG.weather\"},"
                + "{\"name\":\"HG.website-ci\",\"url\":\"https://lunch.mowat.example/\",\"urltitle\":\"Lunch\",\"icontitle\":\"LU\","
                + "\"icondata\":\"iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==\"}]");
        assertEquals(R.drawable.moduleiconweather_selector, icon(app, 2));
        // Slot 3's icon is a bitmap built from that data, three pixels wide, not a resource.
        assertEquals(3, ((BitmapDrawable) app.moduleTabBar.getMenu().getItem(3).getIcon()).getBitmap().getWidth());
        View portal = tab(app, 2);
        portal.findViewById(R.id.agreebuttonweb).performClick();
        assertEquals("https://portal.mowat.example/", shadowOf(web(portal)).getLastLoadedUrl());
        // The second tab of the same kind is its own page, and the first tab's agreement is not its.
        View lunch = tab(app, 3);
        assertTrue(page(lunch).contains("Lunch"));
        lunch.findViewById(R.id.agreebuttonweb).performClick();
        assertEquals("https://lunch.mowat.example/", shadowOf(web(lunch)).getLastLoadedUrl());

        // Three more kinds, each relaunched alone in slot 2, must each show their own icon and
        // load their own URL after agreement.
        String[][] kinds = {{"google.base", "https://docs.example/"}, {"moodle.base", "https://moodle.example/"}, {"myedbc.base", "https://myedbc.example/"}};
        int[] icons = {R.drawable.moduleicongoogle_selector, R.drawable.moduleiconmoodle_selector, R.drawable.moduleiconmyedbc_selector};
        for (int i = 0; i < kinds.length; i++) {
            app = launchWith("[{\"name\":\"" + kinds[i][0] + "\",\"url\":\"" + kinds[i][1] + "\",\"urltitle\":\"" + kinds[i][0] + "\"}]");
            assertEquals(icons[i], icon(app, 2));
            View site = tab(app, 2);
            site.findViewById(R.id.agreebuttonweb).performClick();
            assertEquals(kinds[i][1], shadowOf(web(site)).getLastLoadedUrl());
        }
    }

    @Test
    public void absenceTabLoadsTheSchoolsAbsenceAddress() throws Exception {
        MySchoolDay app = launchWith("[{\"name\":\"HG.absence\"}]");
        assertEquals(R.drawable.moduleiconabsence_selector, icon(app, 2));
        View tab = tab(app, 2);
        // No agreement is asked: the agree button stays hidden and the absence address loads at
        // once.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.agreebuttonweb).getVisibility());
        assertEquals("attendance@mowat.example", shadowOf(web(tab)).getLastLoadedUrl());
        // After a link is followed, reload goes back to the absence address.
        shadowOf(web(tab)).getWebViewClient().shouldOverrideUrlLoading(web(tab), "https://www.mowat.example/absence-form");
        tab.findViewById(R.id.button_reload).performClick();
        assertEquals("attendance@mowat.example", shadowOf(web(tab)).getLastLoadedUrl());
    }

    @Test
    public void newsTabShowsTheCachedNewsAtOnceThenTheFetchedAndFiltersByChannel() throws Exception {
        // A cached page stored before launch is what the tab must show while its fetch is held.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("NewsCache", "Cached headline").commit();
        MySchoolDay app = launchWith("[{\"name\":\"HG.news\"}]");
        app.currentSchoolProfile.subscribeToChannel("athletics");
        assertEquals(R.drawable.moduleiconnews_selector, icon(app, 2));

        List<Runnable> held = holdBackgroundTasks();
        app.moduleTabBar.findViewById(2).performClick();
        // Only the main looper is idled here, so the held fetch stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = app.getFragmentManager().findFragmentByTag("HG.news").getView();
        assertTrue(page(tab).contains("Cached headline"));
        run(held);
        assertTrue(page(tab).contains("Report cards"));
        assertTrue(page(tab).contains("Basketball"));

        Spinner filter = tab.findViewById(R.id.moduleSpinner);
        // Position 2 of the filter is the subscribed Athletics channel; position 1 shows Report
        // cards without the Basketball item.
        assertEquals("Athletics", filter.getItemAtPosition(2));
        filter.setSelection(2);
        AppRun.settle();
        assertTrue(page(tab).contains("Basketball"));
        assertFalse(page(tab).contains("Report cards"));
        filter.setSelection(1);
        AppRun.settle();
        assertTrue(page(tab).contains("Report cards"));
        assertFalse(page(tab).contains("Basketball"));
    }

    @Test
    public void riversidesBundledTabsKeepTheCachedNewsAndShowAnEmptyWeatherPageWhenItsServerHasNone() throws Exception {
        MySchoolDay app = AppRun.launch();
        // The student's school switched to Riverside and saved, as the school selector's result does.
        app.addActiveSchool("Riverside");
        StudentProfile student = new StudentProfile(0);
        student.schoolKey = "Riverside";
        student.save();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NewsCache", "Cached headline").commit();

        // The relaunch reads the saved student and so builds Riverside's bundled tab set.
        app = AppRun.launch();
        assertEquals(Arrays.asList("HG.sidebar", "HG.calendar", "HG.news", "HG.weather", "HG.config"), app.moduleNames);
        // The news page is exactly the cached text wrapped, and the cache itself is left as it
        // was.
        assertEquals(AppSettings.sharedSettings().wrapHTML("Cached headline"), page(tab(app, 2)));
        assertEquals("Cached headline", PreferenceManager.getDefaultSharedPreferences(app).getString("NewsCache", ""));
        assertEquals(PCoreSchoolProfile.htmlBodyLight(), page(tab(app, 3)));
    }

    @Test
    public void notificationsTabShowsTheFetchedNotificationsCachesThemAndFilters() throws Exception {
        MySchoolDay app = launchWith("[{\"name\":\"HG.notifications\"}]");
        app.currentSchoolProfile.subscribeToChannel("athletics");
        assertEquals(R.drawable.moduleiconnotifications_selector, icon(app, 2));
        View tab = tab(app, 2);
        // The first view leaves out Winter concert; filter position 1 brings it in, and position 3
        // shows the cancelled practice without Report cards.
        assertTrue(page(tab).contains("Report cards"));
        assertTrue(page(tab).contains("Practice is cancelled"));
        assertFalse(page(tab).contains("Winter concert"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("NotificationsCache", "").contains("Report cards"));

        Spinner filter = tab.findViewById(R.id.moduleSpinner);
        filter.setSelection(1);
        AppRun.settle();
        assertTrue(page(tab).contains("Winter concert"));
        filter.setSelection(3);
        AppRun.settle();
        assertTrue(page(tab).contains("Practice is cancelled"));
        assertFalse(page(tab).contains("Report cards"));

        // A fetch that fails shows the error and keeps the cached notifications.
        PCoreSchoolProfile.apiUrl = "http://127.0.0.1:1";
        ((FragmentModule) app.getFragmentManager().findFragmentByTag("HG.notifications")).refresh();
        AppRun.settle();
        assertTrue(page(tab).contains(app.getString(R.string.str_ErrorRetrievingNotifications)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("NotificationsCache", "").contains("Report cards"));
    }

    @Test
    public void upcomingTabListsWhatIsComingWithReloadAndGoMovesTheCalendar() throws Exception {
        MySchoolDay app = AppRun.launch();
        View tab = tab(app, 3);
        // The second Go link is tomorrow's.
        Matcher go = Pattern.compile("didtap://upcoming/([0-9-]+)").matcher(page(tab));
        // After two finds the matcher rests on the second link: group() is the whole link and
        // group(1) its date.
        assertTrue(go.find() && go.find());

        tab.findViewById(R.id.button_reload).performClick();
        // Reload first puts up the busy page through loadData, and after settling the list comes
        // back through loadDataWithBaseURL.
        assertEquals(HGACoreUtils.busyHTML(), shadowOf(web(tab)).getLastLoadData().data);
        AppRun.settle();
        assertTrue(page(tab).contains(go.group()));

        // The client reports the Go link handled and loads nothing; the app then checks tab item
        // 1, shows the calendar on that date and puts its day of month in the portrait header.
        assertTrue(shadowOf(web(tab)).getWebViewClient().shouldOverrideUrlLoading(web(tab), go.group()));
        AppRun.settle();
        assertNull(shadowOf(web(tab)).getLastLoadedUrl());
        assertTrue(app.moduleTabBar.getMenu().getItem(1).isChecked());
        assertTrue(app.getFragmentManager().findFragmentByTag("HG.calendar").isVisible());
        Calendar shown = PCoreFlexCalendar.sharedCalendar().currentDate;
        assertEquals(go.group(1), new SimpleDateFormat("yyyy-MM-dd").format(shown.getTime()));
        assertEquals(String.valueOf(shown.get(Calendar.DATE)),
                ((TextView) MySchoolDay.calendarModule.getView().findViewById(R.id.header_portrait_date)).getText().toString());
    }

    @Test
    public void weatherTabShowsTheWeatherPageWithItsReload() throws Exception {
        MySchoolDay app = launchWith("[{\"name\":\"HG.weather\"}]");
        assertEquals(R.drawable.moduleiconweather_selector, icon(app, 2));
        View tab = tab(app, 2);
        // The weather page from the stub holds current conditions.
        assertTrue(page(tab).contains("Light Snow"));
        // The page goes in as is: as a data URL it would end at the first '#' of its colours.
        assertTrue(page(tab).indexOf('#') < page(tab).indexOf("Light Snow"));

        // After the busy page, reload builds a new page; assertNotSame only checks that it is
        // another String object, and its text still holds the conditions.
        String shown = page(tab);
        tab.findViewById(R.id.button_reload).performClick();
        assertEquals(HGACoreUtils.busyHTML(), shadowOf(web(tab)).getLastLoadData().data);
        AppRun.settle();
        assertNotSame(shown, page(tab));
        assertTrue(page(tab).contains("Light Snow"));
    }

    @Test
    public void feedTabOpensInPlaceOfTheCalendar() throws Exception {
        MySchoolDay app = launchWith("[{\"name\":\"HG.feed\"}]");
        assertEquals(R.drawable.moduleiconrss_selector, icon(app, 2));
        tab(app, 2);
        // The feed module is added and shown in place of the calendar, which is hidden, and tab 2
        // is marked checked.
        Fragment feed = app.getFragmentManager().findFragmentByTag("HG.feed");
        assertTrue(feed.isAdded() && !feed.isHidden());
        assertTrue(app.moduleTabBar.getMenu().getItem(2).isChecked());
        assertTrue(app.getFragmentManager().findFragmentByTag("HG.calendar").isHidden());
    }
}
