/*
 * Gives a printed and pictured account of the first screens. After launch it lists the school key,
 * each tab name with the checked one marked, the calendar header text and the current day, then
 * saves the window. If the privacy overlay is up, it is closed through the activity's own handler.
 * The day view is then stepped forward until some block text appears, and that day is printed and
 * saved again. texts flattens a view tree into bracketed strings and is reused by StartTest.
 */
package ca.norrivan.hgschoolapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app in its host (Robolectric) as Android does, prints what the
 * first screen shows and saves it as target/start.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MySchoolDay app = AppRun.launch();
        Menu tabs = app.moduleTabBar.getMenu();
        System.out.println("School: " + app.currentSchoolProfile.schoolKey + ", tabs: " + tabs.size());
        for (int i = 0; i < tabs.size(); i++) {
            System.out.println("  tab " + i + ": " + app.moduleNames.get(i) + (tabs.getItem(i).isChecked() ? " (shown)" : ""));
        }
        System.out.println("Header: " + texts(MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header)));
        printDay();
        save(app.getWindow().getDecorView(), "target/start.png");
        // A first launch shows the privacy overlay over the calendar; close it as a user would.
        if (app.findViewById(R.id.overlayLayout).getVisibility() == View.VISIBLE) {
            System.out.println("Overlay shown: " + ((TextView) app.findViewById(R.id.overlayTitle)).getText());
            app.closeOverlay(null);
        }
        // On a day without classes, swipe on to the next school day.
        for (int i = 0; i < 14 && texts(MySchoolDay.dayView.getView().findViewById(R.id.dayblocksLayout)).isEmpty(); i++) {
            MySchoolDay.dayView.nextDay(null);
            AppRun.settle();
        }
        printDay();
        save(app.getWindow().getDecorView(), "target/start-schoolday.png");
    }

    private static void printDay() {
        View day = MySchoolDay.dayView.getView();
        System.out.println("Day: " + MySchoolDay.dayView.currentDate.getTime() + ", day type: "
                + ((TextView) day.findViewById(R.id.dayType)).getText());
        System.out.println("Blocks: " + texts(day.findViewById(R.id.dayblocksLayout)));
    }

    static String texts(View view) {
        // Only this view's own visibility is tested. A hidden parent drops its whole subtree,
        // while the visible children of a visible parent are checked one by one.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty TextView gives "" rather than "[] ". So a layout with no text yields an
            // empty string, which is what the day loop in start tests for.
            return text.length() > 0 ? "[" + text + "] " : "";
        }
        StringBuilder all = new StringBuilder();
        // Children are visited depth-first in child order. For example, a layout holding TextViews
        // "8:30" and "English 11" yields "[8:30] [English 11] ".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static void save(View root, String path) throws Exception {
        // The bitmap takes the root's laid-out size, so the window must already be measured and
        // laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
