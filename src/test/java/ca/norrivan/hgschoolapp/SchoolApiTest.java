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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchoolApiTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startRefreshStoresTheServersConfigAndTheCalendarUpdatesAfterSince() throws Exception {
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
        System.setProperty("hgschool.api", "http://127.0.0.1:1");
        MySchoolDay app = AppRun.start();
        app.currentSchoolProfile.LoadUpdates();
        AppRun.settle();

        assertNull(prefs().getString("mowat_ProfileTwitter", null));
        assertNull(prefs().getString("MowatLastCalendarUpdateId3", null));
        assertEquals("OT", new SchoolDayProvider(app).findDate("2026-12-14").daytype);
        assertEquals("Mowat Secondary School", app.currentSchoolProfile.schoolname);
    }

    @Test
    public void theServersColourAndSchoolNameStayForALaunchThatCantReachIt() throws Exception {
        AppRun.launch();
        System.setProperty("hgschool.api", "http://127.0.0.1:1");
        MySchoolDay app = AppRun.start();

        View header = MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header);
        assertEquals(Color.parseColor("#7b1f3a"), ((ColorDrawable) header.getBackground()).getColor());
        app.moduleTabBar.setSelectedItemId(app.moduleTabBar.getMenu().getItem(0).getItemId());
        AppRun.settle();
        ModuleSidebar sidebar = (ModuleSidebar) app.getFragmentManager().findFragmentByTag("HG.sidebar");
        assertTrue(sidebar.loadAboutFile().contains("The <b>Mowat Community School</b> app"));
    }
}
