/*
 * Shows one school day as a column of class blocks plus an HTML info box, and drives the day's
 * notes, reminders, events and photo notes. onCreateView builds twenty block rows once and records
 * each row's views in parallel lists indexed from 0 for block Z1. showInfoForDate moves the shared
 * PCoreFlexCalendar to a date and repaints those views from its maps. Gesture listeners, dialogs
 * and web links call back into showInfoForDate after changing the date or stored events. Block
 * events live in the default SharedPreferences under keys that begin with the date.
 */
package ca.norrivan.hgschoolapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DayView extends FragmentModule implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        android.view.View.OnTouchListener, AdapterView.OnItemSelectedListener, OneSignal.NotificationOpenedHandler {

    /**
     * Static, so every DayView instance sees the application context stored by the most recent
     * onCreateView.
     */
    static Context appContext;
    View mView;
    /**
     * Parallel lists in which index i belongs to block Z(i+1): the row layout, class label, start
     * time, end time and vertical divider. onCreateView fills each list with twenty views.
     * blockDividers holds the thin separators between rows, so it gets nineteen, one fewer than
     * the rows.
     */
    ArrayList zoneLabels, zoneBlocks, zoneStarts, zoneEnds, zoneDividers,
            blockDividers;
    /**
     * currentDate is the date on screen, and showInfoForDate replaces it with the Calendar object
     * it is given. savedDate is recorded before help, notes, reminder and to-day views are opened.
     */
    Calendar savedDate, currentDate;
    boolean sidebarOpen;
    /**
     * REQUEST_TAKE_PHOTO is the request code for both camera launches. onActivityResult does not
     * check it.
     */
    static final int DATE_DIALOG_ID = 999;
    static final int REQUEST_TAKE_PHOTO = 101;
    private static final String DEBUG_TAG = "Gestures";
    private Menu mOptionsMenu;
    public static boolean firstLaunch;
    public static boolean storagePermission;
    private ListView mDrawerList;
    boolean gettingOrientationChanges;
    /**
     * Class name of the block last found under a tap or long press. It is used as the title of the
     * block-event dialog.
     */
    String longPressedClass;
    /**
     * The label views in zoneLabels double as the keys of their blocks, because their tags hold
     * "Z1", "Z2" and so on.
     */
    TextView longPressedClassView;
    /**
     * Holds the "file:" form of the path that createImageFile last produced.
     */
    String mCurrentPhotoPath;
    private ProgressDialog pDialog;
    ArrayList<HashMap<String, String>> notificationList;
    ArrayList<HashMap<String, String>> calendarUpdateList;
    PCoreFlexCalendar theCalendar;
    CourseInfo courseInfoMgr;
    String notificationContent;
    JSONObject notificationJSON;
    int titleColor;

    String APP_ID = "";
    String SENDER_ID = "";

    private Handler mUpdateHandler;
    private int mUpdateInterval = 60000;

    boolean isResuming = false;
    View overlayView;
    int currentStudent;

    ProgressDialog progress;
    boolean helpShowing;
    /**
     * The "Z" key of the block last matched by tapped or longPress, for example "Z4" for the
     * fourth row.
     */
    String longPressedZoneKey = "";
    /**
     * Set by onItemSelected from the color spinner in addLocalEvent, and read when a local event
     * is saved. It holds "#RRGGBB", or an empty string when the first spinner entry is chosen.
     */
    String localEventColor = "";

    boolean handlingPush;
    private GestureDetector gDetector;

    /**
     * Builds the block rows, attaches the gesture handlers and loads the watermark. Rows get their
     * real text and colors later, from showInfoForDate, which refresh calls from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mView = inflater.inflate(R.layout.day_view, container, false);
        appContext = getActivity().getApplicationContext();

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        handlingPush = false;
        gettingOrientationChanges = false;

        sidebarOpen = false;

        try {
            loadSchoolInfo();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        theCalendar = PCoreFlexCalendar.sharedCalendar();

        // Restores the selected student index, which defaults to 0 when no value has been stored.
        MySchoolDay.app.currentStudent = settings.getInt("CurrentStudent", 0);

        // The capacity is only a sizing hint; the loop below adds twenty entries to each list
        // regardless of zonesMax.
        zoneBlocks = new ArrayList<>(theCalendar.zonesMax);
        zoneLabels = new ArrayList<>(theCalendar.zonesMax);
        zoneStarts = new ArrayList<>(theCalendar.zonesMax);
        zoneEnds = new ArrayList<>(theCalendar.zonesMax);
        zoneDividers = new ArrayList<>(theCalendar.zonesMax);
        blockDividers = new ArrayList<>(theCalendar.zonesMax);

        // Only density is used below, to scale dp-style sizes into pixels. For example, a 12-unit
        // text on a density 2.0 screen is set to 24 px.
        DisplayMetrics metrics = MySchoolDay.appContext.getResources()
                .getDisplayMetrics();
        int height, displayHeight;
        float density, displayDensity;

        height = metrics.heightPixels;
        density = metrics.density;

        displayHeight = metrics.heightPixels;
        displayDensity = metrics.density;

        int i;
        String currentKey;

        LinearLayout cl = (LinearLayout) mView
                .findViewById(R.id.dayblocksLayout);
        int cls = 0;

        // cls is incremented before use, so the rows are numbered 1 to 20. That gives placeholder
        // text CLASS1 to CLASS20 and tags Z1 to Z20.
        for (i = 0; i < 20; i++) {
            cls++;

            currentKey = "CLASS" + cls;

            // PROGRAMMATIC BLOCK CONTAINER
            LinearLayout ll = new LinearLayout(getActivity());
            // Each row is horizontal. It holds the start time, the end time, a colored divider and
            // then the class label, and its weight of 1 shares the column height.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            ll.setLayoutParams(llParams);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            TextView sv = new TextView(getActivity());
            sv.setText("8:00");
            // Sizes are given in raw pixels multiplied by density, so the text keeps the same
            // physical size across screens.
            sv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * density);
            sv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            sv.setGravity(Gravity.TOP | Gravity.LEFT);
            // The start time takes a fixed 35 dp column and the end time a fixed 45 dp column, so
            // the times line up from row to row.
            sv.setLayoutParams(new LinearLayout.LayoutParams((int) (35 * density), // width,
                    // height
                    LinearLayout.LayoutParams.MATCH_PARENT));

            TextView ev = new TextView(getActivity());
            ev.setText("4:00");
            ev.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * density);
            ev.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            ev.setGravity(Gravity.TOP | Gravity.RIGHT);
            ev.setLayoutParams(new LinearLayout.LayoutParams((int) (45 * density), // width,
                    // height
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // The label has weight 1, so it takes the width left over after the two time columns
            // and the divider.
            final TextView tv = new TextView(getActivity());
            tv.setText(currentKey);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * density);
            tv.setMaxLines(3);
            tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // Negative extra spacing pulls the label's up to three lines closer together.
            tv.setLineSpacing(-3 * density, 1.0f);
            tv.setGravity(Gravity.TOP | Gravity.LEFT);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, // width,
                    // height
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // notesView and reminderView read this tag back as the block key. setReminder finds a
            // block by identity in zoneLabels instead.
            tv.setTag("Z" + cls);
            tv.setPadding((int) (5 * density), 0, 0, 0);

            // These black colors are placeholders; showInfoForDate repaints every row's colors for
            // the day.
            sv.setTextColor(Color.BLACK);
            ev.setTextColor(Color.BLACK);
            tv.setTextColor(Color.BLACK);

            // The add order keeps all the lists aligned, so index i refers to the same block in
            // each.
            zoneStarts.add(sv);
            zoneLabels.add(tv);
            zoneEnds.add(ev);

            ll.addView(sv);
            ll.addView(ev);

            View divider = new View(getActivity());

            // The initial divider shade follows dark mode. showInfoForDate later replaces it with
            // the block's color or a neutral shade.
            divider.setBackgroundColor(Color.parseColor(AppSettings.sharedSettings().isDarkModeOn() ? "#222222" : "#e8e8e8"));
            divider.setLayoutParams(new LinearLayout.LayoutParams((int) (2 * density), LinearLayout.LayoutParams.MATCH_PARENT));
            ll.addView(divider);

            zoneDividers.add(divider);

            ll.addView(tv);
            // The first row gets no separator above it, which keeps the separators strictly
            // between rows.
            if (i > 0) {
                View bdivider = new View(getActivity());

                bdivider.setBackgroundColor(Color.parseColor(AppSettings.sharedSettings().isDarkModeOn() ? "#111111" : "#f4f4f4"));

                bdivider.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density)));
                cl.addView(bdivider);

                blockDividers.add(bdivider);
            }

            cl.addView(ll);

            zoneBlocks.add(ll);
        }


        // The medium sans-serif face for the day-type label is set only on API levels above
        // KITKAT_WATCH.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            TextView tv = (TextView) mView
                    .findViewById(R.id.dayType);
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        // showInfoForDate unregisters this listener around its own preference writes and then
        // registers it again.
        settings.registerOnSharedPreferenceChangeListener(this);
        courseInfoMgr = CourseInfo.sharedCourseInfo();

        // On the block area, a horizontal swipe changes the day and vertical swipes do nothing.
        // Taps and long presses are resolved by position in tapped and longPress.
        mView.setOnTouchListener(new OnFlingGestureListener() {
            @Override
            public void onRightToLeft() {
                nextDay(null);
            }

            @Override
            public void onBottomToTop() {
            }

            @Override
            public void handleLongPress(MotionEvent e) {
                Calendar gestureDate = (Calendar) currentDate.clone();
                longPress(e);
            }

            @Override
            public boolean handleTap(MotionEvent e) {
                return tapped(e);
            }

            @Override
            public void onLeftToRight() {
                prevDay(null);
            }

            @Override
            public void onTopToBottom() {
            }

        });

        // On the HTML info box, both a tap and a long press open the day-detail overlay, while
        // horizontal swipes still change the day.
        mView.findViewById(R.id.dayInfo).setOnTouchListener(
            new OnFlingGestureListener() {
                @Override
                public void onRightToLeft() {
                    nextDay(null);
                }

                @Override
                public void onBottomToTop() {
                }

                @Override
                public void handleLongPress(MotionEvent e) {
                    showDetail();
                }

                @Override
                public boolean handleTap(MotionEvent e) {
                    showDetail();
                    return true;
                }

                @Override
                public void onLeftToRight() {
                    prevDay(null);
                }

                @Override
                public void onTopToBottom() {
                }

            });


        // The watermark is taken from the asset named by the school file prefix plus
        // "watermark.png". An IOException, such as a missing asset, only prints its trace and
        // leaves the image view as it was.
        String APPNAME = AgendaApplication.appname;
        if (APPNAME.length() > 0) {
            AssetManager assetManager = getActivity().getAssets();
            InputStream istr;
            Bitmap bitmap;

            try {
                istr = assetManager.open(MySchoolDay.app.filePrefix() + "watermark.png");

                ImageView imgView = (ImageView) mView
                        .findViewById(R.id.DayLogoView);
                bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                imgView.setImageBitmap(bitmap);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // On the calendar-options button, both a tap and a long press close any open overlay
        // before showing CalendarOptions. Swipes are ignored.
        mView.findViewById(R.id.calendarOptions).setOnTouchListener(new OnFlingGestureListener() {
            @Override
            public void onRightToLeft() {

            }

            @Override
            public void onBottomToTop() {

            }

            @Override
            public void handleLongPress(MotionEvent e) {
                MySchoolDay.calendarModule.closeOverlay();
                MySchoolDay.calendarModule.showFragmentOverlay(new CalendarOptions(), getActivity().getResources().getString(R.string.str_calendaroptions), "", false);
            }

            @Override
            public boolean handleTap(MotionEvent e) {
                MySchoolDay.calendarModule.closeOverlay();
                MySchoolDay.calendarModule.showFragmentOverlay(new CalendarOptions(), getActivity().getResources().getString(R.string.str_calendaroptions), "", false);
                return true;
            }

            @Override
            public void onLeftToRight() {

            }

            @Override
            public void onTopToBottom() {

            }
        });

        // Publishes this instance through a static field so that other modules can call its
        // methods.
        MySchoolDay.dayView = this;

        return mView;
    }

    /**
     * Takes the shared calendar's own currentDate object, so later nextDay and prevDay calls
     * change that same Calendar in place. The redraw is skipped while courseInfoMgr is still null,
     * which is the case before onCreateView has set it.
     */
    @Override
    public void refresh() {
        // This fallback is overwritten a few lines down by theCalendar.currentDate.
        if (currentDate == null) {
            currentDate = Calendar.getInstance();
        }

        if (theCalendar == null) {
            theCalendar = PCoreFlexCalendar.sharedCalendar();
        }

        currentDate = theCalendar.currentDate;

        if (courseInfoMgr != null) {
            showInfoForDate(currentDate);
        }

    }

    /**
     * Repeats the watermark load from onCreateView. It also catches any other exception, so a
     * failure here leaves the logo unchanged rather than ending the call.
     */
    @Override
    public void refreshLogo(){
        String APPNAME = AgendaApplication.appname;
        if (APPNAME.length() > 0) {
            AssetManager assetManager = getActivity().getAssets();
            InputStream istr;
            Bitmap bitmap;

            try {
                istr = assetManager.open(MySchoolDay.app.filePrefix() + "watermark.png");

                ImageView imgView = (ImageView) mView
                        .findViewById(R.id.DayLogoView);
                bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                imgView.setImageBitmap(bitmap);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (IOException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws each time the fragment comes back, so the screen follows any date or data change
     * made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();

    }

    /**
     * Opens AllTodos with the fixed class string "1-3", along with the school's app color and
     * school key.
     */
    public void showToDos() {
        Intent toDoIntent = new Intent(getActivity(), AllTodos.class);

        String cls = "1-3";

        toDoIntent.putExtra("CLASSNAME", cls);
        toDoIntent.putExtra("APPCOLOR", MySchoolDay.app.currentSchoolProfile.appColor );
        toDoIntent.putExtra("APPNAME", MySchoolDay.app.currentSchoolProfile.schoolKey );

        startActivity(toDoIntent);
    }

    /**
     * Compares raw screen coordinates with the view's on-screen box, with its edges counted as
     * inside. For example, a row at screen y 300 and 120 px tall accepts y from 300 to 420.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        if (rx < x || rx > x + w || ry < y || ry > y + h) {
            return false;
        }

        return true;
    }

    /**
     * Escapes HTML special characters for use in generated markup, so "<b>" becomes "&lt;b&gt;". A
     * null input returns null.
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Reloads the timetable and redraws for any returning activity, whatever the request or result
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        theCalendar.loadTimetable();
        showInfoForDate(currentDate);
    }

    /**
     * The help page comes from the help.html asset. Nothing is shown while
     * MySchoolDay.calendarModule is null.
     */
    public void showHelp(View v) {
        savedDate = currentDate;

        if (null != MySchoolDay.calendarModule)
            MySchoolDay.calendarModule.showOverlay("", loadTextFile("help.html"), false);
    }

    /**
     * Two separate "now" Calendars are created here. showInfoForDate sets currentDate to the
     * second one, so savedDate keeps the first.
     */
    public void showToday(View v) {
        currentDate = Calendar.getInstance();
        savedDate = currentDate;
        showInfoForDate(Calendar.getInstance());
    }

    /**
     * Labels with empty text open nothing. Otherwise a new TabbedNotes is added to
     * module_container with the class name and with the label's tag as its block key.
     */
    public void notesView(View v, String className) {
        savedDate = currentDate;
        if (!((TextView) v).getText().equals("")) {
            TabbedNotes newFragment = new TabbedNotes();
            newFragment.className = className;
            newFragment.blockKey = (String) v.getTag();
            if (!newFragment.isAdded())
                getFragmentManager().beginTransaction().add(R.id.module_container, newFragment).commit();

            newFragment.refresh();
        }
    }

    /**
     * Same as notesView, except that the new TabbedNotes also gets preference 4.
     */
    public void reminderView(View v, String className) {
        savedDate = currentDate;
        if (!((TextView) v).getText().equals("")) {
            TabbedNotes newFragment = new TabbedNotes();
            newFragment.className = className;
            newFragment.blockKey = (String) v.getTag();
            newFragment.preference = 4;
            if (!newFragment.isAdded())
                getFragmentManager().beginTransaction().add(R.id.module_container, newFragment).commit();

            newFragment.refresh();
        }
    }

    /**
     * Changes the Calendar in place, so month and year rollover come from Calendar.add; the last
     * day of a month steps to the first of the next. The view argument is unused, so the gesture
     * handlers pass null.
     */
    public void nextDay(View v) {
        currentDate.add(Calendar.DAY_OF_MONTH, 1);
        showInfoForDate(currentDate);
    }

    /**
     * The mirror of nextDay: it steps back one day in place, rolling back across month and year
     * ends.
     */
    public void prevDay(View v) {
        currentDate.add(Calendar.DAY_OF_MONTH, -1);
        showInfoForDate(currentDate);
    }

    /**
     * Opens the system calendar's event editor for the block whose label was passed in. The event
     * runs one hour from 8:00 AM on the current date, and its description is the school key plus
     * "." plus the block key. Nothing happens on API levels up to HONEYCOMB_MR2.
     */
    public void setReminder(View v) {
        Intent calIntent;
        Calendar beginTime;
        Calendar endTime;
        TextView tv;

        tv = (TextView) v;

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

                String blockKey = "Z1";
                // The block is found by comparing the view's identity with each entry of
                // zoneLabels, and it falls back to "Z1" when nothing matches. The label at index
                // 2, for example, gives "Z3".
                for (int i = 0; i < theCalendar.zonesMax; i++) {
                    if (zoneLabels.get(i) == tv)
                        blockKey = "Z" + (i + 1);
                }

                Calendar calDate = (Calendar) currentDate.clone();
                // Setting HOUR together with AM_PM gives 8:00 AM on the 12-hour clock. The clone
                // leaves currentDate untouched.
                calDate.set(Calendar.HOUR, 8);
                calDate.set(Calendar.MINUTE, 0);
                calDate.set(Calendar.AM_PM, Calendar.AM);

                beginTime = (Calendar) calDate.clone();

                endTime = (Calendar) beginTime.clone();
                endTime.add(Calendar.HOUR, 1);

                savedDate = currentDate;

                calIntent = new Intent(Intent.ACTION_EDIT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                        .putExtra(CalendarContract.Events.TITLE, tv.getText())
                        .putExtra(CalendarContract.Events.DESCRIPTION,
                                MySchoolDay.app.currentSchoolProfile.schoolKey + "."
                                        + blockKey);

                startActivity(calIntent);
            }
        } catch (ActivityNotFoundException ex) {
            AlertDialog.Builder dlgAlert;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dlgAlert = new AlertDialog.Builder(getActivity(),
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } else {
                // this uses the deprecated constructor w/o theme
                dlgAlert = new AlertDialog.Builder(getActivity());
            }

            dlgAlert.setMessage(getString(R.string.str_unabletoaddreminder));
            dlgAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss the dialog
                        }
                    });

            dlgAlert.show();
        }
    }

    /**
     * Edits the single stored event for one block on one date, in a dialog with a choice spinner
     * and a free-text field. Saving and deleting both write SharedPreferences and then redraw the
     * day shown in the fragment.
     */
    public void addBlockEvent(Calendar currentDate, String blockKey) {
        AlertDialog dialog;
        Spinner eventSpinner;
        EditText eventText;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View blockEventView = inflater.inflate(R.layout.blockeventadder, null);
        // The key has the form "yyyy-MM-dd.EVENT.Zn". showUpcoming reads the same form back for
        // each block.
        final String key = df.format(currentDate.getTime()) + ".EVENT." + blockKey;

        eventSpinner = (Spinner) blockEventView.findViewById(R.id.eventSpinner);
        eventText = (EditText) blockEventView.findViewById(R.id.eventUserEntered);

        List<String> spinnerArray = blockEventChoices(currentDate, blockKey);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dark_spinner_item,
                spinnerArray);

        eventSpinner.setAdapter(adapter);

        // Get the value saved if any and set the text field to that value
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Shows any stored event in the text field, or an empty field when there is none.
        String event = settings.getString(key, "");
        eventText.setText(event);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            // this uses the deprecated constructor w/o theme
            dialog = new AlertDialog.Builder(getActivity()).create();
        }

        // The title is whichever class tapped or longPress recorded last, not a value derived from
        // blockKey.
        dialog.setTitle(longPressedClass);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_saveevent),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Typed text overrides the spinner choice; the spinner's value is used
                        // only when the field is blank after trimming.
                        String spinnerEvent = String.valueOf(eventSpinner.getSelectedItem()).trim();
                        String savedEvent = eventText.getText().toString().trim();
                        if (!savedEvent.isEmpty())
                            spinnerEvent = savedEvent;
                        // An empty choice or the literal "-- NONE --" removes the key instead of
                        // storing it, so the block shows no event.
                        if (spinnerEvent.isEmpty() || spinnerEvent.equals("-- NONE --")) {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            settings.edit().remove(key).commit();
                            // The qualified field is needed here because the method's currentDate
                            // parameter hides the field.
                            showInfoForDate(DayView.this.currentDate);
                        } else {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            settings.edit().putString(key, spinnerEvent).commit();
                            showInfoForDate(DayView.this.currentDate);
                        }
                    }
                });
        // Delete removes the stored event whatever the spinner and text field hold.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.str_Delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        settings.edit().remove(key).commit();
                        showInfoForDate(DayView.this.currentDate);
                    }
                });
        dialog.setView(blockEventView);

        dialog.show();

    }

    /**
     * The choices for a block's event on currentDate: each class of the day's event list with its
     * entry for the block's zone, then the general kinds of event.
     */
    public List<String> blockEventChoices(Calendar currentDate, String blockKey) {
        List<String> spinnerArray = new ArrayList<String>();
        String dayName = "";
        String listName = "";

        // The weekday is mapped to fixed English names to form the list key, such as
        // "eventlist_Monday". The key does not depend on the device locale.
        int d = currentDate.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY == d) {
            dayName = "Monday";
        } else if (Calendar.TUESDAY == d) {
            dayName = "Tuesday";
        } else if (Calendar.WEDNESDAY == d) {
            dayName = "Wednesday";
        } else if (Calendar.THURSDAY == d) {
            dayName = "Thursday";
        } else if (Calendar.FRIDAY == d) {
            dayName = "Friday";
        } else if (Calendar.SATURDAY == d) {
            dayName = "Saturday";
        } else if (Calendar.SUNDAY == d) {
            dayName = "Sunday";
        }
        listName = "eventlist_" + dayName;
        String eventList = MySchoolDay.app.currentSchoolProfile.eventLists.get(listName);
        // Entries are separated by "$$". Each entry is then split on commas with limit -1, so
        // trailing empty fields are kept and still count toward the length.
        String[] entries = eventList.split("\\$\\$");
        for (String classInfo : entries) {
            // The zone number is the text after "Z": "Z3" splits into "" and "3", which gives 3.
            Integer zone = Integer.valueOf(blockKey.split("Z")[1]);
            String[] items = classInfo.split(",", -1);
            // Only entries with a field at the zone's position contribute. With blockKey "Z3", the
            // entry "Math,a,b,c" adds "Math: c", while "Art,x" is skipped.
            if (items.length > zone)
                spinnerArray.add(items[0] + ": " + items[zone]);
        }

        // These general kinds of event always follow the class entries, with the "none" choice
        // last.
        String[] extra = {
                getString(R.string.str_elist_assignment),
                getString(R.string.str_elist_test),
                getString(R.string.str_elist_quiz),
                getString(R.string.str_elist_exam),
                getString(R.string.str_elist_review),
                getString(R.string.str_elist_practice),
                getString(R.string.str_elist_rehearsal),
                getString(R.string.str_elist_performance),
                getString(R.string.str_elist_assembly),
                getString(R.string.str_elist_fieldtrip),
                getString(R.string.str_elist_none) };

        for (String extraentry : extra) {
            spinnerArray.add(extraentry);
        }

        return spinnerArray;
    }

    /**
     * Resolves a tap on the day view. A tap inside the info box opens the day detail, and a tap on
     * a block row opens that block's notes. It returns true once it has handled the tap, including
     * a tap that hits no row or falls on a special day. It returns false only after an exception,
     * which it logs.
     */
    public boolean tapped(MotionEvent ev) {
        try {
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            float ACTION_OVERFLOW_HIEGHT_DP = 60;

            int actionbarHeight = Math
                    .round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, ACTION_OVERFLOW_HIEGHT_DP,
                            getResources().getDisplayMetrics()));

            // Get bounding rectangle of the infobox element
            Rect infoHitRect = new Rect();
            // The hit rectangle is in the parent's coordinates, and it is compared with the
            // event's view-relative coordinates.
            mView.findViewById(R.id.dayInfo).getHitRect(infoHitRect);

            if (infoHitRect.contains(x, y)) {
                showDetail();
                return true;
            }

            // y is shifted down by the calendar header's height before rows are matched with the
            // on-screen boxes that isViewContains reads. x is used unshifted.
            y += MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header).getHeight();

            // On special days block taps open nothing, although the tap still counts as handled.
            if (theCalendar.isSpecialDay())
                return true;

            TextView tv;

            // The first row whose box contains the point wins, and its class is looked up in
            // classForBlock under the row's "Z" key.
            for (int i = 0; i < theCalendar.zonesMax; i++) {
                tv = (TextView) zoneLabels.get(i);

                LinearLayout test = (LinearLayout) zoneBlocks.get(i);

                if (isViewContains(test, x, y)) {

                    int index = i + 1;
                    longPressedZoneKey = "Z" + String.valueOf(index);
                    longPressedClass = theCalendar.classForBlock
                            .get(longPressedZoneKey);

                    notesView(tv, longPressedClass);

                    return true;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e("tapped", ex.toString());
        }

        return false;
    }

    /**
     * The long-press counterpart of tapped: it uses the same hit tests but opens reminderView for
     * the matched block. Any exception ends the call without effect.
     */
    public void longPress(MotionEvent ev) {
        try {
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            float ACTION_OVERFLOW_HIEGHT_DP = 60;

            int actionbarHeight = Math
                    .round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, ACTION_OVERFLOW_HIEGHT_DP,
                            getResources().getDisplayMetrics()));

            // Get bounding rectangle of the infobox element
            Rect infoHitRect = new Rect();
            mView.findViewById(R.id.dayInfo).getHitRect(infoHitRect);

            if (infoHitRect.contains(x, y)) {
                showDetail();
                return;
            }

            y += MySchoolDay.calendarModule.getView().findViewById(R.id.module_calendar_header).getHeight();

            if (theCalendar.isSpecialDay())
                return;

            TextView tv;

            for (int i = 0; i < theCalendar.zonesMax; i++) {
                tv = (TextView) zoneLabels.get(i);

                LinearLayout test = (LinearLayout) zoneBlocks.get(i);

                if (isViewContains(test, x, y)) {

                    int index = i + 1;
                    longPressedZoneKey = "Z" + String.valueOf(index);
                    longPressedClass = theCalendar.classForBlock
                            .get(longPressedZoneKey);
                    reminderView(tv, longPressedClass);
                    return;
                }
            }
        } catch (Exception ex) {
        }

        return;
    }

    /**
     * Builds an HTML summary of 46 days, from today up to 45 days ahead, starting from the real
     * date rather than the one on screen. For each day it moves the shared calendar there and
     * collects that day's events and stored block events. It then restores the shared calendar to
     * currentDate and shows the result in the overlay.
     */
    public void showUpcoming() {

        final String[] zoneNames = { "Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7",
                "Z8", "Z9", "Z10", "Z11", "Z12" };

        Calendar todaysDate = Calendar.getInstance();

        Calendar baseDate = currentDate;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String content = "";
        for (int i = 0; i <= 45; i++) {

            // Moving the shared calendar replaces allEvents, blocks and dayType with those of the
            // walked day. That is why the starting date is restored after the loop.
            theCalendar.date(todaysDate);

            Boolean blockFlag = false;

            ArrayList eventStrings = new ArrayList(3);
            ArrayList zoneStrings = new ArrayList(10);

            // Any event on the day marks it as having content, even one whose text turns out
            // blank.
            for (SchoolEvent event : theCalendar.allEvents) {

                String category = "";
                String eventDetail = "";
                String style = "";
                String time = "";

                if (event.category != null && event.category.length() > 0)
                    category = "[" + htmlText(event.category) + "]";

                if (event.color != null && event.color.length() > 0) {
                    String ColorHash = event.color;

                    // The alpha channel is dropped and half transparency is used instead: an event
                    // color "#FF0000" becomes rgba(255,0,0,0.5).
                    int c = Color.parseColor(ColorHash);
                    String red = Integer.toString(Color.red(c));
                    String green = Integer.toString(Color.green(c));
                    String blue = Integer.toString(Color.blue(c));
                    style = "background-color: rgba(" + red + "," + green + "," + blue + ",0.5)";
                }

                if (event.detail != null && event.detail.length() > 0)
                    eventDetail = event.detail;

                // Event times are shown converted by HGACoreUtils.timeString24to12 after an "@".
                if (event.time != null && event.time.length() > 0)
                    time = "@" + HGACoreUtils.timeString24to12(event.time);

                String eventString = String
                        .format(
                                "<span style='%s'>%s %s <em>%s %s</em></span>",
                                style, category, htmlText(event.title), eventDetail,
                                time);

                eventStrings.add(eventString);
                blockFlag = true;
            }

            String eventZone;

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            for (int d = 0; d < theCalendar.zonesMax; d++) {

                eventZone = zoneNames[d];

                // The key form is the one addBlockEvent writes, built from the walked day's date
                // and each block key up to zonesMax.
                String text = settings.getString(df.format(todaysDate.getTime()) + ".EVENT." + eventZone, "");

                if (!text.isEmpty()) {
                    blockFlag = true;
                    // Each block event shows its text, then the block's start time and, in
                    // parentheses, the block's class.
                    zoneStrings.add(text + "<br />"
                            + theCalendar.blockStart.get(eventZone) + "&nbsp;("
                            + theCalendar.classForBlock.get(eventZone) + ")");
                }
            }



            // When the day type names a special day, the special day's name is shown in its place.
            String dayTypeString = theCalendar.dayType;
            if (theCalendar.dictSpecialDays.get(dayTypeString) != null)
                dayTypeString = theCalendar.dictSpecialDays
                        .get(theCalendar.dayType);

            String dayURL = new SimpleDateFormat("yyyy-MM-dd")
                    .format(todaysDate.getTime());

            // Today and tomorrow always get a heading, even with nothing listed. Later days get
            // one only when blockFlag is set. The "#%06X" mask keeps the RGB part of appColor, so
            // 0xFF3366CC prints as "#3366CC".
            if (i == 0)
                content += "<div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: "
                        + String.format("#%06X", 0xFFFFFF & (MySchoolDay.app.currentSchoolProfile.appColor))
                        + ";'>TODAY ("
                        + dayTypeString
                        + ")"
                        + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>"
                        + "<a href='didtap://upcoming/" + dayURL
                        + "' style='text-decoration: none;'>Go</a></div></div>";
            else if (i == 1)
                content += "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: "
                        + String.format("#%06X", 0xFFFFFF & (MySchoolDay.app.currentSchoolProfile.appColor))
                        + ";'>TOMORROW ("
                        + dayTypeString
                        + ")"
                        + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>"
                        + "<a href='didtap://upcoming/" + dayURL
                        + "' style='text-decoration: none;'>Go</a></div></div>";
            else if (blockFlag)
                content += "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: "
                        + String.format("#%06X", 0xFFFFFF & (MySchoolDay.app.currentSchoolProfile.appColor))
                        + ";'>"
                        + theCalendar.dateString
                        + " ("
                        + dayTypeString
                        + ")"
                        + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>"
                        + "<a href='didtap://upcoming/" + dayURL
                        + "' style='text-decoration: none;'>Go</a></div></div>";

            // School events go in a disc list and block events in a circle list. Lines that are
            // blank after trimming are left out.
            if (blockFlag) {

                if (eventStrings.size() > 0) {

                    content += "<ul style='list-style-type: disc;'>";
                    for (int n = 0; n < eventStrings.size(); n++) {
                        String line = (String) eventStrings.get(n);
                        if (!line.trim().isEmpty())
                            content += "<li>" + line + "</li>";
                    }

                    content += "</ul>";
                }

                if (zoneStrings.size() > 0) {

                    content += "<ul style='list-style-type: circle;'>";
                    for (int n = 0; n < zoneStrings.size(); n++) {
                        String line = (String) zoneStrings.get(n);
                        if (!line.trim().isEmpty())
                            content += "<li>" + line + "</li>";
                    }

                    content += "</ul>";
                }

            }

            // Advances the walking date by one day, with Calendar handling month ends.
            todaysDate.add(Calendar.DATE, +1);
        }

        theCalendar.date(baseDate);

        MySchoolDay.calendarModule.showOverlay(getString(R.string.str_qb_upcoming), content, false);
    }

    /**
     * Spinner position 0 means no color. Any other position is taken as an index into
     * HGACoreUtils.colorArray and formatted as "#RRGGBB" with alpha dropped.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        if (pos > 0)
            localEventColor = String.format("#%06X",
                    0xFFFFFF & (HGACoreUtils.colorArray[pos]));
        else
            localEventColor = "";
    }

    /**
     * Shows a dialog listing the current day's local events and taking a new one: text, a color
     * from the spinner and a time. Save appends the event to theCalendar.localEvents, persists it
     * through saveLocalEvents and redraws. Done only closes the dialog.
     */
    public void addLocalEvent(View v) {
        AlertDialog dialog;
        Spinner eventSpinner;
        EditText eventText;
        TimePicker timePicker;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View blockEventView = inflater.inflate(
                R.layout.localeventadder, null);
        final String key = df.format(currentDate.getTime())
                + ".LOCALEVENTS";

        eventSpinner = (Spinner) blockEventView.findViewById(R.id.eventColor);
        eventText = (EditText) blockEventView.findViewById(R.id.localEvent);
        timePicker = (TimePicker) blockEventView
                .findViewById(R.id.timePickerLE);

        List<String> spinnerArray = new ArrayList<String>();

        String[] colorArray = getResources().getStringArray(R.array.colorNames);
        ArrayList<String> colorList = new ArrayList<String>();

        colorList.addAll(Arrays.asList(colorArray));

        // Every color name from the colorNames resource becomes one row of the color spinner.
        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(
                getActivity(), R.layout.color_spinner_rows, colorList,
                getResources());
        // Drop down style
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Attaching data adapter to spinner
        eventSpinner.setAdapter(colorAdapter);

        eventSpinner.setSelection(0); // default to clear (no color selected)

        // Selection changes go to onItemSelected, which sets the localEventColor used on Save.
        eventSpinner.setOnItemSelectedListener(this); // see onItemSelected()

        ListView eventList = (ListView) blockEventView
                .findViewById(R.id.event_list);
        // The list shows theCalendar.localEvents as it stands for the day the calendar currently
        // holds.
        LocalEventAdapter adapter = new LocalEventAdapter(getActivity(),
                theCalendar.localEvents, theCalendar);
        eventList.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            // this uses the deprecated constructor w/o theme
            dialog = new AlertDialog.Builder(getActivity()).create();
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_saveevent),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String timeString;

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                        // TimePicker.getHour and getMinute exist from API 23. Older levels use the
                        // deprecated getters, and both paths give a 24-hour "HH:mm", such as
                        // "09:05".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            timeString = String.format("%02d:%02d", timePicker.getHour(), timePicker.getMinute());
                        } else {
                            timeString = String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        }
                        // The new event takes the typed text, the color last chosen in the spinner
                        // and the formatted time.
                        theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(), "", localEventColor, "", timeString));

                        theCalendar.saveLocalEvents();

                        showInfoForDate(currentDate);

                    }
                });

        dialog.setView(blockEventView);

        dialog.show();

    }


    /**
     * Lets a layout click handler with a View argument reach showDetail.
     */
    public void showDetail(View v) {
        showDetail();
    }

    /**
     * Opens the overlay titled with the calendar's dateString and filled with its dayDetailHTML.
     * It fetches the shared calendar first if the field is still null.
     */
    public void showDetail() {

        if (theCalendar == null)
            theCalendar = PCoreFlexCalendar.sharedCalendar();


        if (null != MySchoolDay.calendarModule)
            MySchoolDay.calendarModule
                    .showOverlay(theCalendar.dateString,
                            theCalendar.dayDetailHTML(), false);

    }

    /**
     * Stores selectedDate itself as currentDate and moves the shared calendar there. The
     * repainting that follows happens only while the fragment has a view, so before onCreateView
     * completes only the date state changes.
     */
    public void showInfoForDate(Calendar selectedDate) {
        currentDate = selectedDate;
        theCalendar.date(selectedDate);

        if (getView() != null) {

            // The options button takes the school's app color, with black text and icon on a light
            // color and white on a dark one.
            LinearLayout calOpLayout = (LinearLayout) getView().findViewById(R.id.calendarOptionsContainer);
            TextView calOpText = (TextView) getView().findViewById(R.id.calendarOptions);
            HGSCalendarOptionsIcon calOpIcon = (HGSCalendarOptionsIcon) getView().findViewById(R.id.calendarOptionsIcon);

            ((GradientDrawable) calOpLayout.getBackground()).setColor(MySchoolDay.app.currentSchoolProfile.appColor);

            if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                calOpText.setTextColor(Color.BLACK);
                calOpIcon.iconColor = Color.BLACK;
            } else {
                calOpText.setTextColor(Color.WHITE);
                calOpIcon.iconColor = Color.WHITE;
            }

            calOpText.setTypeface( FontCache.getFont("nunito-regular"));

            getView().findViewById(R.id.dayTypeCorner).setBackgroundColor(MySchoolDay.app.currentSchoolProfile.appColor);

            getView().findViewById(R.id.RelativeLayout1).setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);

            if (null != MySchoolDay.calendarModule) {
                MySchoolDay.calendarModule.updateHeader(currentDate);
                MySchoolDay.calendarModule.setQuickActionIcons();
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // The formatter uses the selected Calendar, so the stored date follows that Calendar's
            // time zone.
            df.setCalendar(selectedDate);

            String dateString = df.format(selectedDate.getTime());
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            // The listener is removed while CURRENTDATE and SAVED are written, so these writes do
            // not reach onSharedPreferenceChanged. It is registered again straight after.
            settings.unregisterOnSharedPreferenceChangeListener(this);
            settings.edit().putString("CURRENTDATE", dateString).commit();
            settings.edit().putBoolean("SAVED", false).commit();
            settings.registerOnSharedPreferenceChangeListener(this);

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            String weekday = sdf.format(selectedDate.getTime());

            sdf = new SimpleDateFormat("MMM dd, yyyy");
            sdf.setCalendar(selectedDate);

            String dateReadable = sdf.format(selectedDate.getTime());

            // Separators are repainted for the current light or dark mode on each redraw.
            for (View bd : (ArrayList<View>) blockDividers) {

                bd.setBackgroundColor(Color.parseColor(AppSettings.sharedSettings().isDarkModeOn() ? "#111111" : "#f4f4f4"));
            }

            // text in middle of screen
            TextView tv = (TextView) mView.findViewById(R.id.dayType);
            // Shows the day's type string in the middle label, colored for the current mode.
            tv.setText("");
            tv.setText(theCalendar.typeString);
            tv.setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_FOREGROUND : MySchoolDay.LIGHTMODE_FOREGROUND);
            ((GradientDrawable) tv.getBackground()).setColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);

            WebView infoBox = (WebView) mView.findViewById(R.id.dayInfo);

            infoBox.setBackgroundColor(Color.TRANSPARENT);

            // By default the info box shows only the calendar's tagString. It is replaced below
            // when the day has events or a channel filter is set.
            String info = "<style>body {background-color: transparent; background: transparent;}</style><div style=\"text-align: center; " + (AppSettings.sharedSettings().isDarkModeOn() ?  "color: #ffcc33; " :  "color: #0000cc; ") + "\">" + theCalendar.tagString + "</div>";

            DisplayMetrics metrics = MySchoolDay.appContext.getResources()
                    .getDisplayMetrics();
            int height;
            float displayDensity = metrics.density;

            height = metrics.heightPixels;
            // The screen height in dp decides how many events fit. For example, 2400 px at density
            // 3.0 is 800 dp.
            float screenDps = height / metrics.density;

            if (theCalendar.allEvents.size() > 0 || (null != MySchoolDay.calendarModule.channelFilter && MySchoolDay.calendarModule.channelFilter.length() > 0 ) ) {
                String infoHtml = "<style>body {background-color: transparent; background: transparent; font-size: 14px;}</style>";

                // A banner names the active filter whenever the filter is set and differs from the
                // show-all label.
                if (null != MySchoolDay.calendarModule.channelFilter && MySchoolDay.calendarModule.channelFilter.length() > 0 && !MySchoolDay.calendarModule.channelFilter.equals(MySchoolDay.app.getResources().getString(R.string.str_showallevents))) {
                    infoHtml = "<style>body {background-color: transparent; background: transparent; font-size: 14px;}</style><div style=\"padding: 4px; margin: 0px; margin-bottom: 4px;  color: #880088;" + (AppSettings.sharedSettings().isDarkModeOn() ? "border: 1px solid #444; background-color: rgba(100,100,100,0.1);" : "border: 1px solid #880088; background-color: rgba(0,0,0,0.1); ") + " border-radius: 16px; text-align: center; \">" + MySchoolDay.app.getResources().getString(R.string.str_showingonly) + "&nbsp;" + htmlText(MySchoolDay.calendarModule.channelFilter) + "</div>";
                }

                // taller screens show one more event
                final int reducedEventCount = screenDps > 600 ? 3 : 2;

                // Special days allow up to zonesMax events, and the limit is then cut down to the
                // number of events. Example: 5 events on a 500 dp screen gives a limit of 2 and a
                // "+3" line.
                int limit = reducedEventCount;
                if (theCalendar.isSpecialDay())
                    limit = theCalendar.zonesMax;
                if (limit > theCalendar.allEvents.size())
                    limit = theCalendar.allEvents.size();

                for (int i = 0; i < limit; i++) {
                    SchoolEvent event = theCalendar.allEvents.get(i);

                    String borderColor;
                    String category = "";
                    String time = "";
                    String backgroundColor = AppSettings.sharedSettings().isDarkModeOn() ? "#000000" : "#ffffff";

                    // Titles and categories are escaped, but the detail and time strings are
                    // inserted as they are.
                    String title = htmlText(event.title);

                    if (event.category != null && event.category.length() > 0)
                        category = "<span style=\" font-size: smaller;  color: #880088;\"><em> [" + htmlText(event.category) + "]</em></span>";

                    String style;

                    // A colored event gets its own color as the border and a half-transparent
                    // fill. Otherwise a gray border and a mode-dependent text color are used.
                    if (event.color != null && event.color.length() > 0) {
                        String ColorHash = event.color;
                        String textColor = AppSettings.sharedSettings().isDarkModeOn() ? "color: #ffffff; " : "color: #000000; ";

                        int c = Color.parseColor(ColorHash);
                        String red = Integer.toString(Color.red(c));
                        String green = Integer.toString(Color.green(c));
                        String blue = Integer.toString(Color.blue(c));
                        style = textColor + "border: 2px solid " + ColorHash + "; background-color: rgba(" + red + "," + green + "," + blue + ",0.5);";
                        borderColor = event.color;

                    } else {
                        if (AppSettings.sharedSettings().isDarkModeOn()) {
                            style = "color: #fecc33; border: 2px solid #444; background-color: rgba(100,100,100,0.1);";
                            borderColor = "#444444";
                        } else {
                            style = "color: #0000ff;  border: 2px solid #ccc; background-color: rgba(0,0,0,0.1); ";
                            borderColor = "#888888";
                        }
                    }

                    // An empty time, "0:00" or "00:00" shows no time. Any other time is converted
                    // by HGACoreUtils.timeString24to12.
                    if (event.time != null && event.time.length() > 0 && !event.time.equals("0:00") && !event.time.equals("00:00"))
                        time = "<span style=\" font-size: smaller;  color: #880088;\"><em> @ " + HGACoreUtils.timeString24to12(event.time) + "</em></span>";

                    Boolean displayedEvent = true;

                    // With an active filter other than show-all, events whose category differs
                    // from it are hidden. They still use up places within limit and still count
                    // toward the "+N" line.
                    if ( (null != MySchoolDay.calendarModule.channelFilter && MySchoolDay.calendarModule.channelFilter.length() > 0 && !MySchoolDay.calendarModule.channelFilter.equals(MySchoolDay.app.getResources().getString(R.string.str_showallevents))) && !(event.category != null && event.category.equals(MySchoolDay.calendarModule.channelFilter))  )
                        displayedEvent = false;

                    if (displayedEvent) {
                        String rightPad = "";
                        int padVal = 8;

                        // ellipsis marks events that have more to show
                        if ( (event.detail != null && event.detail.length() > 0) || (event.location != null && event.location.length() > 0) ) {
                            rightPad = "<div style='position: absolute; top: 0px; right: 8px; color: " + borderColor + "; font-size:20px;font-weight:900;'>\u22ef</div>";
                            padVal = 24;
                        }

                        String iconPad = "";
                        // PHONE events lose their category label and get a phone icon, tinted by
                        // rotating its hue by the border color's hue minus 35. A border of
                        // "#880088", with hue 300, rotates by 265 degrees. padVal grows by a
                        // further 16 px.
                        if (event.category != null && event.category.equals("PHONE")) {
                            if (borderColor != null && borderColor.length() > 0) {
                                float[] hsl = {0, 0, 0};
                                ColorUtils.colorToHSL(Color.parseColor(borderColor), hsl);
                                iconPad = "<div style='position: absolute; top: 0px; right: " + padVal + "px; color: " + borderColor + ";'><img src='file:///android_res/drawable/indicatorsmartphone_p.png' width=24 style='-webkit-filter: sepia(100%) saturate(300%) brightness(70%) hue-rotate(" + (hsl[0] - 35) + "deg) opacity(100%);' /></div>";
                            } else {
                                float[] hsl = {0, 0, 0};
                                ColorUtils.colorToHSL(Color.parseColor(borderColor), hsl);
                                iconPad = "<div style='position: absolute; top: 0px; right: " + padVal + "px; color: " + borderColor + ";'><img src='file:///android_res/drawable/indicatorsmartphone_p_black.png' width=24 style='-webkit-filter: opacity(40%);' /></div>";
                            }
                            category = "";
                            padVal += 16;
                        }

                        infoHtml += "<div style=\"padding: 4px; margin: 0px; margin-bottom: 4px; " + style + " border-radius: 18px; font-size: 16px; position: relative; \">" + iconPad + rightPad + "<div style='margin-left:0px;padding-left:4px;display:inline-block;margin-right: " + padVal + "px;'>" + title + time + category + "</div></div></div>";
                    }

                }

                // Counts all events past the limit. A single extra event uses str_plus1other; more
                // use "+N" followed by str_plusother.
                if (theCalendar.allEvents.size() > limit) {
                    infoHtml += "<div style=\"padding: 2px; margin: 0px; " + (AppSettings.sharedSettings().isDarkModeOn() ?  "color: #ffcc33; " :  "color: #0000cc; ") + " text-align: center;  color: #880088; \">"
                            + (theCalendar.allEvents.size() - limit == 1 ? getString(R.string.str_plus1other)
                            : "+" + String.valueOf(theCalendar.allEvents.size() - limit)
                            + getString(R.string.str_plusother)) + "</div>";

                }

                info = infoHtml;
            }

            // Fixsize fonts on hi-def devices
            if (displayDensity > 2F)
                infoBox.setInitialScale(Math.round(displayDensity * 100F));

            // The asset base URL lets relative references in the wrapped HTML resolve against the
            // app's assets.
            infoBox.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(info, false), "text/html", "utf-8", null);

            String classDescription;
            String blockKey;

            // Rows at or past zoneCount are removed from the layout and their parts hidden. With
            // zoneCount 6, rows Z7 to Z20 disappear. Visible rows show the class text from
            // theCalendar.blocks.
            for (int i = 0; i < zoneLabels.size(); i++) {
                blockKey = "Z" + (i + 1);
                classDescription = theCalendar.blocks.get(blockKey);

                if (i >= theCalendar.zoneCount) {
                    ((View) zoneBlocks.get(i)).setVisibility(View.GONE);
                    ((View) zoneLabels.get(i)).setVisibility(View.INVISIBLE);
                    ((View) zoneStarts.get(i)).setVisibility(View.INVISIBLE);
                    ((View) zoneEnds.get(i)).setVisibility(View.INVISIBLE);
                    ((View) zoneDividers.get(i)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) zoneLabels.get(i)).setText(classDescription);
                    ((View) zoneBlocks.get(i)).setVisibility(View.VISIBLE);
                    ((View) zoneLabels.get(i)).setVisibility(View.VISIBLE);
                    ((View) zoneStarts.get(i)).setVisibility(View.VISIBLE);
                    ((View) zoneEnds.get(i)).setVisibility(View.VISIBLE);
                    ((View) zoneDividers.get(i)).setVisibility(View.VISIBLE);
                }
            }

            // Linearlayout, Textviews
            int clr, col, dividerColor;

            // Time cells get the block color at alpha 200, and the divider takes the palette entry
            // at the block's color index.
            for (int i = 0; i < theCalendar.zonesMax; i++) {
                blockKey = "Z" + (i + 1);
                col = theCalendar.colors.get(blockKey);
                int ci = theCalendar.colorIndexes.get(blockKey);

                clr = Color.argb(200, Color.red(col), Color.green(col),
                        Color.blue(col));
                dividerColor = HGACoreUtils.colorArray[ci];

                // A block whose color equals palette entry 0 at alpha 102 keeps that exact color
                // on its time cells, instead of the alpha 200 version.
                int transparentRef = Color.argb(102,
                        Color.red(HGACoreUtils.colorArray[0]),
                        Color.green(HGACoreUtils.colorArray[0]),
                        Color.blue(HGACoreUtils.colorArray[0]));

                if (col == transparentRef) {
                    clr = col;
                }

                // uncolored blocks get a neutral divider and untinted times
                if (col == 0 || ci == 0 || ci > 29) {
                    dividerColor = Color.parseColor(AppSettings.sharedSettings().isDarkModeOn() ? "#222222" : "#e8e8e8");
                    clr = col;
                }

                ((TextView) zoneLabels.get(i)).setBackgroundColor(theCalendar.colors.get(blockKey));

                ((TextView) zoneStarts.get(i)).setBackgroundColor(clr);
                ((TextView) zoneEnds.get(i)).setBackgroundColor(clr);

                ((View) zoneDividers.get(i)).setBackgroundColor(dividerColor);
                ((TextView) zoneLabels.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_FOREGROUND : MySchoolDay.LIGHTMODE_FOREGROUND);

                // Time text stays legible against its cell. Uncolored cells get light gray in dark
                // mode and the light-mode foreground otherwise. Light cells get black or the
                // foreground, and dark cells get white or light gray.
                if (col == 0 || ci == 0 || ci > 29) {
                    if (AppSettings.sharedSettings().isDarkModeOn()) {
                        ((TextView) zoneStarts.get(i)).setTextColor(Color.LTGRAY);
                        ((TextView) zoneEnds.get(i)).setTextColor(Color.LTGRAY);
                    } else {
                        ((TextView) zoneStarts.get(i)).setTextColor(MySchoolDay.LIGHTMODE_FOREGROUND);
                        ((TextView) zoneEnds.get(i)).setTextColor(MySchoolDay.LIGHTMODE_FOREGROUND);
                    }
                } else if (PCoreFlexCalendar.isLightColor(clr)) {
                    ((TextView) zoneStarts.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : MySchoolDay.LIGHTMODE_FOREGROUND);
                    ((TextView) zoneEnds.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : MySchoolDay.LIGHTMODE_FOREGROUND);

                } else {
                    ((TextView) zoneStarts.get(i)).setTextColor(!AppSettings.sharedSettings().isDarkModeOn() ? Color.WHITE: Color.LTGRAY);
                    ((TextView) zoneEnds.get(i)).setTextColor(!AppSettings.sharedSettings().isDarkModeOn() ? Color.WHITE : Color.LTGRAY);
                }

            }
            for (int i = 0; i < theCalendar.zonesMax; i++) {
                blockKey = "Z" + (i + 1);

                ((TextView) zoneStarts.get(i)).setText(theCalendar.blockStart
                        .get(blockKey));

                if (theCalendar.blockEnd.get(blockKey).length() > 0) {
                    ((TextView) zoneEnds.get(i))
                            .setText(" \u2014"
                                    + theCalendar.blockEnd.get(blockKey));
                } else {
                    ((TextView) zoneEnds.get(i)).setText("");
                }
            }

            (mView.findViewById(R.id.LinearLayout1)).requestLayout();

        }
    }

    /**
     * Finds the class whose block window contains the current time and launches the camera to save
     * a photo note under that class's name. Nothing happens when no block matches, when no camera
     * app resolves or when the file cannot be created.
     */
    public void addPhotoNote() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Calendar now = Calendar.getInstance();
            // The current time in minutes since midnight: 10:20 gives 620.
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

            Calendar baseDate = currentDate;

            String className = "";

            // find the class whose block contains the current time
            for (int i = 0; i < zoneLabels.size(); i++) {
                String blockKey = String.format("Z%d", i + 1);
                String startTime = theCalendar.blockStart.get(blockKey);
                String endTime = theCalendar.blockEnd.get(blockKey);

                // The first row's window widens to run from 01:00 to the start of Z2. The last
                // row's window runs from the end of the previous block to 23:59, so the windows
                // cover the whole day.
                if (i == 0) {
                    startTime = "01:00";
                    endTime = theCalendar.blockStart.get("Z2");
                } else if (i == zoneLabels.size() - 1) {
                    startTime = theCalendar.blockEnd.get(String.format("Z%d", i));
                    endTime = "23:59";
                }

                // Rows need a ":" in both times and a non-empty class. Later matches overwrite
                // earlier ones, so the last matching row wins.
                if (startTime.contains(":") && endTime.contains(":") && theCalendar.classForBlock.get(blockKey).length() > 0) {
                    String[] startParts = startTime.split(":");
                    String[] endParts = endTime.split(":");

                    int startHour = Integer.parseInt(startParts[0].trim());
                    int startMinute = Integer.parseInt(startParts[1].trim());
                    int endHour = Integer.parseInt(endParts[0].trim());
                    int endMinute = Integer.parseInt(endParts[1].trim());

                    // early hours after the first block are afternoon times
                    if (startHour < 6 && i > 0)
                        startHour += 12;
                    if (endHour < 6 && i > 0)
                        endHour += 12;

                    // Both window ends are inclusive. A block from "10:05" to "11:00" covers 605
                    // to 660 minutes, so 620 matches.
                    if (startHour * 60 + startMinute <= nowMinutes && nowMinutes <= endHour * 60 + endMinute)
                        className = theCalendar.classForBlock.get(blockKey);
                }
            }

            theCalendar.date(baseDate);

            if (className.length() > 0) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(className);
                    } catch (Exception ex) {
                        // no photo without a file
                    }
                    if (photoFile != null) {
                        // The camera writes to the output URI that ModuleCalendar.cameraOutputUri
                        // returns for the new file. The result comes back through
                        // onActivityResult.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ModuleCalendar.cameraOutputUri(takePictureIntent, photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        }
    }

    /**
     * The same camera launch as addPhotoNote, for a class the caller names. An empty class name
     * does nothing, and file-creation errors are logged.
     */
    public void addPhotoNoteForClass(String className) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && className.length() > 0) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile;
                try {
                    photoFile = createImageFile(className);
                } catch (IOException ex) {
                    Log.e("addPhotoNoteForClass", "Error creating file " + ex.toString());
                    photoFile = null;
                } catch (Exception ex) {
                    Log.e("JSON Parse", "Unknown exception " + ex.toString());
                    photoFile = null;
                }
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ModuleCalendar.cameraOutputUri(takePictureIntent, photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * The file is named schoolKey_className_PHOTONOTE_ with a timestamp. File.createTempFile adds
     * a unique suffix and ".jpg", and it falls back to the system temp directory when
     * getExternalFilesDir returns null.
     */
    private File createImageFile(String className) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = MySchoolDay.app.currentSchoolProfile.schoolKey + "_" + className + "_PHOTONOTE_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(null);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Every link is intercepted and true is returned, so the WebView never loads a page itself.
     * The "feedback" and "absence" links only close the overlay.
     */
    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("didtap://feedback") == 0) {
                    MySchoolDay.calendarModule.closeOverlay();
            } else if (url.indexOf("didtap://absence") == 0) {
                    MySchoolDay.calendarModule.closeOverlay();
            } else if (url.indexOf("didtap://upcoming") == 0) {
                MySchoolDay.calendarModule.closeOverlay();

                String[] parts = url.split("/");
                String chosenDate = parts[parts.length - 1];

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.ENGLISH);
                try {
                    format.parse(chosenDate);
                    Calendar selectedDate = format.getCalendar();
                    showInfoForDate(selectedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                if (url.contains("somePartOfYourUniqueUrl")) {
                    view.loadUrl(url); // In web view
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    startActivity(intent); // Default browser
                }
            }
            return true;
        }
    }

    /**
     * Resolves an HTML img source as a drawable name, first in the app's package and then in the
     * platform's. It returns null when neither has it, and otherwise a drawable bounded to its
     * intrinsic size.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int id;

            id = getResources().getIdentifier(source,
                    "drawable", getActivity().getPackageName());

            if (0 == id) {
                // the drawable resource wasn't found in our package, maybe it
                // is a stock android drawable?
                id = getResources().getIdentifier(source,
                        "drawable", "android");
            }

            if (0 == id) {
                // prevent a crash if the resource still can't be found
                return null;
            } else {
                Drawable d = getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        }
    }

    /**
     * Applies a date chosen in a DatePickerDialog while keeping the current time of day.
     * monthOfYear is zero-based, as Calendar.MONTH expects.
     */
    private class mDateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            Calendar chosenDate = Calendar.getInstance();
            chosenDate.set(Calendar.YEAR, year);
            chosenDate.set(Calendar.MONTH, monthOfYear);
            chosenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            PCoreFlexCalendar cal = PCoreFlexCalendar.sharedCalendar();

            cal.date(chosenDate);

            showInfoForDate(chosenDate);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The streams are left open for the caller to
     * close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // extracts file from asset to destination. Destination is string like
    // "mnt/sdcard/myfile.png"
    private void CopyFromAssetsToStorage(Context context, String assetToExtract, String outFileName)
            throws IOException {

        // Copies an asset to the given path, then flushes and closes both streams.
        InputStream in = context.getAssets().open(assetToExtract);
        OutputStream out = new FileOutputStream(outFileName);
        CopyStream(in,  out );
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Copies in 5 KB chunks and stops when read returns 0 or -1.
     */
    private void CopyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[5*1024];
        int read = in.read(buffer);
        while (read > 0) {
            out.write(buffer, 0, read);
            read = in.read(buffer);
        }
    }

    /**
     * Joins the asset's lines with no separator, so line breaks disappear; in HTML this matters
     * only inside pre blocks. Any failure prints its trace and returns an empty string.
     */
    public String loadTextFile(String textAssetFileName) {
        StringBuilder total;

        try {

            InputStream helpText = getActivity().getAssets().open(textAssetFileName);

            BufferedReader r = new BufferedReader(new InputStreamReader(
                    helpText));
            String line;
            total = new StringBuilder();
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();
            return total.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The about page is about.html, then the school name, then aboutfinal.html. A missing part
     * contributes an empty string.
     */
    public String loadAboutFile() {
        String about = loadTextFile("about.html");

        about += MySchoolDay.app.currentSchoolProfile.schoolname;

        about += loadTextFile("aboutfinal.html");

        return about;
    }

    /**
     * Color.TRANSPARENT counts as dark. Any other color is judged on its RGB channels alone, with
     * alpha ignored.
     */
    public static boolean isDarkColor(int color) {
        if (Color.TRANSPARENT==color)
            return true;

        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // Relative luminance from 0 to 1, with green weighted most. Grey #202020 gives about 0.125
        // and is dark, while #808080 gives about 0.5 and is not.
        double Y = (0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2]) / 255;
        if (Y < 0.2f) {
            // dark
            return true;
        }
        return false;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
    }

    /**
     * Shows two student ID images, numbered by position 0 and 1. Each is loaded from the app's
     * external files directory, or the primary logo is shown when its file is absent.
     */
    public class CustomImageAdapter extends BaseAdapter {
        Context context;
        Bitmap[] data;

        public CustomImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only its image is replaced.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.studentiditem, null);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.idPhoto);

            // The file name is the school key plus "_studentID" plus the position, for example the
            // key followed by "_studentID0".
            String photoPath = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/" + MySchoolDay.app.currentSchoolProfile.schoolKey + "_studentID" + String.valueOf(position);

            File imgFile = new File(photoPath);
            Bitmap myBitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves each dimension while decoding, so a 4000x3000 photo loads as
            // 2000x1500.
            options.inSampleSize = 2;

            if (imgFile.exists()) {
                myBitmap = BitmapFactory.decodeFile(photoPath, options);
            } else {
                myBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.logoprimary, options);
            }

            if (null != myBitmap) {
                // Landscape bitmaps are turned 90 degrees to portrait, so 2000x1500 becomes
                // 1500x2000. A null bitmap leaves the image view as it was.
                if (myBitmap.getWidth() > myBitmap.getHeight()) {
                    // rotate image
                    Matrix matrix = new Matrix();

                    matrix.postRotate(90);

                    myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                    imageView.setImageBitmap(myBitmap);
                } else {
                    imageView.setImageBitmap(myBitmap);
                }
            }

            return convertView;
        }
    }

    private void loadSchoolInfo() throws IOException {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


    }

    /**
     * Returns false, so touches handed to this listener pass on without being consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
