/*
 * Checks one launch end to end. It covers the bundled school, the five module tabs with the
 * calendar tab checked and its fragment visible, and the privacy overlay on first run. It then
 * checks a known day's type and blocks, that the menu key brings up the sidebar fragment, and that
 * the overlay stays hidden on a second launch. Finally it checks that destroying an activity
 * removes its status callback from the update handler.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnTheCalendarTabWithTheBundledSchool() throws Exception {
        MySchoolDay app = AppRun.launch();

        assertEquals("Mowat", app.currentSchoolProfile.schoolKey);
        assertEquals(Arrays.asList("HG.sidebar", "HG.calendar", "HG.website", "HG.upcoming", "HG.config"), app.moduleNames);
        assertEquals(5, app.moduleTabBar.getMenu().size());
        assertTrue(app.moduleTabBar.getMenu().getItem(1).isChecked());
        assertTrue(app.getFragmentManager().findFragmentByTag("HG.calendar").isVisible());
        assertEquals(View.VISIBLE, app.findViewById(R.id.overlayLayout).getVisibility());
        assertEquals("Privacy Policy", ((TextView) app.findViewById(R.id.overlayTitle)).getText().toString());

        // A school day from the server's calendar updates, with the student's classes from the bundled timetable.
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        View day = MySchoolDay.dayView.getView();
        assertEquals("Day A", ((TextView) day.findViewById(R.id.dayType)).getText().toString());
        assertTrue(StartApp.texts(day.findViewById(R.id.dayblocksLayout)).contains("[English 11]"));

        // onKeyDown is called directly rather than dispatched through the window, so only the
        // activity's own key handling is exercised.
        app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppRun.settle();
        assertTrue(app.getFragmentManager().findFragmentByTag("HG.sidebar").isVisible());

        MySchoolDay again = AppRun.launch();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.overlayLayout).getVisibility());

        // Once destroyed, the app leaves no minute timer running.
        ActivityController<MySchoolDay> closed = Robolectric.buildActivity(MySchoolDay.class).setup();
        // The Handler is fetched while the activity is running and held in a local. The check
        // after destroy therefore looks at that same instance, even if the field changes during
        // teardown.
        Handler timer = ReflectionHelpers.getField(closed.get(), "mUpdateHandler");
        closed.pause().stop().destroy();
        assertFalse(timer.hasCallbacks(closed.get().mStatusChecker));
    }
}
