/*
 * Checks how launches read and store the school API's answers: the config and calendar updates
 * saved from the stub server, what stays when the server cannot be reached, and how doc and more
 * links with an odd entry are kept. Tests point the hgschool.api property at port 1 on the
 * loopback address to get a server that does not answer, then launch with AppRun.start.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SchoolApiTest {

    private static SharedPreferences prefs() {
        // Default preferences, where the app keeps what the server sent.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startRefreshStoresTheServersConfigAndTheCalendarUpdatesAfterSince() throws Exception {
        // Seeds the last calendar update id so only later updates are asked for; after launch the
        // stored id must have moved on.
        prefs().edit().putString("MowatLastCalendarUpdateId3", "000010").commit();
        MySchoolDay app = AppRun.launch();

        assertEquals("mowatschool", prefs().getString("mowat_ProfileTwitter", null));
        SchoolDayProvider days = new SchoolDayProvider(app);
        assertEquals("A", days.findDate("2026-12-14").daytype);
        assertEquals("OT", days.findDate("2026-12-11").daytype);
        assertFalse("000010".equals(prefs().getString("MowatLastCalendarUpdateId3", null)));
    }

    @Test
    public void withNoServerAnsweringTheTasksEndAndNothingIsStored() throws Exception {
        AppRun.startServer();
        // Set after startServer, so the app is sent to an address where nothing answers.
        System.setProperty("hgschool.api", "http://127.0.0.1:1");
        MySchoolDay app = AppRun.start();
        app.currentSchoolProfile.LoadUpdates();
        AppRun.settle();

        assertNull(prefs().getString("mowat_ProfileTwitter", null));
        assertNull(prefs().getString("MowatLastCalendarUpdateId3", null));
        // With nothing fetched, the day keeps its bundled type and the school its bundled name.
        assertEquals("OT", new SchoolDayProvider(app).findDate("2026-12-14").daytype);
        assertEquals("Mowat Secondary School", app.currentSchoolProfile.schoolname);
    }

    @Test
    public void theServersColourAndSchoolNameStayForALaunchThatCantReachIt() throws Exception {
        AppRun.launch();
        // The first launch stores the server's colour and name; this second one cannot reach the
        // server and must show what was stored.
        System.setProperty("hgschool.api", "http://127.0.0.1:1");
        MySchoolDay app = AppRun.start();

        View header = MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header);
        assertEquals(Color.parseColor("#7b1f3a"), ((ColorDrawable) header.getBackground()).getColor());
        // Item 0 of the tab bar opens the sidebar, whose about text carries the stored school
        // name.
        app.moduleTabBar.setSelectedItemId(app.moduleTabBar.getMenu().getItem(0).getItemId());
        AppRun.settle();
        ModuleSidebar sidebar = (ModuleSidebar) app.getFragmentManager().findFragmentByTag("HG.sidebar");
        assertTrue(sidebar.loadAboutFile().contains("The <b>Mowat Community School</b> app"));
    }

    @Test
    public void documentAndMoreLinksWithAnUnpairedOrNoEntryAreKeptAndReadBack() throws Exception {
        Path data = Files.createTempDirectory("schoolapi");
        // Works on a copy of the stub data so the edit to schoolinfo.json stays out of other
        // tests.
        for (File file : new File("stubs/schoolapi/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        JSONObject info = new JSONObject(new String(Files.readAllBytes(data.resolve("schoolinfo.json")), StandardCharsets.UTF_8));
        // Three fields make one title-and-file pair plus a lone title, and the more links are
        // empty.
        info.getJSONObject("Mowat").put("doclinks", "Bell Schedule,bellschedule.pdf,Supplies").put("morelinks", "");
        Files.write(data.resolve("schoolinfo.json"), info.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("schoolapi.data", data.toString());
        try {
            AppRun.launch();
        } finally {
            System.clearProperty("schoolapi.data");
        }
        assertEquals("Bell Schedule,bellschedule.pdf,Supplies", prefs().getString("mowat_doclinks", null));
        assertEquals("", prefs().getString("mowat_morelinks", null));

        System.setProperty("hgschool.api", "http://127.0.0.1:1");
        // Offline, the profile rebuilds its doc links from the stored string: one pair, with the
        // lone title left out.
        MySchoolDay app = AppRun.start();
        assertEquals(1, app.currentSchoolProfile.docLinks.size());
        assertEquals("bellschedule.pdf", app.currentSchoolProfile.docLinks.get(0)[1]);
    }
}
