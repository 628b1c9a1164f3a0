/*
 * Runs the app's main screen. It loads the current school profile and every other active school,
 * builds a five-slot bottom tab bar whose fragments come from a per-school modules.json asset, and
 * swaps fragments by tag when a tab is picked. A handler timer ticks once a minute and, on set
 * multiples of the tick count, refreshes calendar updates, the school profile, channel events and
 * course info, while LoadCalendarUpdates pulls each school's calendar changes over HTTP into
 * SchoolDayProvider in the background. Channel subscriptions are stored as a bracketed list string
 * in the default SharedPreferences and mirrored as OneSignal tags. Lifecycle callbacks handle an
 * import from the Downloads folder, push message dialogs, an HTML overlay, permission requests and
 * status-bar colouring, and other classes reach the activity through the static app field.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySchoolDay extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, OneSignal.NotificationOpenedHandler {

    /**
     * Static handle to the running activity, assigned as the first step of onCreate.
     * activeSchools, the channel methods and LoadCalendarUpdates read preferences and the current
     * profile through it, so none of them may run before onCreate has set it.
     */
    public static MySchoolDay app;
    public SwitchStudent studentSwitcher;
    /**
     * Profiles keyed by school key. onCreate fills it for the current school and every active
     * school, and addActiveSchool adds new ones. switchActiveSchool and onActivityResult call get
     * on it without a null check, so every key in activeSchools must have an entry here.
     */
    public ArrayMap<String, PCoreSchoolProfile> schoolProfiles;
    /**
     * The profile the whole screen is built for. filePrefix, remotePrefix, module loading and the
     * tab and status bar colours all read it. onCreate may replace it with the current student's
     * school, and switchActiveSchool replaces it on a school change.
     */
    public PCoreSchoolProfile currentSchoolProfile;
    /**
     * Index of the selected student, read from the "CurrentStudent" preference with 0 as the
     * default when nothing is stored.
     */
    public int currentStudent;
    public static final int DB_VERSION = 6;
    public static final String DB_NAME = "myschoolday";
    public static boolean firstLaunch;
    // TABBAR
    ArrayList<String> moduleNames;
    /**
     * Runs parallel to moduleNames: position i holds the fragment for tab slot i, and
     * moduleNames.get(i) is the tag that fragment is added under. changeFragment and reloadModules
     * both rely on this index match.
     */
    ArrayList<FragmentModule> moduleFragments;
    /**
     * One string-to-string map per object in modules.json, in file order. Each map's "name"
     * decides which fragment type the matching tab slot gets.
     */
    public ArrayList<Map<String, String>> moduleConfig;
    BottomNavigationView moduleTabBar;
    /**
     * The same view object as moduleTabBar, cast to the extended class so that icon size, shifting
     * mode and per-item backgrounds can be set on it.
     */
    public BottomNavigationViewEx myNavBar;
    /**
     * Menu item id selected at startup. loadModules sets it to the calendar slot unless one
     * hard-coded school key points it at a later tab.
     */
    int defaultTabId;
    // BACKGROUND COLORS
    public static final int DARKMODE_BACKGROUND = Color.parseColor("#181818");
    public static final int LIGHTMODE_BACKGROUND = Color.parseColor("#ffffff");
    public static final int DARKMODE_FOREGROUND = Color.parseColor("#eeeeee");
    public static final int LIGHTMODE_FOREGROUND = Color.parseColor("#000000");
    /**
     * Request code that onActivityResult compares against to recognise the result of the school
     * picker for a student.
     */
    private static final int SELECT_SCHOOL_FOR_STUDENT = 12332142;
    // CALENDAR
    public static boolean storagePermission;
    private static final String DEBUG_TAG = "Gestures";
    /**
     * Static guard for showPushMessage: while it is true, further push dialogs are dropped, not
     * queued. Every exit path of the dialog clears it.
     */
    static boolean pushDialogShowing;
    final static int DATE_DIALOG_ID = 999;
    static Context appContext;
    static DayView dayView;
    static ModuleCalendar calendarModule;
    ModuleSidebar moduleSidebar;
    ModuleConfig cfgModule;
    ProgressDialog progress;
    View overlayView;
    PCoreFlexCalendar theCalendar;
    Calendar currentDate;
    Calendar savedDate;
    boolean gettingOrientationChanges;
    ChannelEvents channelEventsMgr;
    CourseInfo courseInfoMgr;
    Map<String,JSONObject> mChannelInfo;
    ArrayList<String> mChannelList;
    ArrayList<HashMap<String, String>> calendarUpdateList;
    ArrayList zoneLabels;
    ArrayList zoneStarts;
    ArrayList zoneEnds;
    /**
     * Blend ratio toward black for light school colours in the status bar; 0.5 means halfway.
     */
    private static float STATUS_BAR_DARKENING = 0.5f;
    int titleColor;

    // setup OneSignal
    boolean handlingPush;
    String APP_ID    = "";
    String SENDER_ID = "";
    String pushId;
    private String extrasPushMessage;
    private String extrasPushTitle;

    Deque<Integer> moduleStack = new ArrayDeque<>();
    /**
     * Tab slot index last shown by changeFragment. It starts at the calendar slot, 1.
     */
    Integer moduleCurrent = 1;

    int quickActionCurrent;

    private Menu mOptionsMenu;

    /**
     * Delay in milliseconds between timer ticks, so updateTicker counts minutes since the activity
     * was created.
     */
    private int mUpdateInterval = 60000; // every minute

    boolean isResuming = false;

    /**
     * Holds the CURRENTDATE preference as it was at onCreate. An empty value means no date was
     * ever stored, and onResume treats that as a first run.
     */
    String firstRunCheck = "";

    private ProgressDialog pDialog;

    private Handler mUpdateHandler;

    /**
     * Runs one tick and then posts itself again after mUpdateInterval on mUpdateHandler. This
     * repeats until stopRepeatingRepeatingTask removes the pending callback in onDestroy.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            mUpdateHandler.postDelayed(mStatusChecker, mUpdateInterval);
        }
    };
    /**
     * Tick counter that updateStatus tests with modulo. Its first tick is 0, so every periodic
     * refresh also runs once right at startup.
     */
    private long updateTicker = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before loadSchoolInfo and the profile setup, because activeSchools reads
        // MySchoolDay.app.currentSchoolProfile and the module code reads MySchoolDay.app.
        MySchoolDay.app = this;

        this.setContentView(R.layout.activity_school_app_view);

        this.getWindow().setWindowAnimations(0);

        appContext = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.this);
        // Captured before anything in this activity can write CURRENTDATE, so onResume can tell a
        // first launch apart from later ones.
        firstRunCheck = prefs.getString("CURRENTDATE", "");
        schoolProfiles = new ArrayMap<>();
        handlingPush = false;
        gettingOrientationChanges = false;
        try {
            loadSchoolInfo();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppSettings appSettings = AppSettings.sharedSettings();
        appSettings.loadSettings(getApplicationContext());
        theCalendar = PCoreFlexCalendar.sharedCalendar();
        theCalendar.context = this.getApplicationContext();
        theCalendar.initCalendar();

        String appname = AgendaApplication.appname;
        // The bundled app's own school is loaded first. activeSchools appends the current school
        // key, so currentSchoolProfile has to be set before the call below.
        currentSchoolProfile = new PCoreSchoolProfile(appname);
        currentSchoolProfile.LoadInfo();
        schoolProfiles.put(currentSchoolProfile.schoolKey, currentSchoolProfile);
        // Loads a profile for each other active school so that switching schools or picking a
        // student's school can look it up in schoolProfiles.
        ArrayList<String> activeSchools = this.activeSchools();
        for (String key : activeSchools) {
            if (!currentSchoolProfile.schoolKey.equals(key)) {
                PCoreSchoolProfile p = new PCoreSchoolProfile(key);
                p.LoadInfo();
                schoolProfiles.put(key, p);
            }
        }

        // If the stored student belongs to another loaded school, that school becomes current
        // before the calendar and channel managers are bound to it. A student whose school is not
        // in schoolProfiles keeps the bundled school.
        this.currentStudent = prefs.getInt("CurrentStudent", 0);
        StudentProfile profile = new StudentProfile(this.currentStudent);
        if (profile != null) {
            if (schoolProfiles != null) {
                if (!profile.schoolKey.equals(currentSchoolProfile.schoolKey)) {
                    if (schoolProfiles.containsKey(profile.schoolKey)) {
                        currentSchoolProfile = schoolProfiles.get(profile.schoolKey);
                    }
                }
            }
        }

        // Calendar setup, the channel events manager and the timetable are built only after the
        // final current school is known, because each depends on it.
        theCalendar.setupCalendar();

        this.channelEventsMgr = new ChannelEvents(this, currentSchoolProfile.schoolKey);

        theCalendar.loadTimetable();
        theCalendar.today();

        channelEventsMgr.LoadUpdates();

        prefs.registerOnSharedPreferenceChangeListener(this);
        // Re-sends a "yes" tag for every locally stored channel, plus the everyone tag, so the
        // push service's tags match local preferences on each launch.
        ArrayList<String> channels = this.subscribedChannels();
        for (String key : channels) {
            OneSignal.sendTag(key,"yes");
        }

        OneSignal.sendTag(this.channelPrefix() + "---EVERYONE---", "yes");

        WebView intro = (WebView) findViewById(R.id.overlayContent);
        intro.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((url.indexOf("didtap://upcoming/")==0)) {
                    // Handle taps on upcoming items
                    String[] tokens = url.split("/");
                    String  date    = tokens[3];
                    closeOverlay();

                    Calendar  cal = Calendar.getInstance();
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        cal.setTime(fmt.parse(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                // use default implementation
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // also setup the CourseInfo manager singleton
        CourseInfo courseInfo = CourseInfo.sharedCourseInfo();

        this.courseInfoMgr = courseInfo;

        // The handler must exist before startRepeatingUpdateTask, because the first run of
        // mStatusChecker posts its next tick on mUpdateHandler.
        mUpdateHandler = new Handler();
        startRepeatingUpdateTask();

        moduleTabBar = (BottomNavigationView) findViewById(R.id.module_tabs);
        myNavBar = (BottomNavigationViewEx)  moduleTabBar;
        // loadModules reads currentSchoolProfile for the file prefix and the absence address, so
        // it runs after the profile has been chosen.
        this.loadModules();
        // The default item is selected before the listener is attached, so this selection does not
        // trigger changeFragment. The calendar slot is then shown explicitly.
        moduleTabBar.setSelectedItemId(defaultTabId);
        this.changeFragment(1);
        moduleTabBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                // The menu item id is mapped back to a slot position, which is the index into
                // moduleNames and moduleFragments.
                Log.d("TAB>>>>>>>>>>>>",String.valueOf(indexOfMenuItem(item.getItemId())));

                myNavBar = (BottomNavigationViewEx)  moduleTabBar;

                for (int i = 0; i < myNavBar.getMenu().size(); i++) {
                    try {
                        if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                        } else {
                        }
                    } catch (Exception e) {}
                }
                changeFragment(indexOfMenuItem(item.getItemId()));
                return true;
            }
        });

        // Rebuilds the local channel list from the push service's tags. The result arrives
        // asynchronously, after the tags above have already been sent from the older local list.
        refreshSubscribedChannels();



        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("debug", "User:" + userId);
                // The player id is kept only once a registration id exists, so pushId stays null
                // until push registration has finished.
                if (registrationId != null) { pushId = userId; }
            }
        });

    }

    /**
     * Returns the lower-cased school key plus an underscore, for example key "Abc" gives "abc_".
     * Asset names such as modules.json and handbook.pdf are looked up under this prefix.
     */
    public String filePrefix() {
        // get the app prefix using this template: app => {app}_
        // if the schoolKey is empty, return empty string
        if (this.currentSchoolProfile.schoolKey.length() > 0) {
            return currentSchoolProfile.schoolKey.toLowerCase() + "_";
        } else {
            return "";
        }
    }

    /**
     * Same result as filePrefix when the current school has a key. Only when the key is empty does
     * it fall back to the given default, so "XYZ" gives "xyz_".
     */
    public String remotePrefix(String defaultPrefix) {
        // Similar to filePrefix but allows specifying a schoolKey in case it's not used locally
        if (this.currentSchoolProfile.schoolKey.length() > 0) {
            return currentSchoolProfile.schoolKey.toLowerCase() + "_";
        } else {
            return (defaultPrefix.toLowerCase() + "_");
        }
    }
    /**
     * Styles the tab bar from the school colour: icons are black on a light app colour and white
     * otherwise, and each item gets a light or dark background drawable.
     */
    public void setTabBarAppearance() {
        int tint = Color.WHITE;
        int size = Math.round(getResources().getDisplayMetrics().density);
        if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
            tint = Color.BLACK;
        }

        myNavBar = (BottomNavigationViewEx)  moduleTabBar;
        for (int i = 0; i < myNavBar.getMenu().size(); i++) {
            try {
                if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                } else {
                }
            } catch (Exception e) {}
        }


        // The bar background is generated from the school colour, so it has to be rebuilt whenever
        // currentSchoolProfile changes, as updateStatusBar and the module loaders do.
        moduleTabBar.setBackground(TabShapeBuilder.generateBackgroundSelectorFromColor(MySchoolDay.app.currentSchoolProfile.appColor));

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked }, // checked
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_pressed },  // pressed
                new int[] { android.R.attr.state_focused },   // focused
                new int[] { android.R.attr.state_selected }  // selected
        };
        // The checked state gets the full tint, and the unchecked state gets the same tint at
        // alpha 150 out of 255, roughly 59% opacity, so unselected icons look dimmed.
        int[] colors = new int[] {
                tint,
                ColorUtils.setAlphaComponent(tint, 150),
                tint,
                tint,
                tint
        };

        ColorStateList csl = new ColorStateList(states, colors);

        moduleTabBar.setItemIconTintList(csl);


        myNavBar.enableAnimation(false);
        myNavBar.enableShiftingMode(false);
        myNavBar.enableItemShiftingMode(false);
        myNavBar.setItemHorizontalTranslationEnabled(false);
        // Icon size in pixels is 12 times the rounded screen density, for example density 2.625
        // rounds to 3 and gives 36 px.
        myNavBar.setIconSize(12 * size, 12 * size);
        for (int i=0; i < myNavBar.getItemCount(); i++) {
            try {
                myNavBar.enableShiftingMode(i, false);
                myNavBar.setIconSizeAt(i, 12 * size, 12 * size);

                if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                    myNavBar.setItemBackground(i, R.drawable.tabbar_itembackground_light);
                } else {
                    myNavBar.setItemBackground(i, R.drawable.tabbar_itembackground);
                }
            } catch (Exception e) {}

        }

    }

    /**
     * Builds the tab slots in a fixed layout: slot 0 is the sidebar, slot 1 the calendar, slots 2
     * and 3 the configurable modules from modules.json, and slot 4 the config tab. moduleNames and
     * moduleFragments are filled in the same order so that their indexes match the menu positions.
     */
    private void loadModules() {
        moduleNames = new ArrayList<>();
        moduleFragments = new ArrayList<>();
        moduleConfig = new ArrayList<>();

        // Five menu items are created with ids 0 to 4 in the same order, so an item's id equals
        // its position. Slots 2 and 3 start hidden and only appear when a config entry fills them.
        moduleTabBar.getMenu().add(0, 0, 0, "");
        moduleTabBar.getMenu().add(0, 1, 1, "");
        moduleTabBar.getMenu().add(0, 2, 2, "");
        moduleTabBar.getMenu().add(0, 3, 3, "");
        moduleTabBar.getMenu().add(0, 4, 4, "");
        moduleTabBar.getMenu().getItem(2).setVisible(false);
        moduleTabBar.getMenu().getItem(3).setVisible(false);

        int itemId = 0;
        // loadTextFile reads from the app's assets and returns an empty string when the file is
        // missing, so a school without a modules.json gets no configurable tabs.
        String json = this.loadTextFile(this.filePrefix() + "modules.json");

        // Any text shorter than 10 characters, including the empty string from a missing file, is
        // treated as an empty JSON array.
        if (json.length() < 10) {
            json = "[]";
        }
        try {
            Map map;

            // If parsing fails partway, moduleConfig keeps the entries collected before the bad
            // one and the rest are skipped.
            JSONArray jArray = new JSONArray(json);

            // collect the settings of each configured module
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jStory = jArray.getJSONObject(i);
                map = new HashMap<String, String>();
                Iterator<String> iter = jStory.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Every value is stored as a string, so numeric or boolean fields in
                    // modules.json reach the modules as text.
                    String value = jStory.getString(key);
                    map.put(key, value);
                }
                moduleConfig.add((HashMap<String, String>) map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        itemId = 0;

        moduleNames.add("HG.sidebar");
        moduleSidebar = new ModuleSidebar();
        moduleFragments.add(moduleSidebar);
        // The calendar slot is the default tab. Only the website-ci branch for one hard-coded
        // school key, or that key's tail step below, changes it.
        this.defaultTabId = 1;
        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconsidebar_selector);
        itemId++;

        moduleNames.add("HG.calendar");
        moduleFragments.add(new ModuleCalendar());
        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconcalendar_selector);
        itemId++;

        // Each config entry takes the next slot starting at 2. Its icon is first reset to the
        // empty icon so a slot never keeps a stale one.
        for(Map map : moduleConfig){
            moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconempty);
            moduleTabBar.getMenu().getItem(itemId).setVisible(true);
            if (((String) map.get("name")).equals("HG.links")) {
                moduleNames.add(map.get("name").toString());
                moduleFragments.add(new ModuleLinks());
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconlinks_selector);
            } else if (((String) map.get("name")).equals("HG.absence")) {
                moduleNames.add("HG.absence");
                ModuleAbsence absence = new ModuleAbsence();
                absence.url = MySchoolDay.app.currentSchoolProfile.absencesEmail;
                absence.urlTitle = this.getResources().getString(R.string.str_absence);
                moduleFragments.add(absence);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconabsence_selector);
            } else if (((String) map.get("name")).equals("HG.website")) {
                moduleNames.add("HG.website");
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.add(website);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconwebsite_selector);
            } else if (((String) map.get("name")).equals("HG.website-ci")) {
                // Fragment tags must be unique for changeFragment's lookup, so a second website-ci
                // entry gets the slot number appended, for example "HG.website-ci3" in slot 3.
                moduleNames.add((moduleNames.contains("HG.website-ci")?("HG.website-ci"+String.valueOf(itemId)):"HG.website-ci"));
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.add(website);
                // For one hard-coded school key, this module's menu item becomes the default tab.
                if (MySchoolDay.app.currentSchoolProfile.schoolKey.equals("TorontoFrench")) {
                    defaultTabId = moduleTabBar.getMenu().getItem(itemId).getItemId();
                }
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconwebsite_selector);
                // Icons are applied in order: the default website icon, then an hgicon name, then
                // a generated letter icon from icontitle, then decoded icondata. The last one
                // present wins.
                if (map.get("hgicon") != null) {
                    String hgIcon = (String)map.get("hgicon");
                    if (hgIcon.equals("HG.sidebar")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconsidebar_selector);
                    } else if (hgIcon.equals("HG.calendar")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconcalendar_selector);
                    } else if (hgIcon.equals("HG.config")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconoptions_selector);
                    } else if (hgIcon.equals("HG.links")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconlinks_selector);
                    } else if (hgIcon.equals("HG.website")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconwebsite_selector);
                    } else if (hgIcon.equals("HG.absence")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconabsence_selector);
                    } else if (hgIcon.equals("HG.weather")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconweather_selector);
                    } else if (hgIcon.equals("HG.news")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnews_selector);
                    } else if (hgIcon.equals("HG.feed")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconrss_selector);
                    } else if (hgIcon.equals("HG.notifications")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnotifications_selector);
                    } else if (hgIcon.equals("HG.upcoming")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconupcoming_selector);
                    } else if (hgIcon.equals("HG.document")) {
                        moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleicondocument_selector);
                    }
                }

                if (map.get("icontitle") != null) {
                    // Letter icons are 25 times the rounded density on each side, so density 3
                    // draws 75 by 75 pixel bitmaps. A selected and an unselected version are
                    // combined into one state selector.
                    int size = Math.round(getResources().getDisplayMetrics().density);
                    Bitmap unselectedBitmap = Bitmap.createBitmap(25 * size, 25 * size, Bitmap.Config.ARGB_8888);

                    Canvas canvas1 = new Canvas(unselectedBitmap);
                    String title = (String)map.get("icontitle");
                    MyStyleKit.drawModuleIcon2LetterUnSelected(canvas1,this, new RectF(0,0,(25 * size), (25 * size)), HGSchoolStyleKit.ResizingBehavior.AspectFit, title);
                    Drawable unselectedDrawable = new BitmapDrawable(this.getResources(), unselectedBitmap);

                    Bitmap selectedBitmap = Bitmap.createBitmap(25 * size, 25 * size, Bitmap.Config.ARGB_8888);

                    Canvas canvas2 = new Canvas(selectedBitmap);
                    MyStyleKit.drawModuleIcon2LetterSelectedSolid(canvas2,this, new RectF(0,0,(25 * size), (25 * size)), HGSchoolStyleKit.ResizingBehavior.AspectFit, title);
                    Drawable selectedDrawable = new BitmapDrawable(this.getResources(), selectedBitmap);

                    moduleTabBar.getMenu().getItem(itemId).setIcon(TabShapeBuilder.generateIconSelectorFromDrawables(selectedDrawable, unselectedDrawable));
                }

                if (map.get("icondata") != null) {

                    String encodedImage = (String) map.get("icondata");
                    // icondata holds a base64-encoded image. If the bytes do not decode to an
                    // image, decodeByteArray yields null and the slot gets a BitmapDrawable with
                    // no bitmap.
                    byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    Drawable d = new BitmapDrawable(this.getResources(), bmp);

                    moduleTabBar.getMenu().getItem(itemId).setIcon(d);
                }

            } else if (((String) map.get("name")).equals("HG.news")) {
                ModuleNews news = new ModuleNews();
                moduleNames.add(map.get("name").toString());
                moduleFragments.add(news);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnews_selector);
            } else if (((String) map.get("name")).equals("HG.feed")) {
                moduleNames.add(map.get("name").toString());
                moduleFragments.add(new FragmentModule());
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconrss_selector);
            } else if (((String) map.get("name")).equals("HG.notifications")) {
                ModuleNotifications notifications =  new ModuleNotifications();
                moduleNames.add(map.get("name").toString());
                moduleFragments.add(notifications);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnotifications_selector);
            } else if (((String) map.get("name")).equals("HG.upcoming")) {
                ModuleUpcoming upcoming = new ModuleUpcoming();
                upcoming.theCalendar = theCalendar;
                moduleNames.add(map.get("name").toString());
                moduleFragments.add(upcoming);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconupcoming_selector);
            } else if (((String) map.get("name")).equals("HG.weather")) {
                ModuleWeather weather = new ModuleWeather();
                moduleNames.add(map.get("name").toString());
                moduleFragments.add(weather);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconweather_selector);
            } else if (((String) map.get("name")).equals("google.base")) {
                moduleNames.add(map.get("name").toString());
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.add(website);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleicongoogle_selector);
            } else if (((String) map.get("name")).equals("moodle.base")) {
                moduleNames.add(map.get("name").toString());
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.add(website);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconmoodle_selector);
            } else if (((String) map.get("name")).equals("myedbc.base")) {
                moduleNames.add(map.get("name").toString());
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.add(website);
                moduleTabBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconmyedbc_selector);
            }

            // The menu slot advances once per config entry, whatever its name.
            itemId++;

        }

        // add blank() items if not enough modules have been added
        if (itemId < 3) {
            ModuleWebsite website = new ModuleWebsite();
            website.url = "";
            website.urlTitle = "";
            moduleNames.add("2");
            moduleFragments.add(website);
        }

        if (itemId < 4) {
            ModuleWebsite website = new ModuleWebsite();
            website.url = "";
            website.urlTitle = "";
            moduleNames.add("3");
            moduleFragments.add(website);
        }

        // For one hard-coded school key the config tab is not added and the default becomes id
        // itemId - 1, the item just before the slot counter.
        if (MySchoolDay.app.currentSchoolProfile.schoolKey.equals("TorontoFrench")) {
            defaultTabId = itemId - 1;
        } else {
            moduleNames.add("HG.config");
            cfgModule = new ModuleConfig();
            moduleFragments.add(cfgModule);
            // The config tab uses the last menu slot, index 4, which matches the list position the
            // padding above guarantees.
            moduleTabBar.getMenu().getItem(4).setIcon(R.drawable.moduleiconoptions_selector);
            moduleTabBar.getMenu().getItem(moduleTabBar.getMenu().size() - 1).setVisible(true);
        }
        setTabBarAppearance();

    }

    /**
     * Rebuilds only slots 2 and up after a school switch. Slots 0 and 1 and the config tab keep
     * their fragments. It replaces list entries in place with set, so it relies on loadModules
     * having already filled every index it touches.
     */
    private void reloadModules() {
        moduleConfig = new ArrayList<>();

        // Both configurable slots are hidden first, so a school with fewer config entries than the
        // previous one leaves no stale tab visible.
        myNavBar.getMenu().getItem(3).setVisible(false);
        myNavBar.getMenu().getItem(2).setVisible(false);

        int itemId = 0;
        String json = this.loadTextFile(this.filePrefix() + "modules.json");

        if (json.length() < 10) {
            json = "[]";
        }
        try {
            Map map;

            JSONArray jArray = new JSONArray(json);

            // collect the settings of each configured module
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jStory = jArray.getJSONObject(i);
                map = new HashMap<String, String>();
                Iterator<String> iter = jStory.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jStory.getString(key);
                    map.put(key, value);
                }
                moduleConfig.add((HashMap<String, String>) map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // the sidebar and calendar tabs stay in place; only the configurable tabs are replaced
        itemId = 2;

        for(Map map : moduleConfig){
            // drop the tab's old fragment so changeFragment adds the new one under its name
            if (moduleFragments.get(itemId).isAdded()) {
                getFragmentManager().beginTransaction().remove(moduleFragments.get(itemId)).commit();
            }
            // Each slot that receives a config entry is made visible again and reset to the empty
            // icon before its module-specific icon is applied.
            myNavBar.getMenu().getItem(itemId).setVisible(true);
            myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconempty);
            if (((String) map.get("name")).equals("HG.links")) {
                moduleNames.set(itemId, map.get("name").toString());
                moduleFragments.set(itemId, new ModuleLinks());
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconlinks_selector);
            } else if (((String) map.get("name")).equals("HG.absence")) {
                moduleNames.set(itemId, "HG.absence");
                ModuleAbsence absence = new ModuleAbsence();
                absence.url = MySchoolDay.app.currentSchoolProfile.absencesEmail;
                absence.urlTitle = this.getResources().getString(R.string.str_absence);
                moduleFragments.set(itemId, absence);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconabsence_selector);
            } else if (((String) map.get("name")).equals("HG.website")) {
                moduleNames.set(itemId,"HG.website");
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.set(itemId, website);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconwebsite_selector);
            } else if (((String) map.get("name")).equals("HG.website-ci")) {
                // contains here also sees the name the previous school left in this and later
                // slots, so a tag can gain the slot number even when the new configuration has
                // only one website-ci entry.
                moduleNames.set(itemId,(moduleNames.contains("HG.website-ci")?("HG.website-ci"+String.valueOf(itemId)):"HG.website-ci"));
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.set(itemId, website);
                if (MySchoolDay.app.currentSchoolProfile.schoolKey.equals("TorontoFrench")) {
                    defaultTabId = moduleTabBar.getMenu().getItem(itemId).getItemId();
                }
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconwebsite_selector);
                if (map.get("hgicon") != null) {
                    String hgIcon = (String)map.get("hgicon");
                    if (hgIcon.equals("HG.sidebar")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconsidebar_selector);
                    } else if (hgIcon.equals("HG.calendar")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconday_selector);
                    } else if (hgIcon.equals("HG.config")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconoptions_selector);
                    } else if (hgIcon.equals("HG.links")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconlinks_selector);
                    } else if (hgIcon.equals("HG.website")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconwebsite_selector);
                    } else if (hgIcon.equals("HG.absence")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconabsence_selector);
                    } else if (hgIcon.equals("HG.weather")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconweather_selector);
                    } else if (hgIcon.equals("HG.news")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnews_selector);
                    } else if (hgIcon.equals("HG.feed")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconrss_selector);
                    } else if (hgIcon.equals("HG.notifications")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnotifications_selector);
                    } else if (hgIcon.equals("HG.upcoming")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconupcoming_selector);
                    } else if (hgIcon.equals("HG.document")) {
                        myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleicondocument_selector);
                    }
                }


                if (map.get("icontitle") != null) {
                    int size = Math.round(getResources().getDisplayMetrics().density);
                    Bitmap unselectedBitmap = Bitmap.createBitmap(25 * size, 25 * size, Bitmap.Config.ARGB_8888);

                    Canvas canvas1 = new Canvas(unselectedBitmap);
                    String title = (String)map.get("icontitle");
                    MyStyleKit.drawModuleIcon2LetterUnSelected(canvas1,this, new RectF(0,0,(25 * size), (25 * size)), HGSchoolStyleKit.ResizingBehavior.AspectFit, title);
                    Drawable unselectedDrawable = new BitmapDrawable(this.getResources(), unselectedBitmap);

                    Bitmap selectedBitmap = Bitmap.createBitmap(25 * size, 25 * size, Bitmap.Config.ARGB_8888);

                    Canvas canvas2 = new Canvas(selectedBitmap);
                    MyStyleKit.drawModuleIcon2LetterSelectedSolid(canvas2,this, new RectF(0,0,(25 * size), (25 * size)), HGSchoolStyleKit.ResizingBehavior.AspectFit, title);
                    Drawable selectedDrawable = new BitmapDrawable(this.getResources(), selectedBitmap);

                    myNavBar.getMenu().getItem(itemId).setIcon(TabShapeBuilder.generateIconSelectorFromDrawables(selectedDrawable, unselectedDrawable));
                }

                if (map.get("icondata") != null) {
                    String encodedImage = (String) map.get("icondata");
                    byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    Drawable d = new BitmapDrawable(this.getResources(), bmp);

                    myNavBar.getMenu().getItem(itemId).setIcon(d);
                }

            } else if (((String) map.get("name")).equals("HG.news")) {
                ModuleNews news = new ModuleNews();
                moduleNames.set(itemId, map.get("name").toString());
                moduleFragments.set(itemId, news);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnews_selector);
            } else if (((String) map.get("name")).equals("HG.feed")) {
                moduleNames.set(itemId, map.get("name").toString());
                moduleFragments.set(itemId, new FragmentModule());
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconrss_selector);
            } else if (((String) map.get("name")).equals("HG.notifications")) {
                ModuleNotifications notifications =  new ModuleNotifications();
                moduleNames.set(itemId, map.get("name").toString());
                moduleFragments.set(itemId, notifications);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconnotifications_selector);
            } else if (((String) map.get("name")).equals("HG.upcoming")) {
                ModuleUpcoming upcoming = new ModuleUpcoming();
                upcoming.theCalendar = theCalendar;
                moduleNames.set(itemId, map.get("name").toString());
                moduleFragments.set(itemId, upcoming);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconupcoming_selector);
            } else if (((String) map.get("name")).equals("HG.weather")) {
                ModuleWeather weather = new ModuleWeather();
                moduleNames.set(itemId, map.get("name").toString());
                moduleFragments.set(itemId, weather);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconweather_selector);
            } else if (((String) map.get("name")).equals("google.base")) {
                moduleNames.set(itemId, map.get("name").toString());
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.set(itemId, website);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleicongoogle_selector);
            } else if (((String) map.get("name")).equals("moodle.base")) {
                moduleNames.set(itemId, map.get("name").toString());
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.set(itemId, website);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconmoodle_selector);
            } else if (((String) map.get("name")).equals("myedbc.base")) {
                moduleNames.set(itemId, map.get("name").toString());
                ModuleWebsite website = new ModuleWebsite();
                website.url = ((String) map.get("url")!=null)?((String) map.get("url")):"";
                website.urlTitle = ((String) map.get("urltitle")!=null)?((String) map.get("urltitle")):"";
                moduleFragments.set(itemId, website);
                myNavBar.getMenu().getItem(itemId).setIcon(R.drawable.moduleiconmyedbc_selector);
            }
            itemId++;
        }

        // The config tab in slot 4 is shown again and the shared appearance is reapplied, because
        // the school colour may have changed with the switch.
        myNavBar.getMenu().getItem(4).setIcon(R.drawable.moduleiconoptions_selector);
        myNavBar.getMenu().getItem(moduleTabBar.getMenu().size() - 1).setVisible(true);
        setTabBarAppearance();


    }

    /**
     * Maps a menu item id to its position. Since loadModules adds ids 0 to 4 in order, the result
     * equals the id. An unknown id falls back to slot 1, the calendar.
     */
    private int indexOfMenuItem(int itemId) {
        Menu menu = moduleTabBar.getMenu();
        for (int i = 0, n = menu.size(); i < n; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == itemId) {
                return i;
            }
        }
        // fall back to the calendar tab
        return 1;
    }

    private void changeFragment(int itemIndex) {
        changeFragment(itemIndex, true);
    }

    /**
     * Shows the fragment for a slot and hides all others. It looks the fragment up by its
     * moduleNames tag: an existing fragment is shown if hidden, otherwise the list's fragment is
     * added to module_container under that tag. Any exception is only logged, leaving the previous
     * tab visible.
     */
    private void changeFragment(int itemIndex, boolean preserveStack) {
        FragmentModule fragment = moduleFragments.get(itemIndex);
        FragmentManager fragmentManager = this.getFragmentManager();
        Math.round(getResources().getDisplayMetrics().density);
        myNavBar = (BottomNavigationViewEx)  moduleTabBar;
        for (int i = 0; i < myNavBar.getMenu().size(); i++) {
        }
        try {
            // The tag lookup, not the list entry, decides whether a fragment already exists.
            // reloadModules removes old fragments so that a slot's new fragment is added fresh
            // under its name.
            if (fragmentManager.findFragmentByTag(moduleNames.get(itemIndex)) != null) {
                //if the fragment exists, show it.
                if (fragment.isAdded()) {
                    if (fragment.isVisible()) {

                    } else {
                        fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag(moduleNames.get(itemIndex))).commit();
                    }
                }
            } else {
                //if the fragment does not exist, add it to fragment manager.
                if (!fragment.isAdded()) {
                    fragmentManager.beginTransaction().add(R.id.module_container, fragment, moduleNames.get(itemIndex)).commit();
                }
            }
            // Each other tag that has a fragment is hidden in its own committed transaction, so
            // the shown fragment stays the only visible module.
            for (String mn : moduleNames) {
                if (!mn.equals(moduleNames.get(itemIndex))) {
                    if (fragmentManager.findFragmentByTag(mn) != null) {
                        // hide every other module fragment
                        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag(mn)).commit();

                    }
                }

            }

            moduleCurrent = itemIndex;
            // The timetable is reloaded on every tab change before the fragment refreshes, so the
            // fragment draws from the latest stored timetable.
            PCoreFlexCalendar.sharedCalendar().loadTimetable();

            fragment.refresh();
        } catch (Exception e) {
            Log.d("SchoolApp::chgFrag", e.getMessage());
        }
    }

    /**
     * Back only closes the calendar and sidebar overlays. super is not called, so Back does not
     * finish the activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (MySchoolDay.calendarModule != null) {
            MySchoolDay.calendarModule.closeOverlay();
        }

        if (moduleSidebar != null) {
            moduleSidebar.closeOverlay();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                this.changeFragment(0);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the first tick at once on the calling thread. That tick posts the next one, starting
     * the one-minute loop.
     */
    void startRepeatingUpdateTask() {
        mStatusChecker.run();
    }

    /**
     * Removes the pending tick so no further updates run. onDestroy calls it so the handler stops
     * calling into a destroyed activity.
     */
    void stopRepeatingRepeatingTask() {
        mUpdateHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Called once per minute with updateTicker counting ticks from 0. Each check is a modulo on
     * that count, so all three refreshes run together on tick 0 and then drift apart.
     */
    void updateStatus() {
        Log.d("MySchoolDay", "\ud83d\udd34\u2b55\ufe0f Timer tick");
        // Every 60 ticks, that is hourly, it starts a calendar fetch on the UI thread, where the
        // AsyncTask is created and executed, and reloads the profile's updates, daily data and
        // weekly data.
        if (updateTicker % 60 == 0) {
            MySchoolDay.app.runOnUiThread(new Runnable() {
                public void run() {
                    new LoadCalendarUpdates(MySchoolDay.app).execute();
                }
            });
            this.currentSchoolProfile.LoadUpdates();
            this.currentSchoolProfile.DailyUpdate();
            this.currentSchoolProfile.WeeklyUpdate();
        }

        if (updateTicker % 360 == 0) {
            // every 60 * 6
            this.channelEventsMgr.LoadUpdates();
        }

        // Every 144 ticks, 2 hours 24 minutes, it reloads course info if the singleton was
        // obtained in onCreate.
        if (updateTicker % 144 == 0) {
            if (this.courseInfoMgr != null) {
                this.courseInfoMgr.LoadUpdates();
            }
        }

        updateTicker++;
    }

    /**
     * Tests whether a screen point lies in the view's on-screen rectangle, edges included. A view
     * at (100, 200) of size 50 by 40 contains (150, 240) but not (151, 240).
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

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    private void loadSchoolInfo() throws IOException {
    }

    public String channelPrefix() {
        return "";
    }

    public void checkForPush() {
    }

    /**
     * Handles the school picker result for a student: the chosen school is made active if needed,
     * its name is copied onto the student, and the student is saved before the switcher refreshes.
     * The timetable is reloaded after any result.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == MySchoolDay.SELECT_SCHOOL_FOR_STUDENT) && (resultCode == RESULT_OK)) {
            // When the extra is missing, the index falls back to 99, and that student slot is the
            // one edited and saved.
            int index = data.getIntExtra("INDEX_FOR_STUDENT", 99);
            StudentProfile student = new StudentProfile(index);
            student.schoolKey = data.getStringExtra("APPKEY_FOR_STUDENT");
            if (!this.activeSchools().contains(student.schoolKey)) {
                this.addActiveSchool(student.schoolKey);
            }
            // Relies on addActiveSchool, or onCreate for schools already active, having put the
            // profile into schoolProfiles.
            student.schoolName = this.schoolProfiles.get(student.schoolKey).schoolname;
            student.save();

            studentSwitcher.refresh();
        }

        theCalendar.loadTimetable();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("\u2b55\ufe0fMAIN----","restart");

        // Both dates are reset to the same Calendar instance, the current moment, when the
        // activity comes back from being stopped.
        savedDate = currentDate = Calendar.getInstance();

        // call AgendaApplication to init the notifications
        AgendaApplication.getInstance().initNotifications();

        Bundle infoBundle = this.getIntent().getExtras();
        if (infoBundle != null) {
            try {
                // The "myschoolday:" extra with value "import" starts the file import from
                // Downloads. The same check also runs in onResume.
                String xferCmd = infoBundle.getString("myschoolday:");
                if (xferCmd != null) {
                    if (xferCmd.equals("import")) {
                        this.transferInfo();
                    }
                }

                String msg = infoBundle.getString("message");
                String title = infoBundle.getString("title");
                if (msg != null) {
                    // The message and title extras are removed after being shown so a later resume
                    // on the same intent does not show them again.
                    this.showPushMessage(msg, title);
                    if (msg != null) {
                        getIntent().removeExtra("message");
                    }
                    if (title != null) {
                        getIntent().removeExtra("title");
                    }

                }

            } catch (Exception e) {
                Log.e("agendacore.DayView", "Push message exception (other): " + e.getMessage());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the overlay with a plain title and no toggle.
     */
    public void showOverlay(String overlayTitle, String overlayContent, Boolean dark) {
        this.showOverlayToggle(overlayTitle, overlayContent, dark, false, "", false);
    }

    /**
     * Fills and shows the full-screen overlay: showToggle swaps the title for a checkbox row, and
     * the HTML is wrapped in the light or dark body template. External links open through
     * HgaWebViewClient, which replaces the upcoming-link client set in onCreate.
     */
    public void showOverlayToggle(String overlayTitle, String overlayContent, Boolean dark, Boolean showToggle, String toggleText, Boolean toggleValue) {
        RelativeLayout overlayLayout = (RelativeLayout) this.findViewById(R.id.overlayLayout);

        TextView titleView = (TextView) this.findViewById(R.id.overlayTitle);
        WebView contentView = (WebView) this.findViewById(R.id.overlayContent);
        TextView toggleTitleView = (TextView) this.findViewById(R.id.overlayToggleTitle);
        CheckBox toggleButton = (CheckBox) this.findViewById(R.id.overlayToggleButton);


        titleView.setText(overlayTitle);
        toggleTitleView.setText(toggleText);
        toggleButton.setChecked(toggleValue);
        if (showToggle) {
            titleView.setVisibility(View.INVISIBLE);
            toggleTitleView.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            toggleTitleView.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
        }

        // JavaScript and file and content access are enabled because the content is loaded with an
        // asset base URL and may refer to files under it.
        contentView.getSettings().setAllowContentAccess(true);
        contentView.getSettings().setAllowFileAccess(true);
        contentView.getSettings().setJavaScriptEnabled(true);

        contentView.setWebViewClient(new HgaWebViewClient());

        // add some <BR /> to allow the text to scroll past the close button
        String bodyContent;
        // define the default (dark text on light background) style by default
        if (!dark) {
            bodyContent = PCoreSchoolProfile.htmlBodyLight() + "<br /><br /><br /><br />" + overlayContent + "<br /><br /><br /><br /><br /><br /></body></html>";
            // The asset folder is the base URL so relative image and style references in the HTML
            // resolve to bundled assets.
            contentView.loadDataWithBaseURL("file:///android_asset",bodyContent, "text/html", "utf-8", null);
        } else {
            bodyContent = PCoreSchoolProfile.htmlBody() + "<br /><br /><br /><br />" + overlayContent + "<br /><br /><br /><br /><br /><br /></body></html>";
            contentView.loadDataWithBaseURL("file:///android_asset",bodyContent, "text/html", "utf-8", null);
        }

        overlayLayout.setVisibility(View.VISIBLE);

        contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    /**
     * Takes a View argument that it ignores and delegates to closeOverlay().
     */
    public void closeOverlay(View cb) {
        this.closeOverlay();
    }

    /**
     * Hides the overlay, and the popup layout too when this layout includes one. The views keep
     * their content until the next showOverlayToggle call.
     */
    public void closeOverlay() {
        RelativeLayout overlayLayout = (RelativeLayout) this.findViewById(R.id.overlayLayout);
        overlayLayout.setVisibility(View.INVISIBLE);


        // popupLayout is looked up and null-checked because closeOverlay must also work when the
        // inflated layout has no popup.
        if (this.findViewById(R.id.popupLayout) != null) {
            this.findViewById(R.id.popupLayout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("\u2b55\ufe0fMAIN=====","...onNewIntent");
        if (intent.getExtras() != null) {
            try {
                String msg = intent.getStringExtra("message");
                String title = intent.getStringExtra("title");
                if (msg != null) {
                    this.showPushMessage(msg, title);
                    if (msg != null) {
                        // removeExtra here acts on the activity's previous intent, which still
                        // clears a message left over from an earlier launch.
                        getIntent().removeExtra("message");
                    }
                    if (title != null) {
                        getIntent().removeExtra("title");
                    }

                }

            } catch (Exception e) {
                Log.e("agendacore.DayView", "Push message exception (other): " + e.getMessage());
            }
        }

        // onResume runs the import that the new intent asks for.
        setIntent(new Intent().putExtra("myschoolday:", intent.getStringExtra("myschoolday:")));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("\u2b55\ufe0fMAIN=====","...onResume");
        Bundle infoBundle = this.getIntent().getExtras();
        if (infoBundle != null) {
            try {
                String xferCmd = infoBundle.getString("myschoolday:");
                if (xferCmd != null) {
                    if (xferCmd.equals("import")) {
                        this.transferInfo();
                    }
                }

                String msg = infoBundle.getString("message");
                String title = infoBundle.getString("title");
                if (msg != null) {
                    this.showPushMessage(msg, title);
                    if (msg != null) {
                        getIntent().removeExtra("message");
                    }
                    if (title != null) {
                        getIntent().removeExtra("title");
                    }

                }

            } catch (Exception e) {
                Log.e("agendacore.DayView", "Push message exception (other): " + e.getMessage());
            }
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.this);

        // SAVED is written by onPause, so this date branch only runs after the activity has paused
        // at least once. The date defaults to "2014-09-02" and a parse failure is ignored.
        if (prefs.getBoolean("SAVED", false)) {
            String dateString = prefs.getString("CURRENTDATE", "2014-09-02");
            SimpleDateFormat  fmt = new SimpleDateFormat("yyyy-MM-dd");
            Calendar  cal = Calendar.getInstance();
            try {
                cal.setTime(fmt.parse(dateString));
            } catch (ParseException e) {

            }
        }

        boolean visitedPrivacy = prefs.getBoolean("privacyNotice", false);
        // A first run needs both no stored CURRENTDATE at onCreate and no privacy flag. The notice
        // comes from privacy.html in the assets with the dark template.
        if (!visitedPrivacy && firstRunCheck.isEmpty()) {
            // first run: show the privacy policy once
            this.showOverlay("Privacy Policy", this.loadTextFile("privacy.html"), true);
            // The flag is written with commit so it is on disk before anything else runs, and the
            // notice is shown at most once.
            prefs.edit().putBoolean("privacyNotice", true).commit();

            MySchoolDay.app.runOnUiThread(new Runnable() {
                public void run() {
                    new LoadCalendarUpdates(MySchoolDay.app).execute();
                }
            });

            if (this.isStoragePermissionGranted(true)) {
                try {
                    this.downloadHandbook();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Checks camera permission with showDialog true, so no explanatory dialog is shown
            // here.
            this.isCameraPermissionGranted(true);
        } else {
            // normal flow, init the schedules

            MySchoolDay.app.runOnUiThread(new Runnable() {
                public void run() {
                    new LoadCalendarUpdates(MySchoolDay.app).execute();
                }
            });

            if (this.isStoragePermissionGranted(true)) {
                try {
                    this.downloadHandbook();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        if (this.isStoragePermissionGranted(true)) {
            try {
                this.downloadHandbook();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Re-registers the listener that onPause removed; registering it again while it is already
        // registered has no further effect.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // For one hard-coded school key, the sidebar tab is shown on every resume.
        if (currentSchoolProfile.schoolKey.equals("UAPiping")) {
            // load default module
            this.changeFragment(0);
        }

        // update colors for the status bar
        Window window = this.getWindow();
        // The translucent flag is cleared and system bar backgrounds are enabled, because
        // setStatusBarColor only takes effect with that flag set and without translucency.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Light school colours are darkened for contrast. White blended half with black gives 255
        // × 0.5 = 127.5 per channel, cut to 127, so 0xFF7F7F7F.
        if (PCoreFlexCalendar.isLightColor(currentSchoolProfile.appColor)) {
            int darkerColor = ColorUtils.blendARGB(currentSchoolProfile.appColor, Color.BLACK, MySchoolDay.STATUS_BAR_DARKENING);
            window.setStatusBarColor(darkerColor);
        } else {
            window.setStatusBarColor(currentSchoolProfile.appColor);
        }
    }

    /**
     * Runs the import only when storage read permission is already granted. Otherwise the
     * permission request's result calls doTransferInfo through onRequestPermissionsResult.
     */
    public void transferInfo() {
        if (!this.isStorageReadPermissionGranted(false)) {
            return;
        }

        this.doTransferInfo();
    }

    /**
     * Runs the four imports in order and reports which ones succeeded. Each import is independent,
     * so a failure in one does not stop the others.
     */
    public void doTransferInfo() {
        boolean todosXfer = this.transferTodos();
        boolean notesXfer = this.transferNotes();
        boolean channelsXfer = this.transferChannels();
        boolean classesXfer = this.transferClasses();

        // clear the intent
        Intent intent = this.getIntent();
        // The intent's extras, action, data and flags are cleared so that a later onResume or
        // onRestart on the same intent does not import again.
        Bundle returnBundle = new Bundle();
        intent.replaceExtras(returnBundle);
        intent.setAction("");
        intent.setData(null);
        intent.setFlags(0);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Transfer complete!");
        // The dialog lists one line for each import that returned true. If none succeeded it shows
        // only the "Transferred:" heading.
        alert.setMessage("Transferred: \n\n" + (todosXfer?"- To Do items\n":"") + (notesXfer?"- Notes\n":"") + (channelsXfer?"- Channels\n":"") + (classesXfer?"- Class names\n":""));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        alert.show();

    }

    /**
     * Reads myschoolday_xfer_todo.json from the public Downloads folder as a JSON array of objects
     * with title, course and checked, adding each as a task. A missing file returns false through
     * the IOException branch.
     */
    public boolean transferTodos() {
        TodoProvider db = new TodoProvider(this, "");

        Toast.makeText(getApplicationContext(), "Importing todos...",Toast.LENGTH_LONG).show();

        String fileName = "myschoolday_xfer_todo.json";
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        try {
            // load the new file
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {  // while loop begins here
                sb.append(line).append('\n');
            } // end while

            reader.close();
            String itemsOutputString = sb.toString();
            try {
                JSONArray jArray = new JSONArray(itemsOutputString);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jStory = jArray.getJSONObject(i);
                    // Tasks are added one by one, so if a later element is malformed, the tasks
                    // already added stay in the database while the method returns false.
                    db.addTask(jStory.getString("title"), jStory.getString("course"), jStory.getBoolean("checked"));
                }
                return true;
            } catch (JSONException e) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads a JSON array of channel names from the Downloads file. Each name not yet subscribed in
     * the current profile is subscribed there, and every listed name is sent as a "yes" push tag.
     */
    public boolean transferChannels() {
        TodoProvider db = new TodoProvider(this, "");

        Toast.makeText(getApplicationContext(), "Importing channels...",Toast.LENGTH_LONG).show();

        String fileName = "myschoolday_xfer_channels.json";
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        try {
            // load the new file
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {  // while loop begins here
                sb.append(line).append('\n');
            } // end while

            reader.close();
            String itemsOutputString = sb.toString();
            try {
                ArrayList<String> updatedChannels = new ArrayList<>();

                JSONArray jArray = new JSONArray(itemsOutputString);

                for (int i = 0; i < jArray.length(); i++) {
                    String channelItem = jArray.getString(i);
                    updatedChannels.add(channelItem);
                    if (!MySchoolDay.app.currentSchoolProfile.subscribedChannels().contains(channelItem)) {
                        MySchoolDay.app.currentSchoolProfile.subscribeToChannel(channelItem);
                    }
                }

                for (String channelItem : updatedChannels) {
                    // The tag is channelPrefix plus the name, and channelPrefix returns an empty
                    // string, so the raw channel name is the tag key.
                    OneSignal.sendTag(this.channelPrefix() + channelItem, "yes");
                }

                return true;
            } catch (JSONException e) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads a JSON object from the Downloads file and stores each key and value as a string
     * preference, overwriting any existing value with the same key.
     */
    public boolean transferNotes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Toast.makeText(getApplicationContext(), "Importing notes...",Toast.LENGTH_LONG).show();

        String fileName = "myschoolday_xfer_notes.json";
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        try {
            // load the new file
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {  // while loop begins here
                sb.append(line).append('\n');
            } // end while

            reader.close();
            String itemsOutputString = sb.toString();
            try {
                JSONObject jObj = new JSONObject(itemsOutputString);
                Iterator<String> keyIterator = jObj.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String value = jObj.getString(key);
                    prefs.edit().putString(key, value).apply();
                }
                return true;
            } catch (JSONException e) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Reads the class-names export: the four student names, then objects "0" to "4" whose keys are
     * rewritten with a per-student suffix before being stored as preferences. Any missing key
     * throws JSONException and returns false, keeping whatever was written before it.
     */
    public boolean transferClasses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Toast.makeText(getApplicationContext(), "Importing classes...",Toast.LENGTH_LONG).show();

        String fileName = "myschoolday_xfer_classes.json";
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        try {
            // load the new file
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {  // while loop begins here
                sb.append(line).append('\n');
            } // end while

            reader.close();
            String itemsOutputString = sb.toString();
            try {
                JSONObject jObj = new JSONObject(itemsOutputString);
                prefs.edit().putString("Student1", jObj.getString("Student1")).apply();
                prefs.edit().putString("Student2", jObj.getString("Student2")).apply();
                prefs.edit().putString("Student3", jObj.getString("Student3")).apply();
                prefs.edit().putString("Student4", jObj.getString("Student4")).apply();

                // Object "0" keeps its keys unchanged; objects 1 to 4 get the suffix "_STUDENT1"
                // to "_STUDENT4".
                for (int i = 0; i < 5; i++) {
                    String classKey = "";
                    if (i > 0) classKey = String.format("_STUDENT%d", i);

                    JSONObject jItemObj = jObj.getJSONObject(String.valueOf(i));
                    Iterator<String> keyIterator = jItemObj.keys();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        String value = jItemObj.getString(key);
                        // Keys containing "color" keep "color" at the end after the suffix:
                        // "P1color" in object 2 becomes "P1_STUDENT2color", while "P1" becomes
                        // "P1_STUDENT2". replace removes every "color" occurrence in the key
                        // before "color" is appended once.
                        if (key.contains("color")) {
                            key = key.replace("color", "");
                            key = key + classKey + "color";
                        } else {
                            key = key + classKey;
                        }

                        prefs.edit().putString(key, value).apply();
                    }
                }

                PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
                // The shared calendar reloads its timetable so the imported class names show
                // without a restart.
                calendar.loadTimetable();

                return true;
            } catch (JSONException e) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    public void downloadHandbook() {
        String fileCachePath = this.filePrefix() + "handbook.pdf";
    }

    /**
     * Removes the preference listener and marks SAVED with commit before the activity pauses.
     * onResume re-registers the listener and reads SAVED.
     */
    @Override
    public void onPause() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        prefs.edit().putBoolean("SAVED", true).commit();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Stops the minute timer before teardown so mStatusChecker does not run against a
        // destroyed activity.
        stopRepeatingRepeatingTask();
        super.onDestroy();
    }

    /**
     * Shows a message in a dark dialog: links in the text are detected, the text is converted to
     * HTML, and the result goes into the dark body template. The neutral button also clears all
     * OneSignal notifications.
     */
    private void showMessage(String message) {
        // use dialog with HTML escaping
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        WebView wv = new WebView(this);
        SpannableString body = new SpannableString(message);
        Linkify.addLinks(body, Linkify.ALL);
        wv.loadDataWithBaseURL(null, PCoreSchoolProfile.htmlBody() + Html.toHtml(body) + "</body></html>", "text/html", "utf-8", null);
        builder.setView(wv);
        builder.setPositiveButton(this.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {}
        });
        builder.setNeutralButton(this.getString(R.string.str_clearnotifications), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                OneSignal.clearOneSignalNotifications();

            }
        });

        builder.show();
    }

    /**
     * Shows a push message in a light dialog unless one is already open. A leading "[channel]"
     * marker in the message is pulled out into a channel header with an icon, and the marker is
     * removed from the body and title.
     */
    public void showPushMessage(String message, String title) {
        if (!MySchoolDay.pushDialogShowing) {
            try {
                MySchoolDay.pushDialogShowing = true;
                // use dialog with HTML escaping
                String pushHTML = PCoreSchoolProfile.htmlBodyLight();
                String channelName = null;
                String pushBody = message;
                // An empty title stays empty and null stays null, so pushTitle is the same value
                // as title.
                String pushTitle = (title != null && title.isEmpty()) ? "" : title;
                // For "[Sports] Game today", channelName is "Sports" and the body becomes " Game
                // today", keeping the leading space. A message starting with "[" but lacking "]"
                // makes substring throw, and the catch below resets the guard.
                if (message.startsWith("[")) {
                    channelName = message.substring(1, message.indexOf("]"));
                    pushBody = message.replace("[" + channelName + "]", "");
                    if (title != null) {
                        pushHTML += "<div style='border-bottom: 1px dotted #aaa; font-weight: 900; font-size: 1.2em; padding-bottom: 5px; margin-bottom: 4px;'>" + Html.escapeHtml(title.replace("[" + channelName + "]", "")) + "</div>";
                    }
                    // Channel and title text are HTML-escaped before being placed in the markup,
                    // while the body goes through Html.toHtml, which also escapes it.
                    pushHTML += "<div style='border-bottom: 1px solid #333; font-weight: bold; padding-bottom: 5px; margin-bottom: 4px;'><img src='channel.svg' style='width: 1.1em;' />&nbsp;" + Html.escapeHtml(channelName) + "</div>";
                } else {
                    if (title != null) {
                        pushHTML += "<div style='border-bottom: 1px solid #333; font-weight: 900;font-size: 1.2em; padding-bottom: 5px; margin-bottom: 4px;'>" + Html.escapeHtml(pushTitle) + "</div>";
                    }
                }

                Log.d("\u2b55\ufe0f showPushMessage", message + "/" + title);
                Activity _parentview = this;

                if (_parentview != null) {
                    Log.d("\u2b55\ufe0f 1 ", message +"/" + title);
                    AlertDialog.Builder builder = new AlertDialog.Builder(_parentview, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                    WebView wv = new WebView(_parentview);
                    SpannableString body = new SpannableString(pushBody);

                    Linkify.addLinks(body, Linkify.ALL);

                    // The asset base URL lets the channel header's channel.svg load from the
                    // bundled assets.
                    wv.loadDataWithBaseURL("file:///android_asset/",pushHTML + "<div style=''>" + Html.toHtml(body) + "</div></body></html>", "text/html", "utf-8", null);
                    builder.setView(wv);
                    builder.setPositiveButton(this.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            MySchoolDay.pushDialogShowing = false;
                        }
                    });
                    builder.setNeutralButton(this.getString(R.string.str_clearnotifications), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            MySchoolDay.pushDialogShowing = false;
                            OneSignal.clearOneSignalNotifications();
                        }
                    });

                    // Back or a tap outside closes the dialog without a button.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            MySchoolDay.pushDialogShowing = false;
                        }
                    });

                    Log.d("\u2b55\ufe0f 2 ", message +"/" + title);
                    builder.show();
                    // These pending push fields are cleared once the dialog is on screen.
                    this.extrasPushMessage = null;
                    this.extrasPushTitle = null;
                }
            } catch (Exception e) {
                Log.d("\u2b55\ufe0f exception",e.toString());
                // Resetting the guard on failure prevents one bad message from blocking every
                // later push dialog.
                MySchoolDay.pushDialogShowing = false;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Copies the input to the output in 1024-byte chunks until read returns -1. Neither stream is
     * closed here; the caller owns them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies an asset to an absolute file path, overwriting it, and closes both streams after a
     * successful copy.
     */
    private void CopyFromAssetsToStorage(Context c, String sourceLocationInAssets, String targetLocationInternalStorage) throws IOException {
        InputStream myInput = c.getAssets().open(sourceLocationInAssets);
        OutputStream myOutput = new FileOutputStream(targetLocationInternalStorage);

        CopyStream(myInput, myOutput);

        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Copies in 5120-byte chunks. The loop stops when a read returns 0 or -1.
     */
    private void CopyStream(InputStream Input, OutputStream Output) throws IOException {
        byte[] buffer = new byte[5120];
        int length = Input.read(buffer);
        while (length > 0) {
            Output.write(buffer, 0, length);
            length = Input.read(buffer);
        }
    }
    /**
     * Returns an asset's text with line breaks removed, or an empty string on any failure. Callers
     * such as loadModules treat the empty string as a missing file.
     */
    public String loadTextFile(String filename) {
        String fileContents = "";
        try {
            InputStream iStream = getAssets().open(filename);
            BufferedReader b = new BufferedReader(new InputStreamReader(iStream));
            String line;
            while ((line = b.readLine()) != null) {
                // Lines are joined without separators, so "a\nb" becomes "ab". This is harmless
                // for JSON and HTML but joins words split across lines.
                fileContents = fileContents + line;
            }

            b.close();
            return fileContents;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Returns whether a given color is dark
    public static boolean isDarkColor(int color) {
        if (android.R.color.transparent == color)
            return true;

        boolean rtnValue = false;

        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // Channels are 0 to 255 values, so the luminance exceeds 0.2 for almost any colour: (0, 0,
        // 2) gives 0.144 and returns true, while (0, 0, 3) gives 0.217 and returns false.
        double lum = rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722;

        if (lum < 0.2f) {
            rtnValue = true;
        }

        return rtnValue;
    }

    /**
     * Resolves an image name from HTML to a drawable, looking first in this app's package and then
     * in the platform's drawables. A name found in neither returns null.
     */
    private class ImageGetter implements Html.ImageGetter {
        public Drawable getDrawable(String source) {
            int id;

            id = getResources().getIdentifier(source, "drawable",  getPackageName());

            if (id==0) {
                // not in our package, maybe it is a stock android drawable
                id = getResources().getIdentifier(source, "drawable", "android");
            }

            if (id==0) {
                return null;
            }
            else {
                Drawable d = getResources().getDrawable(id);
                // Bounds are set to the intrinsic size because a drawable with empty bounds draws
                // nothing when Html places it in text.
                d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
                return d;
            }
        }
    }


    /**
     * Empties the local channel list at once, then asynchronously deletes every push tag. When
     * subToEveryone is true, it re-adds a "<schoolKey>.---EVERYONE---" tag for each active school.
     */
    public void clearAllSubscribedChannels(Boolean subToEveryone) {
        ArrayList<String> channels = new ArrayList<String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        // An empty ArrayList's toString is "[]", the same format subscribedChannels parses, so the
        // stored list reads back as empty.
        prefs.edit().putString("Channels", channels.toString()).commit();

        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                Iterator<String> keys = tags.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    OneSignal.deleteTag(key);
                }
                // add everyone channel
                if (subToEveryone) {
                    ArrayList<String> activeSchools =  MySchoolDay.this.activeSchools();
                    for (String schoolKey : activeSchools) {
                        OneSignal.sendTag(schoolKey + ".---EVERYONE---","yes");
                    }
                }

            }
        });
    }

    /**
     * Replaces the local channel list with the push service's tags that have the value "yes",
     * leaving out any key containing "---EVERYONE---". The write happens later, in the callback.
     */
    public void refreshSubscribedChannels() {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                ArrayList<String> channels = new ArrayList<String>();
                Iterator<String> keys = tags.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = tags.optString(key, "");
                    if ((value.equals("yes") && !key.contains("---EVERYONE---"))) {
                        channels.add(key);
                    }
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
                prefs.edit().putString("Channels", channels.toString()).commit();
            }
        });
    }

    /**
     * Parses the stored list string written by ArrayList.toString. The brackets are stripped, the
     * rest is split on commas, and each part is trimmed; empty parts and repeats are dropped and
     * the result is sorted. "[b, a, b]" gives [a, b], and "[]" gives an empty list.
     */
    public ArrayList<String> subscribedChannels() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        ArrayList<String> channels = new ArrayList<String>();
        String channelList = prefs.getString("Channels", "[]");
        channelList = channelList.substring(1, channelList.length()-1);
        String[] channelsArray = channelList.split(",");
        for (int i = 0; i < channelsArray.length; i++) {
            channelList = channelsArray[i].trim();
            if (channelList.length() > 0) {
                if (!channels.contains(channelList)) {
                    channels.add(channelList);
                }
            }
        }
        Collections.sort(channels);
        return channels;
    }

    /**
     * Adds "<prefix>.<channel>" to the local list, stores it, and sends a "yes" tag for it. The
     * list is sorted only after storing, so the returned order is sorted while the stored order is
     * not, which subscribedChannels fixes on the next read.
     */
    public ArrayList<String> subscribeToChannel(String cPrefix, String channel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        ArrayList<String> channels = this.subscribedChannels();
        String tag = cPrefix + "." + channel;
        // No duplicate check happens here; a repeated subscribe stores the tag twice, and
        // subscribedChannels drops the copy when it next reads the list.
        channels.add(tag);
        prefs.edit().putString("Channels", channels.toString()).commit();
        OneSignal.sendTag(cPrefix + "." + channel,"yes");

        Collections.sort(channels);
        return channels;
    }

    /**
     * Removes the first matching "<prefix>.<channel>" entry locally and deletes its push tag.
     * Since the list was de-duplicated on read, that removes it fully.
     */
    public ArrayList<String> unsubscribeFromChannel(String cPrefix, String channel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        ArrayList<String> channels = this.subscribedChannels();
        channels.remove(cPrefix + "." + channel);
        prefs.edit().putString("Channels", channels.toString()).commit();
        OneSignal.deleteTag(cPrefix + "." + channel);

        Collections.sort(channels);
        return channels;
    }

    /**
     * Parses "activeSchools" the same way subscribedChannels parses channels, then makes sure the
     * current school key is included even if it was never stored. The result is sorted.
     */
    public ArrayList<String> activeSchools() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        ArrayList<String> schools = new ArrayList<String>();
        String schoolList = prefs.getString("activeSchools", "[]");
        schoolList = schoolList.substring(1, schoolList.length()-1);
        String[] schoolsArray = schoolList.split(",");
        for (int i = 0; i < schoolsArray.length; i++) {
            schoolList = schoolsArray[i].trim();
            if (schoolList.length() > 0) {
                if (!schools.contains(schoolList)) {
                    schools.add(schoolList);
                }
            }
        }

        if (MySchoolDay.app.currentSchoolProfile != null) {
            if (MySchoolDay.app.currentSchoolProfile.schoolKey != null) {
                if (!schools.contains(MySchoolDay.app.currentSchoolProfile.schoolKey)) {
                    schools.add(MySchoolDay.app.currentSchoolProfile.schoolKey);
                }
            }
        }

        Collections.sort(schools);
        return schools;
    }

    /**
     * Adds a new school only if it is not already active: it loads and caches the profile, stores
     * the list, and starts a calendar fetch so the new school's days are pulled at once. The
     * returned list always holds the key.
     */
    public ArrayList<String> addActiveSchool(String schoolKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        ArrayList<String> schools = this.activeSchools();
        if (!schools.contains(schoolKey)) {
            PCoreSchoolProfile p = new PCoreSchoolProfile(schoolKey);
            p.LoadInfo();
            schoolProfiles.put(schoolKey, p);
            schools.add(schoolKey);
            // The stored list may be unsorted; activeSchools sorts on every read.
            prefs.edit().putString("activeSchools", schools.toString()).commit();

            Collections.sort(schools);

            MySchoolDay.app.runOnUiThread(new Runnable() {
                public void run() {
                    new LoadCalendarUpdates(MySchoolDay.this.getApplicationContext()).execute();
                }
            });
        }
        return schools;
    }

    /**
     * Makes a school current, adding it first if needed, then rebuilds everything tied to it:
     * calendar setup, logo, channel events, a calendar fetch, the configurable tabs, the calendar
     * tab, the status bar colour and the tab bar sizing.
     */
    public void switchActiveSchool(String schoolKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        if (this.activeSchools().contains(schoolKey)) {
            //contains school already.
        } else {
            this.addActiveSchool(schoolKey);
        }

        prefs.edit().putString("SELECTEDSCHOOL", schoolKey).commit();
        // The profile must exist in schoolProfiles; the addActiveSchool call above guarantees that
        // for a new key.
        currentSchoolProfile = schoolProfiles.get(schoolKey);
        theCalendar.setupCalendar();
        // calendarModule is a static field set elsewhere, so this method needs the calendar
        // fragment to have been created before a school switch.
        calendarModule.refreshLogo();
        // redraw our calendar backdrop if required
        calendarModule.refresh();
        // load calendar items
        channelEventsMgr.LoadUpdates();

        MySchoolDay.app.runOnUiThread(new Runnable() {
            public void run() {
                new LoadCalendarUpdates(MySchoolDay.app).execute();
            }
        });

        reloadModules();
        // Slot 1, the calendar, is shown after the reload, so a removed configurable fragment is
        // never left on screen.
        changeFragment(1);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (PCoreFlexCalendar.isLightColor(currentSchoolProfile.appColor)) {
            int darkerColor = ColorUtils.blendARGB(currentSchoolProfile.appColor, Color.BLACK, MySchoolDay.STATUS_BAR_DARKENING);
            window.setStatusBarColor(darkerColor);
        } else {
            window.setStatusBarColor(currentSchoolProfile.appColor);
        }

        myNavBar = (BottomNavigationViewEx)  moduleTabBar;

        int size = Math.round(getResources().getDisplayMetrics().density);
        myNavBar.enableAnimation(false);
        myNavBar.enableShiftingMode(false);
        myNavBar.enableItemShiftingMode(false);
        myNavBar.setItemHorizontalTranslationEnabled(false);
        myNavBar.setIconSize(12 * size, 12 * size);
        // Per-item icon sizes and shifting are reset because reloadModules has set new icons on
        // the slots.
        for (int i=0; i < myNavBar.getItemCount(); i++) {
            // iconSize in DP
            myNavBar.setIconSizeAt(i, 12 * size, 12 * size);
            myNavBar.enableShiftingMode(i, false);
        }
    }

    /**
     * Reapplies the status bar and tab bar colours from the current school without changing the
     * window flags, which onResume and switchActiveSchool have already set.
     */
    public void updateStatusBar() {
        Window window = this.getWindow();
        if (PCoreFlexCalendar.isLightColor(currentSchoolProfile.appColor)) {
            int darkerColor = ColorUtils.blendARGB(currentSchoolProfile.appColor, Color.BLACK, MySchoolDay.STATUS_BAR_DARKENING);
            window.setStatusBarColor(darkerColor);
        } else {
            window.setStatusBarColor(currentSchoolProfile.appColor);
        }

        this.setTabBarAppearance();
    }


    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // An opened notification's body is shown in the dark message dialog, independent of the
        // push dialog guard.
        OSNotificationAction.ActionType actionType = result.action.type;
        showMessage(result.notification.payload.body);
    }

    /**
     * Routes overlay link taps: a URL containing the marker string loads inside the WebView, and
     * every other URL is handed to an external app through ACTION_VIEW. Both paths return true, so
     * the WebView never navigates on its own.
     */
    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("somePartOfYourUniqueUrl")) {
                //Load url in WebView itself
                view.loadUrl(url);
                return true;
            } else {
                //load url in any suitable application like browser, dialer etc
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no installed app handles the URI, startActivity throws
                // ActivityNotFoundException.
                startActivity(intent);
                return true;
            }
        }
    }



    public boolean isStoragePermissionGranted(boolean showDialog) {
        return true;
    }
    /**
     * On API 23 and up it returns whether READ_EXTERNAL_STORAGE is granted; below 23 it returns
     * true, since install-time grants cover it.
     */
    public boolean isStorageReadPermissionGranted(boolean showDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The explanatory dialog appears only when showDialog is false, as in
                // transferInfo. Its OK button requests the permission with request code 69696,
                // which onRequestPermissionsResult answers by running doTransferInfo.
                if (!showDialog) {
                    final MySchoolDay mainActivity = MySchoolDay.this;
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage("Allowing the app to read files will let it import your notes and settings from your old app. Please select 'allow' when it asks for permission.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, MySchoolDay.this.getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(mainActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 69696);

                                }
                            });
                    alertDialog.show();
                }
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Same pattern for the camera: a runtime check on API 23 and up, true below, and when
     * showDialog is false an explanation dialog whose OK requests the permission.
     */
    public boolean isCameraPermissionGranted(boolean showDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (!showDialog) {
                    final MySchoolDay mainActivity = MySchoolDay.this;
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(MySchoolDay.this.getString(R.string.str_allowcamera));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, MySchoolDay.this.getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(mainActivity, new String[]{android.Manifest.permission.CAMERA}, 24242);

                                }
                            });
                    alertDialog.show();
                }
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length> 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 13131) {
                try {
                    this.downloadHandbook();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ( grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 35353) {
                // The sidebar is fixed at slot 0 by loadModules, so this cast holds.
                ModuleSidebar sidebar = (ModuleSidebar)moduleFragments.get(0);
                sidebar.showStudentID();
            }
            if ( grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 69696) {
                this.doTransferInfo();
            }

        }
    }

    //exports the file to external storage- needed if any module needs to access the file externally.
    private File exportFile(String fileName) throws IOException {
        // Copies a file from internal app storage to the app's external files folder with the same
        // name and returns the target File.
        File filesDir = this.getFilesDir();
        File externalFilesDir = this.getExternalFilesDir(null);
        File exportFile = new File(filesDir, fileName);
        File backFile = new File(externalFilesDir, fileName);

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(exportFile).getChannel();
            dst = new FileOutputStream(backFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // A single transferTo call copies from offset 0 up to the source size into the
            // destination channel.
            src.transferTo(0, src.size(), dst);
        } catch (Exception e) {
            // a failed copy still returns the target file
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }

        return backFile;
    }

    /**
     * Copies one asset into internal app storage under the same name, replacing any existing file.
     * Errors are only logged.
     */
    public void copyFileLocal(String fileName) {

        //create a file manager
        AssetManager assetManager = this.getAssets();

        String[] files = new String[] {fileName};

        try{
            for(int i=0; i<files.length; i++) {
                File destFile = new File(getFilesDir(),files[i]);
                //open the file as input stream
                InputStream in = assetManager.open(files[i]);
                //open the output stream of the destination file
                OutputStream out = this.openFileOutput(destFile.getName(),MODE_PRIVATE);
                // copyFile does not close the streams, so they are closed and flushed right after
                // the copy.
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            }
        }catch(Exception e){
            Log.e("tag>>>>>>>>>>>>",e.getMessage());
        }
    }

    /**
     * Background fetch of calendar changes for every active school. Each school keeps its own
     * cursor in preferences, so only changes newer than the last processed key are requested. When
     * the task finishes, the calendar reloads its days file on the UI thread.
     */
    class LoadCalendarUpdates extends AsyncTask<String, String, String> {
        Context context;
        JSONParser jParser = new JSONParser();
        /**
         * Holds the school whose request is in progress; each school is pushed before its request
         * and popped after it.
         */
        Stack<String> schoolsInProgress;
        public LoadCalendarUpdates(Context context) {
            this.schoolsInProgress = new Stack<String>();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * For each active school, it sends a GET with the school key and its stored cursor, writes
         * every returned change to SchoolDayProvider, and then stores the last key as the new
         * cursor. A null response leaves the cursor as it was.
         */
        protected String doInBackground(String... args) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastCalendarUpdateId =  prefs.getString("LastCalendarUpdateId", "0");
            final ArrayList<String> activeSchools = MySchoolDay.this.activeSchools();

            SchoolDayProvider provider = new SchoolDayProvider(context);

            for (String schoolKey : activeSchools) {
                schoolsInProgress.push(schoolKey);

                // The cursor preference key is the school key plus "LastCalendarUpdateId3",
                // defaulting to "0", so each school's updates are tracked separately.
                lastCalendarUpdateId = prefs.getString(schoolKey + "LastCalendarUpdateId3", "0");
                // Building Parameters
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("app", schoolKey);
                params.put("since", lastCalendarUpdateId);

                //Making HTTP request
                JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/calendarupdates_dist/", "GET", params);

                if (json != null) {
                    try {
                        // The response is an object whose keys are update ids. They are sorted as
                        // strings, and the loop applies them in that order, so the last key in
                        // string order becomes the cursor.
                        JSONArray jarray = json.names();

                        ArrayList<String> keys = new ArrayList<String>();
                        for (int i = 0; i < jarray.length(); i++) {
                            keys.add(jarray.getString(i));
                        }
                        // sort the array
                        Collections.sort(keys);

                        for (int i = 0; i < keys.size(); i++) {
                            // Each value is an array of date, item type, data, timestamp and
                            // namespace, in that order. A shorter array throws JSONException and
                            // stops this school's processing.
                            JSONArray j = json.getJSONArray(keys.get(i));
                            lastCalendarUpdateId = keys.get(i);
                            // store temp values
                            final String theDate = j.getString(0);
                            final String itemType = j.getString(1);
                            String data = j.getString(2);
                            String timestamp = j.getString(3);
                            String namespace = j.getString(4);

                            URLEncoder.encode(data, "UTF-8");
                            URLEncoder.encode(timestamp, "UTF-8");
                            URLEncoder.encode(namespace, "UTF-8");

                            // Each change is written per school, so schools sharing a date do not
                            // overwrite each other's items.
                            SchoolDayItem schedDate = new SchoolDayItem(theDate, itemType, data, timestamp, namespace);
                            provider.updateDate(schoolKey, schedDate);
                        }

                        // The cursor is saved only after every change was applied. If any
                        // exception stops the loop, the same range is requested again on the next
                        // run.
                        prefs.edit().putString(schoolKey + "LastCalendarUpdateId3", lastCalendarUpdateId).apply();
                    } catch (final JSONException e) {
                        String error = e.toString();
                        Log.e("LoadCalendarUpdates", "JSON exception " +  error);
                    } catch (final IOException e) {
                        // ignored
                    } catch (final Exception e) {
                        String error = e.toString();
                        Log.e("LoadCalendarUpdates", "Unknown exception " +  error);
                    }
                }

                // Popped even after a caught exception, since the catches sit inside the loop
                // body.
                schoolsInProgress.pop();
            }

            return null;
        }


        @Override
        protected void onPostExecute(String file_url) {
            // onPostExecute already runs on the UI thread. loadDaysFile then rebuilds the calendar
            // from what the background loop stored, and an IOException from it is only printed.
            MySchoolDay.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MySchoolDay.this.theCalendar.loadDaysFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

}
