/*
 * Robolectric tests that change the settings tab through its views and then check the result in
 * the calendar's day view or in the default shared preferences. Each test starts with
 * openSettings. It finds a settings page by its fragment tag with page, changes a value, and lets
 * queued work run with AppRun.settle. It then shows one fixed date with showMonday. Views are
 * reached by child index, so the tests depend on the row and column order that the settings pages
 * build. The course picker, the student list and the answer dialogs are taken from whichever
 * dialog ShadowDialog reports last.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    @Test
    public void classNameColourAndAltScheduleShowInTheCalendar() throws Exception {
        MySchoolDay app = openSettings();
        ViewGroup rows = page(app, "configClasses");
        // Row 2 of the classes page is the block for the first class, stored as CLASS1 in the next
        // test. Within a block, child 1 is the colour spinner, child 3 the name field and child 4
        // the course picker button.
        ViewGroup block1 = (ViewGroup) rows.getChildAt(2);
        EditText name = (EditText) block1.getChildAt(3);
        name.setText("Literature");
        // Each typed name is committed by sending the DONE editor action, as a keyboard would.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((Spinner) block1.getChildAt(1)).setSelection(3);
        ((CheckBox) rows.getChildAt(0)).performClick();
        AppRun.settle();

        View day = showMonday(app);
        assertEquals("Day A (Junior)", ((TextView) day.findViewById(R.id.dayType)).getText().toString());
        TextView class1 = day.findViewWithTag("Z2");
        assertTrue(class1.getText().toString().startsWith("Literature"));
        // Masking with 0xffffff compares only the RGB bits, so alpha is ignored: 0x80336699 and
        // 0xFF336699 both become 0x336699.
        assertEquals(HGACoreUtils.colorArray[3] & 0xffffff, ((ColorDrawable) class1.getBackground()).getColor() & 0xffffff);
    }

    @Test
    public void coursePickerRenamesTheClassAndLinksTheCourseForItsInfoPage() throws Exception {
        MySchoolDay app = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ViewGroup rows = page(app, "configClasses");
        AlertDialog picker = openPicker(rows, 2);
        // The search results list each course as one string of lines; item 4 is the course picked
        // below.
        ListView results = search(picker, "Okafor");
        assertEquals("Physics 11\nPH11\nDr. Okafor\nLab 2", results.getAdapter().getItem(4));

        // A "Found in ..." header row does nothing.
        results.performItemClick(null, 2, 2);
        assertTrue(picker.isShowing());
        // Picking a course closes the picker and links it under a key made of the course title
        // plus "-COURSE".
        results.performItemClick(null, 4, 4);
        AppRun.settle();
        assertFalse(picker.isShowing());
        assertEquals("Physics 11", prefs.getString("CLASS1", ""));
        assertEquals("Mowat109", prefs.getString("Physics 11-COURSE", ""));

        // A name of the user's own: asked first, and "Leave it" keeps the name but links the course.
        rows = page(app, "configClasses");
        // Row 3 holds the second class, stored as CLASS2.
        EditText name = (EditText) ((ViewGroup) rows.getChildAt(3)).getChildAt(3);
        name.setText("Math");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker = openPicker(rows, 3);
        search(picker, "MPC").performItemClick(null, 2, 2);
        // A course picked for a class that already has a typed name opens this question dialog
        // instead of closing the picker.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertEquals("Math", prefs.getString("CLASS2", ""));
        assertEquals("Mowat102", prefs.getString("Math-COURSE", ""));

        View day = showMonday(app);
        // The block tagged Z2 is the first class, so the tap selects the course linked in the
        // first half of the test.
        tap(day.findViewWithTag("Z2"));
        app.findViewById(R.id.notesSelectorInfo).performClick();
        AppRun.settle();
        // The info page is read from the HTML last loaded into the class info WebView.
        String html = shadowOf((WebView) app.findViewById(R.id.classInfoWeb)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Dr. Okafor") && html.contains("Lab 2"));
    }

    @Test
    public void morningLunchAndAfternoonTextsShowInTheCalendarPerStudent() throws Exception {
        MySchoolDay app = openSettings();
        // Each pair gives a page's fragment tag and the text to type into that page's first row.
        String[][] pages = { { "configAM", "Homeroom" }, { "configLunch", "Chess club" }, { "configPM", "Soccer" } };
        int[] icons = { R.id.configSelectorAM, R.id.configSelectorLunch, R.id.configSelectorPM };
        for (int i = 0; i < 3; i++) {
            // A page is opened from its selector icon before its fragment can be found by tag.
            app.findViewById(icons[i]).performClick();
            AppRun.settle();
            // Child 0 of each page is the Monday row, and child 2 of that row is its text field.
            EditText monday = (EditText) ((ViewGroup) page(app, pages[i][0]).getChildAt(0)).getChildAt(2);
            monday.setText(pages[i][1]);
            monday.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Each page was chosen once: the spinner's own callbacks choose none again.
        for (int code = 70; code <= 73; code++) {
            assertEquals(1, Collections.frequency(app.moduleStack, code));
        }

        View day = showMonday(app);
        // The joined text is passed as the assertion message, so a failure shows what the day
        // held.
        String blocks = StartApp.texts(day.findViewById(R.id.dayblocksLayout));
        assertTrue(blocks, blocks.contains("[Homeroom]") && blocks.contains("[Chess club]") && blocks.contains("[Soccer]"));

        // Another student has its own, still empty, texts.
        MySchoolDay.calendarModule.switchStudent();
        AlertDialog students = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the student list is a student other than the one used so far.
        students.getListView().performItemClick(null, 1, 1);
        AppRun.settle();
        blocks = StartApp.texts(showMonday(app).findViewById(R.id.dayblocksLayout));
        assertFalse(blocks, blocks.contains("[Homeroom]"));
        // showMonday left the calendar tab selected, so the settings tab is opened again.
        openSettingsTab(app);
        app.findViewById(R.id.configSelectorAM).performClick();
        AppRun.settle();
        assertEquals("", ((EditText) ((ViewGroup) page(app, "configAM").getChildAt(0)).getChildAt(2)).getText().toString());
    }

    @Test
    public void extraScheduleDaysGetTheirOwnMorningRows() throws Exception {
        // The school's timetable, as its config update saves it, names the extra schedule days A and B.
        Context context = RuntimeEnvironment.getApplication();
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // asset file as one token.
        JSONObject timetable = new JSONObject(new Scanner(context.getAssets().open("mowat_timetable.json")).useDelimiter("\\A").next());
        // Two extra schedule days, A and B, both with empty values, are added under
        // extracurricular.scheduleday.
        timetable.getJSONObject("timetable2019").put("extracurricular", new JSONObject().put("scheduleday", new JSONObject().put("A", "").put("B", "")));
        // The timetable is committed before launch, so the app starts with it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mowat_timetableJSON", timetable.toString()).commit();
        MySchoolDay app = openSettings();
        app.findViewById(R.id.configSelectorAM).performClick();
        AppRun.settle();
        // Row 7 of the AM page is day A's row. Its label is child 0 and its text field is child 2,
        // as in the regular rows.
        ViewGroup dayA = (ViewGroup) page(app, "configAM").getChildAt(7);
        assertEquals("A", ((TextView) dayA.getChildAt(0)).getText().toString());
        EditText text = (EditText) dayA.getChildAt(2);
        text.setText("Band");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);

        String blocks = StartApp.texts(showMonday(app).findViewById(R.id.dayblocksLayout));
        // Only the closing bracket is matched, so other text may come before "Band" inside the
        // brackets.
        assertTrue(blocks, blocks.contains("Band]"));
    }

    @Test
    public void appSettingsGovernThePopupLandscapePageAndTagsAndAreKept() throws Exception {
        MySchoolDay app = openSettings();
        app.findViewById(R.id.configSelectorSettings).performClick();
        AppRun.settle();
        ((Spinner) app.findViewById(R.id.settingsInfoPreference)).setSelection(1);
        ((Spinner) app.findViewById(R.id.settingsLandscape)).setSelection(3);
        app.findViewById(R.id.settingsNotesTag).performClick();
        app.findViewById(R.id.settingsDarkAlways).performClick();
        app.findViewById(R.id.settingsPhoneCalendar).performClick();
        AppRun.settle();

        // A later launch reads them back.
        app = AppRun.launch();
        openSettingsTab(app);
        app.findViewById(R.id.configSelectorSettings).performClick();
        AppRun.settle();
        assertEquals("Notes", ((Spinner) app.findViewById(R.id.settingsInfoPreference)).getSelectedItem());
        assertEquals("Month", ((Spinner) app.findViewById(R.id.settingsLandscape)).getSelectedItem());
        assertTrue(((CheckBox) app.findViewById(R.id.settingsNotesTag)).isChecked());

        // A note stored under the first class's name plus "-NOTES" makes that block show the notes
        // marker character.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("English 11-NOTES", "Read ch. 3").commit();
        View day = showMonday(app);
        TextView class1 = day.findViewWithTag("Z2");
        assertTrue(class1.getText().toString().contains("\ud83d\udcdd"));
        // The always-dark box gives the day layout MySchoolDay.DARKMODE_BACKGROUND, and the phone
        // calendar box leads to a request for calendar read permission.
        assertEquals(MySchoolDay.DARKMODE_BACKGROUND, ((ColorDrawable) day.findViewById(R.id.RelativeLayout1).getBackground()).getColor());
        assertEquals("android.permission.READ_CALENDAR", shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        tap(class1);
        // With "Notes" chosen in the info spinner, tapping a class shows the notes fragment.
        assertTrue(app.getFragmentManager().findFragmentByTag("notesText").isVisible());

        // Adding the land qualifier and passing the new configuration shows the month calendar,
        // the choice made in the landscape spinner.
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        AppRun.settle();
        assertTrue(app.getFragmentManager().findFragmentByTag("calendarMonth").isVisible());
    }

    private static MySchoolDay openSettings() throws Exception {
        MySchoolDay app = AppRun.launch();
        // The overlay is closed first so the tab bar can be clicked.
        app.closeOverlay(null);
        openSettingsTab(app);
        return app;
    }

    private static void openSettingsTab(MySchoolDay app) throws Exception {
        // Item 4 of the tab bar is the settings tab; showMonday uses item 1 for the calendar.
        app.findViewById(app.moduleTabBar.getMenu().getItem(4).getItemId()).performClick();
        AppRun.settle();
    }

    private static ViewGroup page(MySchoolDay app, String tag) {
        // Returns the first child of the fragment's root view, the container whose children the
        // tests index as rows.
        return (ViewGroup) ((ViewGroup) app.getFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
    }

    private static View showMonday(MySchoolDay app) throws Exception {
        app.findViewById(app.moduleTabBar.getMenu().getItem(1).getItemId()).performClick();
        AppRun.settle();
        // Every calendar check in these tests uses this one fixed date.
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        return MySchoolDay.dayView.getView();
    }

    /** A tap on a class block of the day view, where its gesture listener looks for it. */
    private static void tap(View block) throws Exception {
        int[] at = new int[2];
        ((View) block.getParent()).getLocationOnScreen(at);
        // The touch point lies 50 px right of the block's parent and 5 px below its top, with the
        // y value reduced by the calendar header's height. For example, a parent at (0, 300) with
        // a 100 px header gives a touch at (50, 205).
        int y = at[1] + 5 - MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header).getHeight();
        View day = MySchoolDay.dayView.getView();
        // The down and up events are 10 ms apart at the same point, so the gesture listener sees a
        // short tap rather than a move or a long press.
        day.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 50, y, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + 50, y, 0));
        AppRun.settle();
    }

    private static AlertDialog openPicker(ViewGroup rows, int row) throws Exception {
        ((ViewGroup) rows.getChildAt(row)).getChildAt(4).performClick();
        AppRun.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView search(AlertDialog picker, String term) {
        ((TextView) picker.findViewById(R.id.searchtext)).setText(term);
        picker.findViewById(R.id.searchButton).performClick();
        // This is the list the search fills, with "Found in ..." header rows between the results.
        return picker.findViewById(R.id.resultsList);
    }
}
