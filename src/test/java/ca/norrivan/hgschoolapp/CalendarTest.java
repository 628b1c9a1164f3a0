/*
 * Robolectric tests that launch the app and drive the calendar's day, week and month pages with
 * synthetic touch events, pickers and dialogs. They then assert on view text, background colours,
 * tagged cells and the HTML last loaded into WebViews. Each test seeds default SharedPreferences
 * before AppRun.launch() and calls AppRun.settle() after actions that start background loading, so
 * assertions see the finished state. PhoneCalendar answers calendar content queries with fixed
 * rows and records each cursor it returns so a test can check that they were closed.
 */
package ca.norrivan.hgschoolapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void dayPageShowsTheDayAndMovesWithGestures() throws Exception {
        // Seeds a channel subscription, a class name with a colour entry and one local event for
        // 2026-12-14 before launch. The day page for that date can then show school, channel and
        // local events together.
        prefs().edit().putString("Channels", "[Mowat.band]").putString("CLASS1", "English 11 Honours").putString("CLASS1color", "3")
                .putString("2026-12-14.LOCALEVENTS", "[{\"title\":\"Return library books\",\"time\":\"12:00\"}]").commit();
        AppRun.launch();
        pickDate(2026, Calendar.DECEMBER, 14);

        View day = MySchoolDay.dayView.getView();
        assertEquals("Day A", text(day, R.id.dayType));
        TextView english = (TextView) day.findViewWithTag("Z2");
        assertEquals("English 11 Honours • Band sectionals", english.getText().toString());
        // The class cell's background is expected at alpha 102 of 255, that is 40% opaque.
        assertEquals(Color.argb(102, 102, 204, 255), ((ColorDrawable) english.getBackground()).getColor());
        String info = html(day.findViewById(R.id.dayInfo));
        // The summary names some events and counts at least one more as "+1 other".
        assertTrue(info.contains("Band sectionals") && info.contains("Return library books") && info.contains("+1 other"));

        // A tap with no hold and no movement on the summary opens the day's full event list in the
        // module's popup.
        press(day.findViewById(R.id.dayInfo), 50, 50, 0, 0);
        View module = MySchoolDay.calendarModule.getView();
        assertEquals("Dec 14, 2026", text(module, R.id.popupTitle));
        String detail = html(module.findViewById(R.id.popupContent));
        assertTrue(detail.contains("Band sectionals") && detail.contains("Return library books") && detail.contains("Winter Concert"));
        module.findViewById(R.id.popupCloseButton).performClick();

        // A 200-pixel leftward drag moves to the next day and the rightward drag below moves back;
        // the portrait header's date follows the page.
        press(day, 250, 300, -200, 0);
        assertEquals("Day B", text(day, R.id.dayType));
        assertEquals("15", text(module, R.id.header_portrait_date));
        press(day, 50, 300, 200, 0);
        assertEquals("Day A", text(day, R.id.dayType));

        // A plain tap on the header returns to today; ymd compares by day only, so the clock time
        // does not matter.
        press(header(), 10, 10, 0, 0);
        assertEquals(ymd(Calendar.getInstance()), ymd(MySchoolDay.dayView.currentDate));
    }

    @Test
    @Config(qualifiers = "fr")
    public void dayPageShowsTheMorningLunchAndAfternoonEntriesInAnotherLanguage() throws Exception {
        prefs().edit().putString("AM-Monday", "Jazz band").putString("LUNCH-Monday", "Chess club").putString("PM-Monday", "Soccer").commit();
        AppRun.launch();
        pickDate(2026, Calendar.DECEMBER, 14);

        View day = MySchoolDay.dayView.getView();
        // The test expects the morning, lunch and afternoon entries in the cells tagged Z1, Z4 and
        // Z7.
        assertEquals("Jazz band", ((TextView) day.findViewWithTag("Z1")).getText().toString());
        assertEquals("Chess club", ((TextView) day.findViewWithTag("Z4")).getText().toString());
        assertEquals("Soccer", ((TextView) day.findViewWithTag("Z7")).getText().toString());
    }

    @Test
    public void landscapeShowsWeekAndMonthPagesWithSwipesAndDayPopups() throws Exception {
        MySchoolDay app = AppRun.launch();
        pickDate(2026, Calendar.DECEMBER, 14);
        // Landscape needs both the qualifier change and an explicit onConfigurationChanged call;
        // settle then lets the new pages load.
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        AppRun.settle();

        View module = MySchoolDay.calendarModule.getView();
        assertEquals(View.VISIBLE, module.findViewById(R.id.calendarSelector).getVisibility());
        View week = app.getFragmentManager().findFragmentByTag("calendar5Day").getView();
        assertEquals("Mon-14 (Day A)", text(week, R.id.Monday));
        assertEquals("Winter Concert", text(week, R.id.MondayEv));
        press(week, 250, 200, -200, 0);
        // One leftward swipe moves the week page forward a week, to Monday 21 December.
        assertEquals("Mon-21 (School Closed)", text(week, R.id.Monday));
        press(week, 50, 200, 200, 0);
        week.findViewById(R.id.Tuesday).performClick();
        AppRun.settle();
        assertEquals("Dec 15, 2026", text(module, R.id.popupTitle));
        assertTrue(html(module.findViewById(R.id.popupContent)).contains("French 11"));
        module.findViewById(R.id.popupCloseButton).performClick();

        // Each selector swaps the page fragment, which is then looked up by its tag after settle.
        module.findViewById(R.id.calendarSelector7Day).performClick();
        AppRun.settle();
        View week7 = app.getFragmentManager().findFragmentByTag("calendar7Day").getView();
        assertEquals(View.VISIBLE, week7.findViewById(R.id.weekSunday).getVisibility());
        // Saturday has no day type, so its parentheses stay empty.
        assertEquals("Sat-19 ()", text(week7, R.id.Saturday));

        module.findViewById(R.id.calendarSelectorMonth).performClick();
        AppRun.settle();
        MonthView month = (MonthView) app.getFragmentManager().findFragmentByTag("calendarMonth");
        // Cells are indexed by dayOffset plus day of month, so dayOffset + 16 is 16 December. Its
        // text stacks the day number and type, one event and a count of the rest.
        assertEquals("16 A\nUgly Sweater Day\n+1 other", month.daysOfMonthViews[month.dayOffset + 16].getText().toString());
        press(month.getView(), 250, 100, -200, 0);
        assertEquals("January", text(module, R.id.header_landscape_month));
        Rect cell = new Rect();
        month.daysOfMonthViews[month.dayOffset + 4].getHitRect(cell);
        // Holding at the cell's hit-rect centre for longer than the long-press timeout opens the
        // popup for that day, 4 January after the swipe to January.
        press(month.getView(), cell.centerX(), cell.centerY(), 0, ViewConfiguration.getLongPressTimeout() + 100);
        AppRun.settle();
        assertEquals("Jan 04, 2027", text(module, R.id.popupTitle));
        assertTrue(html(module.findViewById(R.id.popupContent)).contains("Welcome back"));

        // A page taller than wide still fits its seven columns in the width.
        module.findViewById(R.id.calendar_page_container).layout(0, 0, 700, 900);
        month.showMonth();
        // 700 px across seven columns gives 100 px per cell, even though the 900 px height would
        // allow taller cells.
        assertEquals(100, month.daysOfMonthViews[month.dayOffset + 1].getLayoutParams().width);
    }

    @Test
    public void calendarOptionsFilterGoTodayAddAndDeleteEvents() throws Exception {
        // Only the band channel subscription is seeded, which the filter step further down relies
        // on to show band events.
        prefs().edit().putString("Channels", "[Mowat.band]").commit();
        AppRun.launch();
        View day = MySchoolDay.dayView.getView();
        View module = MySchoolDay.calendarModule.getView();

        openOptions();
        ((DatePicker) module.findViewById(R.id.gotoDatePicker)).updateDate(2026, Calendar.DECEMBER, 14);
        module.findViewById(R.id.calendarOptionsGo).performClick();
        assertEquals("Day A", text(day, R.id.dayType));
        assertTrue(html(day.findViewById(R.id.dayInfo)).contains("Winter Concert"));

        openOptions();
        module.findViewById(R.id.calendarOptionsAddEvent).performClick();
        AlertDialog adder = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) adder.findViewById(R.id.localEvent)).setText("Bring permission slip");
        ((Spinner) adder.findViewById(R.id.eventColor)).setSelection(2);
        TimePicker time = adder.findViewById(R.id.timePickerLE);
        time.setHour(7);
        time.setMinute(15);
        AppRun.settle();
        // The positive button saves the event to the date on screen, 2026-12-14, as the preference
        // check further down confirms.
        adder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        String info = html(day.findViewById(R.id.dayInfo));
        // The test expects colour position 2 to render as a 2px #007FFF border and the 7:15 time
        // as "@ 7:15 AM".
        assertTrue(info.contains("Bring permission slip") && info.contains("@ 7:15 AM") && info.contains("border: 2px solid #007FFF"));

        // The second tap opens a dialog whose event_list shows the saved event as its first row.
        module.findViewById(R.id.calendarOptionsAddEvent).performClick();
        AppRun.settle();
        ListView events = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.event_list);
        assertEquals("Bring permission slip", text(events.getChildAt(0), R.id.tv));
        // A 350-pixel leftward swipe on the row deletes the event, leaving the day's preference as
        // an empty JSON array rather than removing it.
        press(events.getChildAt(0), 400, 10, -350, 0);
        assertFalse(html(day.findViewById(R.id.dayInfo)).contains("Bring permission slip"));
        assertEquals("[]", prefs().getString("2026-12-14.LOCALEVENTS", ""));

        ((Spinner) module.findViewById(R.id.filterSpinner)).setSelection(1);
        AppRun.settle();
        info = html(day.findViewById(R.id.dayInfo));
        // &nbsp; is how the filter banner's space appears in the loaded HTML.
        assertTrue(info.contains("Showing only:&nbsp;band") && info.contains("Band sectionals"));
        assertFalse(info.contains("Winter Concert"));

        module.findViewById(R.id.calendarOptionsToday).performClick();
        assertEquals(ymd(Calendar.getInstance()), ymd(MySchoolDay.dayView.currentDate));
    }

    @Test
    public void weekAndMonthPagesMarkTodayAndEventDaysInTheSchoolColour() throws Exception {
        MySchoolDay app = AppRun.launch();
        int appColor = app.currentSchoolProfile.appColor;
        // Title text on the school colour is black when isLightColor says the colour is light and
        // white otherwise.
        int titleColor = PCoreFlexCalendar.isLightColor(appColor) ? Color.BLACK : Color.WHITE;
        pickDate(2026, Calendar.DECEMBER, 14);
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        View module = MySchoolDay.calendarModule.getView();
        module.findViewById(R.id.calendarSelectorMonth).performClick();
        AppRun.settle();

        MonthView month = (MonthView) app.getFragmentManager().findFragmentByTag("calendarMonth");
        // 14 December, which has the Winter Concert, is expected to be bordered in the school
        // colour, and the 15th in white.
        assertEquals(appColor, month.daysOfMonthViews[month.dayOffset + 14].borderColor);
        assertEquals(Color.WHITE, month.daysOfMonthViews[month.dayOffset + 15].borderColor);

        press(header(), 10, 10, 0, 0);
        Calendar today = Calendar.getInstance();
        TextView todayCell = month.daysOfMonthViews[month.dayOffset + today.get(Calendar.DAY_OF_MONTH)];
        // Today's cell uses the school colour at alpha 179 of 255, about 70%. The header tap must
        // bring the month page back to the current month for this index to land on today.
        assertEquals(Color.argb(179, Color.red(appColor), Color.green(appColor), Color.blue(appColor)), ((ColorDrawable) todayCell.getBackground()).getColor());
        assertEquals(titleColor, todayCell.getCurrentTextColor());

        module.findViewById(R.id.calendarSelector7Day).performClick();
        AppRun.settle();
        View week = app.getFragmentManager().findFragmentByTag("calendar7Day").getView();
        int[] headers = {R.id.Sunday, R.id.Monday, R.id.Tuesday, R.id.Wednesday, R.id.Thursday, R.id.Friday, R.id.Saturday};
        // headers starts at Sunday to match Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to
        // 7 for Saturday, hence the minus one.
        TextView todayHeader = week.findViewById(headers[today.get(Calendar.DAY_OF_WEEK) - 1]);
        assertEquals(appColor, ((ColorDrawable) todayHeader.getBackground()).getColor());
        assertEquals(titleColor, todayHeader.getCurrentTextColor());
    }

    @Test
    public void phoneCalendarEventWithoutColourShowsOnTheDayPageInLightAndDarkMode() throws Exception {
        // given is static, so it is cleared first to drop cursors from any earlier run in the same
        // process.
        PhoneCalendar.given.clear();
        Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        prefs().edit().putBoolean("showPhoneCalendar", true).commit();
        AppRun.launch();
        pickDate(2026, Calendar.DECEMBER, 14);
        String info = html(MySchoolDay.dayView.getView().findViewById(R.id.dayInfo));
        // The uncoloured event is expected with #888888 in light mode; the second launch with
        // DarkModeAlways set expects #444444.
        assertTrue(info.contains("Dentist") && info.contains("color: #888888;'><img"));

        prefs().edit().putBoolean("DarkModeAlways", true).commit();
        AppRun.launch();
        pickDate(2026, Calendar.DECEMBER, 14);
        info = html(MySchoolDay.dayView.getView().findViewById(R.id.dayInfo));
        assertTrue(info.contains("Dentist") && info.contains("color: #444444;'><img"));
        // Every cursor the calendar app handed out has been closed.
        assertFalse(PhoneCalendar.given.isEmpty());
        // The non-empty check above keeps this loop from passing when no cursor was ever handed
        // out.
        for (Cursor cursor : PhoneCalendar.given) {
            assertTrue(cursor.isClosed());
        }
    }

    /** The phone's calendar app: one calendar without a colour, one all-day event without a colour on 2026-12-14. */
    public static class PhoneCalendar extends ContentProvider {
        /**
         * Static, so the test can inspect the cursors after the app has queried this provider.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection the app asks for, and the rows below are filled
            // by position, so they line up only with the column order the app's queries request.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) {
                cursor.addRow(new Object[] {1, "Personal", null});
            } else {
                // The start is UTC midnight of 14 December and the end exactly 86,400,000 ms (24
                // hours) later, the span of one all-day event.
                long start = LocalDate.of(2026, 12, 14).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                cursor.addRow(new Object[] {7, 1, "Dentist", null, null, "UTC", null, start, start + 86400000L, "1"});
            }
            given.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static View header() {
        return MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header);
    }

    /** Long-presses the calendar header and picks the date in the date picker it opens. */
    private static void pickDate(int year, int month, int day) throws InterruptedException {
        // Holding 100 ms past the system timeout lets the idled looper run the long-press callback
        // before the finger lifts.
        press(header(), 10, 10, 0, ViewConfiguration.getLongPressTimeout() + 100);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // The positive button runs the app's date-set handling; settle then waits for the page's
        // background loading.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    /** Taps the day page's calendar options control. */
    private static void openOptions() throws InterruptedException {
        press(MySchoolDay.dayView.getView().findViewById(R.id.calendarOptions), 5, 5, 0, 0);
        AppRun.settle();
    }

    /** A finger put down at (x, y), held for holdMs, moved by dx and lifted. */
    private static void press(View view, float x, float y, float dx, long holdMs) {
        long down = SystemClock.uptimeMillis();
        // All events share one down time, so the view sees them as a single gesture. With dx zero
        // no move is sent, which gives a tap or a long press depending on holdMs.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the looper for the hold plus 10 ms runs delayed callbacks, such as long-press
        // detection, that fall due while the finger is down.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMs + 10));
        if (dx != 0) {
            // One move to the halfway point lets gesture handling see motion before the final up
            // at x + dx. y stays fixed, so every swipe is horizontal.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String html(View webView) {
        // Returns the HTML the WebView was last given through loadDataWithBaseURL; content loaded
        // any other way does not show here.
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }

    private static String ymd(Calendar date) {
        // Formats in the default time zone, so two calendars compare by calendar day only.
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }
}
