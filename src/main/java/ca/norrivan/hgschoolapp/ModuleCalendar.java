/*
 * Runs the calendar screen as a fragment: a date header, four view selectors that swap day,
 * five-day, seven-day and month page fragments in one container, four quick-action buttons, and an
 * overlay area for HTML popups or hosted fragment popups. The date shown comes from the shared
 * PCoreFlexCalendar, and school styling comes from MySchoolDay.app.currentSchoolProfile; header
 * taps, date picks, student switches and popup links all follow the same order: set the shared
 * date, call updateHeader, then refresh the selected page. onCreateView builds the selectors and
 * pages, and onActivityCreated then picks a page by orientation and landscape preference and calls
 * refresh. Quick buttons carry an integer action code in their tag, which both the icon drawing
 * and quickAction switch on. Overlays push 99 (HTML) or 98 (fragment) onto
 * MySchoolDay.app.moduleStack and are taken down by closeOverlay.
 */
package ca.norrivan.hgschoolapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment module for the calendar screen. Header, selectors and page fragments must be set up in
 * onCreateView before any other method here runs, because almost every method reads
 * selectedPageFragment, the page icons or the fragment's view. It also registers itself as
 * MySchoolDay.calendarModule, and each page fragment points back to it through calendarModule.
 */
public class ModuleCalendar extends FragmentModule implements SharedPreferences.OnSharedPreferenceChangeListener  {
    ImageView pageIconDay;
    ImageView pageIcon5Day;
    ImageView pageIcon7Day;
    ImageView pageIconMonth;
    /**
     * Holds whichever of the four selector icons is current. clearSelectedIcon,
     * highlightSelectedIcon and changeFragment compare it against the four icon fields by
     * reference, so it must always be one of those exact ImageView objects.
     */
    ImageView selectedPageIcon;
    /**
     * Fixed order: index 0 day, 1 five-day WeekView, 2 seven-day WeekView, 3 MonthView.
     * changeFragment maps each selector icon to one of these positions, so the order must not
     * change.
     */
    ArrayList<FragmentModule> calendarPageFragments;
    /**
     * Built on the first setQuickActionIcons call with exactly four buttons. Each tag holds an
     * Integer action code that quickAction and the icon switch read. closeOverlay indexes entries
     * 0 to 3 directly.
     */
    ArrayList<ImageView> quickButtons;
    /**
     * Page shown now. It starts as the day page in onCreateView, so save() and refresh() always
     * have a target.
     */
    FragmentModule selectedPageFragment;
    /**
     * Reset to an empty string each time the view is created.
     */
    public String channelFilter;
    /**
     * The quick button whose long press, search action or unknown code last opened a popup from
     * quickAction or its long-press handler.
     */
    public ImageView currentQuickButton;
    /**
     * Spinner entries for the news popup, rebuilt on each showNews() call. Positions 0 and 1 are
     * fixed labels and channel names follow, matching the position checks in NewsDropdown.
     */
    ArrayList<String> newsFilters;
    /**
     * Spinner entries for the notifications popup. Positions 0 to 2 are fixed labels and channel
     * IDs follow. NotificationsDropdown passes entries from position 3 on as channel codes.
     */
    ArrayList<String> notificationFilters;
    /**
     * Static, so it holds the fragment from the last showFragmentOverlay call made by any
     * instance. closeOverlay removes it from the child fragment manager by its "popup_generic"
     * tag.
     */
    public static FragmentModule popupFragment;
    /**
     * The "file:" prefix plus the absolute path of the last image file made by createImageFile.
     */
    String mCurrentPhotoPath;
    ChannelEvents channelEventsMgr;
    CourseInfo courseInfoMgr;

    /**
     * HTML first shown by the two-argument showNews overload. It starts as "..." when null. The
     * no-argument showNews replaces it with the busy placeholder.
     */
    String newsContent;

    private static final int SELECT_SCHOOL_FOR_STUDENT =        12332142;

    /**
     * Names offered by switchStudent: index 0 "Default", then the four stored names. The chosen
     * index is saved as CurrentStudent.
     */
    CharSequence[] studentArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        channelFilter = "";
        View view = inflater.inflate(R.layout.module_calendar, container, false);

        pageIconDay = (ImageView)view.findViewById(R.id.calendarSelectorDay);
        pageIconDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarDay(v);
            }
        });
        // clearSelectedIcon draws whichever icon selectedPageIcon points at. Pointing it at each
        // new icon in turn gives all four their unselected white drawing. It is left on the month
        // icon, which the first highlightSelectedIcon call then clears again.
        selectedPageIcon = pageIconDay;
        clearSelectedIcon();

        pageIcon5Day = view.findViewById(R.id.calendarSelector5Day);
        pageIcon5Day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar5Day(v);
            }
        });
        selectedPageIcon = pageIcon5Day;
        clearSelectedIcon();

        pageIcon7Day = view.findViewById(R.id.calendarSelector7Day);
        pageIcon7Day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar7Day(v);
            }
        });
        selectedPageIcon = pageIcon7Day;
        clearSelectedIcon();

        pageIconMonth = view.findViewById(R.id.calendarSelectorMonth);
        pageIconMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarMonth(v);
            }
        });
        selectedPageIcon = pageIconMonth;
        clearSelectedIcon();

        // The two WeekView instances differ only in daysToShow: the first keeps its default, and
        // the second is set to 7.
        calendarPageFragments = new ArrayList<>(4);
        calendarPageFragments.add(new DayView());
        calendarPageFragments.add(new WeekView());
        WeekView theWeek = new WeekView();
        theWeek.daysToShow = 7;
        calendarPageFragments.add(theWeek);
        calendarPageFragments.add(new MonthView());

        // Each page gets a reference back to this module. changeFragment sets it again on every
        // switch.
        for (FragmentModule fm : calendarPageFragments) {
            fm.calendarModule = this;
        }

        // Density rounded to a whole factor, for example 2.625 becomes 3, so the landscape header
        // below is 50 × 3 = 150 px tall.
        final int scale = Math.round(getResources().getDisplayMetrics().density);
        // Portrait has no selector row. Landscape keeps it and uses a shorter fixed header.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.findViewById(R.id.calendarSelector).setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = view.findViewById(R.id.module_calendar_header).getLayoutParams();
            params.height = 50 * scale;
            view.findViewById(R.id.module_calendar_header).setLayoutParams(params);
        }
        // Header background takes the school's app colour. The text colour then follows from its
        // lightness: black on a light colour, white on a dark one.
        view.findViewById(R.id.module_calendar_header).setBackgroundColor(MySchoolDay.app.currentSchoolProfile.appColor);
        if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
            ((TextView)view.findViewById(R.id.header_portrait_date)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_portrait_month)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_portrait_year)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_landscape_date)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_landscape_weekday)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_landscape_month)).setTextColor(Color.BLACK);
            ((TextView)view.findViewById(R.id.header_landscape_year)).setTextColor(Color.BLACK);
        } else {
            ((TextView)view.findViewById(R.id.header_portrait_date)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_portrait_month)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_portrait_year)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_landscape_date)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_landscape_weekday)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_landscape_month)).setTextColor(Color.WHITE);
            ((TextView)view.findViewById(R.id.header_landscape_year)).setTextColor(Color.WHITE);
        }

        // Header gestures: a tap jumps to today, a long press opens the date picker, and all four
        // swipe directions do nothing.
        view.findViewById(R.id.module_calendar_header).setOnTouchListener(new OnFlingGestureListener() {
            @Override
            public boolean handleTap(MotionEvent e) {
                // The shared calendar date is changed first, then the header and the selected page
                // are redrawn.
                PCoreFlexCalendar.sharedCalendar().date(Calendar.getInstance());
                updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
                selectedPageFragment.refresh();
                return false;
            }

            @Override
            public void handleLongPress(MotionEvent e) {
                chooseDate();
            }

            public void onLeftToRight() {
                ;
            }

            @Override
            public void onRightToLeft() {
                ;
            }

            @Override
            public void onTopToBottom() {
                ;
            }

            @Override
            public void onBottomToTop() {
                ;
            }
        });

        // Day page is the default until onActivityCreated picks one. changeFragment calls save()
        // on this fragment before switching, so it must be set before any selector handler runs.
        this.selectedPageFragment = calendarPageFragments.get(0);
        updateHeader(Calendar.getInstance());

        // Publishes this instance through a static field on MySchoolDay. refresh() sets it again.
        MySchoolDay.calendarModule = this;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final int scale = Math.round(getResources().getDisplayMetrics().density);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getView().findViewById(R.id.calendarSelector).setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = getView().findViewById(R.id.module_calendar_header).getLayoutParams();
            // Landscape header here is 45 dp, for example 135 px at scale 3.
            params.height = 45 * scale;
            getView().findViewById(R.id.module_calendar_header).setLayoutParams(params);

            switch (AppSettings.sharedSettings().landscapePreference) {
                case 1:
                    calendarDay(getView().findViewById(R.id.calendarSelectorDay));
                    break;
                case 5:
                    calendar5Day(getView().findViewById(R.id.calendarSelector5Day));
                    break;
                case 7:
                    calendar7Day(getView().findViewById(R.id.calendarSelector7Day));
                    break;
                case 99:
                    calendarMonth(getView().findViewById(R.id.calendarSelectorMonth));
                    break;
            }
        } else {
            calendarDay(getView().findViewById(R.id.calendarSelectorDay));
        }

        this.refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment becomes visible again, the header is redrawn from the shared date. The
        // timetable is reloaded before the selected page refreshes, then the quick icons are
        // redrawn and a push check runs. Nothing happens on hide.
        super.onHiddenChanged(hidden);

        if (!hidden) {
            updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
            PCoreFlexCalendar.sharedCalendar().loadTimetable();
            selectedPageFragment.refresh();
            setQuickActionIcons();
            MySchoolDay.app.checkForPush();
        }
    }

    @Override
    public void refresh() {
        MySchoolDay.calendarModule = this;
        updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
        if (this.selectedPageFragment != null) {
            this.selectedPageFragment.refresh();
        }

        setQuickActionIcons();
    }

    public void setQuickActionIcons() {

        Activity thisActivity = getActivity();
        // Preferences, resources and views all need an attached activity, so nothing is drawn
        // while detached.
        if (thisActivity == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // The list is built only once. Later calls reuse the buttons and their stored tags, so a
        // changed action code must be written to the button's tag as well to show here.
        if (quickButtons == null) {
            quickButtons = new ArrayList<>();
            quickButtons.add((ImageView) getView().findViewById(R.id.buttonQuick1));
            if (thisActivity != null) {
                quickButtons.get(0).setTag(prefs.getInt("QuickButton1", 99));
            } else {
                quickButtons.get(0).setTag(99);
            }
            quickButtons.add((ImageView) getView().findViewById(R.id.buttonQuick2));
            if (thisActivity != null) {
                quickButtons.get(1).setTag(prefs.getInt("QuickButton2", 1));
            } else {
                quickButtons.get(0).setTag(1);
            }
            quickButtons.add((ImageView) getView().findViewById(R.id.buttonQuick3));
            if (thisActivity != null) {
                quickButtons.get(2).setTag(prefs.getInt("QuickButton3", 2));
            } else {
                quickButtons.get(0).setTag(2);
            }
            quickButtons.add((ImageView) getView().findViewById(R.id.buttonQuick4));
            if (thisActivity != null) {
                quickButtons.get(3).setTag(prefs.getInt("QuickButton4", 88));
            } else {
                quickButtons.get(0).setTag(88);
            }

            final int scale = Math.round(getResources().getDisplayMetrics().density);
            for (ImageView button : quickButtons) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quickAction(v);
                    }
                });
                // A long press resets every button to no notch through closeOverlay, gives this
                // button the notch background and opens the ChooseQuickAction popup. Returning
                // true marks the long click as consumed, so the button's click listener does not
                // also fire.
                button.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        closeOverlay();
                        currentQuickButton = (ImageView)v;

                        // The notch background is 40 × 45 dp, 5 dp taller than the 40 × 40 dp icon
                        // bitmaps. At scale 3 that is 120 × 135 px.
                        int width = 40 * scale;
                        int height = 45 * scale;
                        Bitmap newBorderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        HGSchoolStyleKit.drawButtonQuickNotch(new Canvas(newBorderBitmap), new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit);
                        v.setBackground(new BitmapDrawable(getResources(), newBorderBitmap));

                        showFragmentOverlay(new ChooseQuickAction(), getActivity().getResources().getString(R.string.action_quick), "", false);

                        return true;
                    }
                });
            }
        }

        // Fill colour rule: white by default and black on a light app colour. When the school has
        // a header image, headerTextWhite decides instead, so the icons match the header text
        // drawn over the pattern.
        final int scale = Math.round(getResources().getDisplayMetrics().density);
        int fillColor = Color.WHITE;
        if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
            fillColor = Color.BLACK;
        }

        // A headerImage of length 0 or 1 counts as no image, so the colour from app-colour
        // lightness stays.
        if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {
            if (!MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                fillColor = Color.BLACK;
            } else {
                fillColor = Color.WHITE;
            }
        }

        // Each tag is unboxed from the Integer set above. Codes 0 to 8 (except 4's channel icon,
        // which still has its own drawing), 88 and 99 have their own drawing. Any other code gets
        // the generic quick-button drawing, which quickAction treats as "choose an action".
        for (ImageView button : quickButtons) {
            int imageType = (int) button.getTag();

            int width = 40 * scale;
            int height = 40 * scale;
            Bitmap newFaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas faCanvas = new Canvas(newFaBitmap);
            switch (imageType) {
                case 1:
                    HGSchoolStyleKit.drawFACalendarButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 99:
                    HGSchoolStyleKit.drawFAHelpButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 4:
                    HGSchoolStyleKit.drawFAChannelsButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 0:
                    HGSchoolStyleKit.drawFANewsButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 3:
                    HGSchoolStyleKit.drawFANotificationsButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 5:
                    HGSchoolStyleKit.drawFAWebsiteButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 2:
                    HGSchoolStyleKit.drawFATodoButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 88:
                    HGSchoolStyleKit.drawFASearchButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 7:
                    HGSchoolStyleKit.drawFAStudentsButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 8:
                    HGSchoolStyleKit.drawFAWeatherButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                case 6:
                    HGSchoolStyleKit.drawFAPhotoButton(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
                default:
                    HGSchoolStyleKit.drawButtonQuick(faCanvas, new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, fillColor);
                    button.setImageBitmap(newFaBitmap);
                    break;
            }
        }
    }

    @Override
    public void refreshLogo() {
        selectedPageFragment.refreshLogo();
    }

    /**
     * closeOverlay runs first, which removes any open popup and resets all four buttons to no
     * notch. The tapped button then gets the notch, and the tag decides the action. Cases that
     * call closeOverlay again after this (5, 2, 88, 6 and the default) also remove that notch.
     * Code 4 only sets the notch.
     */
    public void quickAction(View v) {
        closeOverlay();

        final int scale = Math.round(getResources().getDisplayMetrics().density);
        int width = 40 * scale;
        int height = 45 * scale;
        Bitmap newBorderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        HGSchoolStyleKit.drawButtonQuickNotch(new Canvas(newBorderBitmap), new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit);
        v.setBackground(new BitmapDrawable(this.getResources(), newBorderBitmap));

        int tag = (int) v.getTag();
        switch (tag) {
            case 99:
                // Help content is read from the help.html asset and shown as an HTML overlay with
                // no title.
                String output = loadTextFile("help.html");
                showOverlay("", output, false);
                break;
            case 4:
                break;
            case 0:
                showNews();
                break;
            case 3:
                showNotifications();
                break;
            case 5:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + MySchoolDay.app.currentSchoolProfile.website));
                startActivity(browserIntent);
                closeOverlay();
                break;
            case 1:
                showUpcoming();
                break;
            case 2:
                closeOverlay();
                showFragmentOverlay(new AllTodos(), getActivity().getResources().getString(R.string.title_activity_todos), "", false);
                break;
            case 88:
                closeOverlay();
                currentQuickButton = (ImageView)v;
                showFragmentOverlay(new SearchEvents(), getActivity().getResources().getString(R.string.str_search), "", false);
                break;
            case 7:
                showFragmentOverlay(new SwitchStudent(), getActivity().getResources().getString(R.string.str_qb_student), "", false);
                break;
            case 8:
                showWeather();
                break;
            case 6:
                // The photo note flow runs first, then any popup is closed and the page refreshed.
                // The camera activity starts separately, so the refresh happens before any photo
                // is taken.
                addPhotoNote();
                closeOverlay();
                selectedPageFragment.refresh();
                break;
            default:
                closeOverlay();
                currentQuickButton = (ImageView)v;
                showFragmentOverlay(new ChooseQuickAction(), getActivity().getResources().getString(R.string.action_quick), "", false);
                break;
        }
    }
    /**
     * Reads a text asset line by line and joins the lines with no separator, so lines "<p>a" and
     * "b</p>" become "<p>ab</p>". That is harmless for HTML but drops line breaks from any other
     * text. On any exception, including a missing asset or no attached activity, the stack trace
     * is printed and "" is returned.
     */
    public String loadTextFile(String filePath) {
        String output = "";
        BufferedReader reader = null;
        try {
            InputStream is = getActivity().getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                output += line;
            }

            reader.close();
            return output;
        }
        catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Gives selectedPageIcon its idle look. On API 16 and up it sets the no-notch background
     * (setBackground needs API 16). Its icon is redrawn in white, with the drawing chosen by
     * comparing the icon against the four fields by reference. An ImageView that is none of the
     * four gets an empty 40 × 40 dp bitmap.
     */
    public void clearSelectedIcon() {
        final int scale = Math.round(getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchnone));
        }
        int width = 40 * scale;
        int height = 40 * scale;

        Bitmap newFaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas faCanvas = new Canvas(newFaBitmap);
        if (selectedPageIcon == pageIconDay) {
            HGSchoolStyleKit.drawTabCalendar1(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIcon5Day) {
            HGSchoolStyleKit.drawTabCalendar5(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIcon7Day) {
            HGSchoolStyleKit.drawTabCalendar7(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIconMonth) {
            HGSchoolStyleKit.drawTabCalendarMonth(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        }
        selectedPageIcon.setImageBitmap(newFaBitmap);
    }

    /**
     * Clears the previous selection first, while selectedPageIcon still points at it, then moves
     * selection to the given view. The new icon gets the light notch background and an icon in the
     * norrivan_color resource colour. The view passed in must be one of the four selector icons
     * for changeFragment to find a page.
     */
    public void highlightSelectedIcon(View view) {
        clearSelectedIcon();

        selectedPageIcon = (ImageView)view;

        final int scale = Math.round(getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchlight));
        }
        int width = 40 * scale;
        int height = 40 * scale;

        Bitmap newFaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas faCanvas = new Canvas(newFaBitmap);
        if (selectedPageIcon == pageIconDay) {
            HGSchoolStyleKit.drawTabCalendar1(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIcon5Day) {
            HGSchoolStyleKit.drawTabCalendar5(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIcon7Day) {
            HGSchoolStyleKit.drawTabCalendar7(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIconMonth) {
            HGSchoolStyleKit.drawTabCalendarMonth(faCanvas , new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }
        selectedPageIcon.setImageBitmap(newFaBitmap);
    }

    /**
     * All four handlers do the same thing. The page chosen follows only from which icon
     * highlightSelectedIcon made current.
     */
    public void calendarDay(View view) {
        highlightSelectedIcon(view);
         changeFragment();
    }
    public void calendar5Day(View view) {
        highlightSelectedIcon(view);
        changeFragment();
    }
    public void calendar7Day(View view) {
        highlightSelectedIcon(view);
        changeFragment();
    }
    public void calendarMonth(View view) {
        highlightSelectedIcon(view);
        changeFragment();
    }

    /**
     * Saves the outgoing page before it is replaced. It then maps the current icon to a page and a
     * fragment tag, hides every other page, and either shows the page again (with a refresh) or
     * adds it to calendar_page_container under its tag and shows it. Any exception is only logged,
     * which can leave selectedPageFragment changed while the container still shows the old page.
     */
    private void changeFragment() {

        selectedPageFragment.save();

        try {

            for (FragmentModule fm : calendarPageFragments) {
                fm.calendarModule = this;
            }

            // Stays "" only if selectedPageIcon matches none of the four icons. Every page then
            // fails the tag check below and is hidden.
            String fragmentTag = "";
            if (selectedPageIcon == pageIconDay) {
                selectedPageFragment = calendarPageFragments.get(0);
                fragmentTag = "calendarDay";
            } else if (selectedPageIcon == pageIcon5Day) {
                selectedPageFragment = calendarPageFragments.get(1);
                fragmentTag = "calendar5Day";
            } else if (selectedPageIcon == pageIcon7Day) {
                selectedPageFragment = calendarPageFragments.get(2);
                fragmentTag = "calendar7Day";
            } else if (selectedPageIcon == pageIconMonth) {
                selectedPageFragment = calendarPageFragments.get(3);
                fragmentTag = "calendarMonth";
            }

            FragmentManager fm = getFragmentManager();

            // Hide all the ones that should not be shown
            for (FragmentModule frag : calendarPageFragments) {
                // A page that was never added has a null tag, so it counts as "other" here and
                // gets a hide transaction too.
                if (!fragmentTag.equals(frag.getTag())) {
                    fm.beginTransaction().hide(frag).commit();
                }
            }

            // The tag lookup tells whether this page was added before. Only then is refresh called
            // here; a newly added page is only shown.
            if (fm.findFragmentByTag(fragmentTag) != null) {
                // Fragment has been previously added, show it
                fm.beginTransaction().show(selectedPageFragment).commit();
                selectedPageFragment.refresh();
            } else {
                if (!selectedPageFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.calendar_page_container, selectedPageFragment, fragmentTag).commit();
                }
                fm.beginTransaction().show(selectedPageFragment).commit();
            }
        } catch (Exception e) {
            Log.d("ChangeFragment::", e.toString());
        }
    }
    /**
     * Does nothing without a view, as is the case while onCreateView is still running. Otherwise
     * it sets fonts and fills both the portrait and landscape headers from the given Calendar,
     * with names from the default locale. The day of month has no padding, so day 5 shows "5". It
     * then applies the app colour, status bar and text colours, an optional tiled pattern, and the
     * student name, and ends by redrawing the quick icons.
     */
    public void updateHeader(Calendar date) {
        if (getView() != null) {
            ((TextView)getView().findViewById(R.id.header_portrait_weekday)).setTypeface(FontCache.getFont("nunito-black"));
            ((TextView)getView().findViewById(R.id.header_portrait_month)).setTypeface(FontCache.getFont("nunito-light"));
            ((TextView)getView().findViewById(R.id.header_portrait_year)).setTypeface(FontCache.getFont("nunito-light"));
            ((TextView)getView().findViewById(R.id.header_landscape_weekday)).setTypeface(FontCache.getFont("nunito-black"));
            ((TextView)getView().findViewById(R.id.header_landscape_month)).setTypeface(FontCache.getFont("nunito-light"));
            ((TextView)getView().findViewById(R.id.header_landscape_year)).setTypeface(FontCache.getFont("nunito-light"));

            ((TextView)getView().findViewById(R.id.header_portrait_date)).setText(String.valueOf(date.get(Calendar.DATE)));
            ((TextView)getView().findViewById(R.id.header_portrait_weekday)).setText(date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
            ((TextView)getView().findViewById(R.id.header_portrait_month)).setText(date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            ((TextView)getView().findViewById(R.id.header_portrait_year)).setText(String.valueOf(date.get(Calendar.YEAR)));

            ((TextView)getView().findViewById(R.id.header_landscape_date)).setText(String.valueOf(date.get(Calendar.DATE)));
            ((TextView)getView().findViewById(R.id.header_landscape_weekday)).setText(date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
            ((TextView)getView().findViewById(R.id.header_landscape_month)).setText(date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            ((TextView)getView().findViewById(R.id.header_landscape_year)).setText(String.valueOf(date.get(Calendar.YEAR)));

            View view = getView();

            // The plain colour background is set on every call, so a profile that drops its header
            // image returns to the solid colour.
            view.findViewById(R.id.module_calendar_header).setBackgroundColor(MySchoolDay.app.currentSchoolProfile.appColor);
            MySchoolDay.app.updateStatusBar();

            if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                ((TextView)view.findViewById(R.id.header_portrait_date)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_portrait_month)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_portrait_year)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_landscape_date)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_landscape_weekday)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_landscape_month)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_landscape_year)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.header_studentname)).setTextColor(Color.BLACK);
            } else {
                ((TextView)view.findViewById(R.id.header_portrait_date)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_portrait_month)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_portrait_year)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_landscape_date)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_landscape_weekday)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_landscape_month)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_landscape_year)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.header_studentname)).setTextColor(Color.WHITE);
            }

                // Maps the headerImage name to a drawable by exact string match. A name of two or
                // more characters that matches none of the listed names leaves usePattern false,
                // so the plain colour background and lightness-based text colours stay. The 50 ×
                // 50 bitmap is only a starting value that a match replaces.
                if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {
                    DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
                    Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);

                    boolean usePattern = false;
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("pride")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.pride);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("snowflakes")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.snowflakes);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("halloween")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.halloween);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("spring")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.spring);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("spring2")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.spring2);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("thanksgiving")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.thanksgiving);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("remembrance")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.remembrance);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("fall")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.fall);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("garland")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.garland);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("winter")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.winter);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("beach")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.beach);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("shamrocks")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.shamrocks);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("books")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.books);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("exams")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.exams);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("easter")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.easter);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("summer")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.summer);
                        usePattern = true;
                    }
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("valentine")) {
                        bitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.valentine);
                        usePattern = true;
                    }
                    // Tiles are scaled in dp: most patterns use 150 × 75 dp, and books,
                    // remembrance and summer use 600 × 75 dp. At density 2 that is 300 × 150 px or
                    // 1200 × 150 px. The tile repeats in both directions across the header.
                    if (usePattern) {
                        BitmapDrawable drawable;
                        if (!MySchoolDay.app.currentSchoolProfile.headerImage.equals("books") && !MySchoolDay.app.currentSchoolProfile.headerImage.equals("remembrance") && !MySchoolDay.app.currentSchoolProfile.headerImage.equals("summer")) {
                            drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (150.0 * metrics.density), (int) (75.0 * metrics.density), true));
                        } else {
                            drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (600.0 * metrics.density), (int) (75.0 * metrics.density), true));
                        }
                        drawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);

                        view.findViewById(R.id.module_calendar_header).setBackground(drawable);
                        // Over a pattern the text colour comes from headerTextWhite, not from app
                        // colour lightness. The student name is included so it stays readable.
                        if (!MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                            ((TextView)view.findViewById(R.id.header_portrait_date)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_portrait_month)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_portrait_year)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_studentname)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_landscape_date)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_landscape_weekday)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_landscape_month)).setTextColor(Color.BLACK);
                            ((TextView)view.findViewById(R.id.header_landscape_year)).setTextColor(Color.BLACK);
                        } else {
                            ((TextView)view.findViewById(R.id.header_portrait_date)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_portrait_month)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_portrait_year)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_studentname)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_landscape_date)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_landscape_weekday)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_landscape_month)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.header_landscape_year)).setTextColor(Color.WHITE);
                        }
                    }
                }

            // The name comes from a StudentProfile built from the current student index. The
            // default name "Student1" shows as an empty label, so no name appears until one is
            // set.
            StudentProfile student = new StudentProfile(MySchoolDay.app.currentStudent);
            String name = student.name;
            if (!name.equals("Student1")) {
                ((TextView) getView().findViewById(R.id.header_studentname)).setText(name);

            } else {
                ((TextView) getView().findViewById(R.id.header_studentname)).setText("");
            }

            setQuickActionIcons();
        }
    }
    /**
     * The picker opens on the shared calendar's current date. Calendar and DatePickerDialog both
     * count months from 0, so MONTH passes through unchanged.
     */
    public void chooseDate() {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new mDateSetListener(),
                PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.YEAR),
                PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.MONTH),
                PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.DATE));
        dialog.show();
    }
    /**
     * Date picker callback that moves the shared calendar to the chosen day and redraws the header
     * and the current page.
     */
    private class mDateSetListener implements DatePickerDialog.OnDateSetListener
    {
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // Starts from now and replaces only year, month and day, so the time-of-day fields
            // keep the current clock time.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);

            PCoreFlexCalendar.sharedCalendar().date(c);
            updateHeader(c);
            selectedPageFragment.refresh();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int scale = Math.round(getResources().getDisplayMetrics().density);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getView().findViewById(R.id.calendar_header_landscape).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.calendar_header_portrait).setVisibility(View.GONE);
            getView().findViewById(R.id.calendarSelector).setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = getView().findViewById(R.id.module_calendar_header).getLayoutParams();
            params.height = 50 * scale;
            getView().findViewById(R.id.module_calendar_header).setLayoutParams(params);

            switch (AppSettings.sharedSettings().landscapePreference) {
                case 1:
                    calendarDay(getView().findViewById(R.id.calendarSelectorDay));
                    break;
                case 5:
                    calendar5Day(getView().findViewById(R.id.calendarSelector5Day));
                    break;
                case 7:
                    calendar7Day(getView().findViewById(R.id.calendarSelector7Day));
                    break;
                case 99:
                    calendarMonth(getView().findViewById(R.id.calendarSelectorMonth));
                    break;
            }

            ((TextView)getView().findViewById(R.id.header_studentname)).setVisibility(View.GONE);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getView().findViewById(R.id.calendar_header_landscape).setVisibility(View.GONE);
            getView().findViewById(R.id.calendar_header_portrait).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.calendarSelector).setVisibility(View.GONE);
            calendarDay(getView().findViewById(R.id.calendarSelectorDay));

            ViewGroup.LayoutParams params = getView().findViewById(R.id.module_calendar_header).getLayoutParams();
            params.height = 70 * scale;
            getView().findViewById(R.id.module_calendar_header).setLayoutParams(params);

            ((TextView)getView().findViewById(R.id.header_studentname)).setVisibility(View.VISIBLE);
        }

        refresh();
    }
    /**
     * Opens the overlay with busy HTML, then hands its popupContent WebView to LoadUpcoming to
     * fill once loaded. The WebView is looked up only after showOverlay has attached the popup, so
     * it exists by then.
     */
    public void showUpcoming() {

        String upcoming = HGACoreUtils.busyHTML();

        showOverlay(getActivity().getResources().getString(R.string.str_upcomingevents), upcoming, false);

        WebView wv = (WebView) getView().findViewById(R.id.popupContent);

        LoadUpcoming loader = new LoadUpcoming(getActivity(), "", wv, getActivity());
        loader.execute();
    }
    /**
     * Same pattern as showUpcoming: a busy overlay first, then LoadWeather fills the popup's
     * WebView.
     */
    public void showWeather() {

        String homeContent = HGACoreUtils.busyHTML();

        showOverlay(getActivity().getResources().getString(R.string.str_school_weather), homeContent, false);

        WebView newView = (WebView) getView().findViewById(R.id.popupContent);

        LoadWeather loadweather = new LoadWeather(getActivity(), newView, getActivity());
        loadweather.execute();
    }
    /**
     * When the profile links news directly, only the external link opens and no overlay appears.
     * Otherwise a busy overlay opens and LoadNews loads all news. The title is then swapped for a
     * spinner whose entries are the news label, the no-channels label and one name per subscribed
     * channel. NewsDropdown maps a picked position back to a load request.
     */
    public void showNews() {

        if (MySchoolDay.app.currentSchoolProfile.newslinkdirect) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.newslink));
            startActivity(browserIntent);
        } else {


            if (newsContent == null) {
                newsContent = "...";
            }

            newsContent = HGACoreUtils.busyHTML();
            showOverlay(getActivity().getResources().getString(R.string.str_News), newsContent, false);

            LoadNews loadNews = new LoadNews(getActivity(), true, true, "", true, (WebView) getView().findViewById(R.id.popupContent), getActivity());
            loadNews.execute();

            newsFilters = new ArrayList<>();
            newsFilters.add(getActivity().getResources().getString(R.string.str_News));
            newsFilters.add(getActivity().getResources().getString(R.string.str_news_no_channels));

            for (String channelID : MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
                String channelName = MySchoolDay.app.currentSchoolProfile.nameOfChannel(channelID);
                newsFilters.add(channelName);
            }

            TextView popupTitle = ((TextView) getView().findViewById(R.id.popupTitle));
            popupTitle.setVisibility(View.GONE);

            Spinner newsSpinner = (Spinner) getView().findViewById(R.id.popupSpinner);

            newsSpinner.setVisibility(View.VISIBLE);

            // The adapter gets a fresh array copy of newsFilters, so later changes to the list do
            // not reach the spinner.
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.dropdown_spinner_item, newsFilters.toArray(new String[newsFilters.size()]));
            newsSpinner.setAdapter(adapter);

            // Android's Spinner also reports its first selection after layout, so position 0
            // normally triggers a second all-news load.
            newsSpinner.setOnItemSelectedListener(new NewsDropdown());
        }
    }
    /**
     * Shows the last cached notifications HTML from the NotificationsCache preference at once, or
     * a "retrieving" string when none is cached, while LoadNotifications fetches fresh data.
     * Spinner entries are three fixed labels followed by raw channel IDs, not names. The listener
     * reuses this same loader, so filtering reprocesses its data rather than starting a new load.
     */
    public void showNotifications() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        String homeContent = prefs.getString("NotificationsCache", getString(R.string.str_retrievingnotifications));

        showOverlay(getActivity().getResources().getString(R.string.str_Notifications), homeContent, false);
        LoadNotifications loadnotifications = new LoadNotifications(getActivity(), (WebView)getView().findViewById(R.id.popupContent), getActivity());
        loadnotifications.execute();

        notificationFilters = new ArrayList<>();
        notificationFilters.add(getActivity().getResources().getString(R.string.str_Notifications));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_allpublic));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_nochannels));

        for (String channelID : MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
            notificationFilters.add(channelID);
        }

        TextView popupTitle = ((TextView)getView().findViewById(R.id.popupTitle));
        popupTitle.setVisibility(View.GONE);

        Spinner notificationsSpinner = (Spinner)getView().findViewById(R.id.popupSpinner);
        notificationsSpinner.setVisibility(View.VISIBLE);

        HGSchoolSpinnerAdapter adapter = new HGSchoolSpinnerAdapter(notificationFilters);
        notificationsSpinner.setAdapter(adapter);

        notificationsSpinner.setOnItemSelectedListener(new NotificationsDropdown(loadnotifications));
    }

    /**
     * Overlay variant with caller-chosen LoadNews flags. It first shows whatever newsContent holds
     * ("..." the first time) and adds no filter spinner.
     */
    public void showNews(boolean getAll, boolean exclusive) {

        if (MySchoolDay.app.currentSchoolProfile.newslinkdirect) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.newslink));
            startActivity(browserIntent);
        } else {
            if (newsContent == null) {
                newsContent = "...";
            }

            showOverlay(getActivity().getResources().getString(R.string.str_News), newsContent, false);
            LoadNews loadNews = new LoadNews(getActivity(), getAll, exclusive, "", true, (WebView) getView().findViewById(R.id.popupContent), getActivity());
            loadNews.execute();
        }
    }
    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;

            if(url.indexOf("didtap://upcoming") == 0) {

                String[] components = url.split("/");

                closeOverlay();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // The parsed Date is not kept. getCalendar returns the formatter's own
                    // calendar, which parse has set to the parsed day, and that object becomes the
                    // shared date. A bad day string only prints a trace, after the overlay is
                    // already closed.
                    format.parse(components[3]);
                    Calendar target = format.getCalendar();

                    PCoreFlexCalendar.sharedCalendar().date(target);
                    updateHeader(target);
                    selectedPageFragment.refresh();

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return true;
            }

            // A URL containing the literal marker string is loaded inside the popup. Any other URL
            // is sent to an external viewer through ACTION_VIEW.
            if (url.contains("somePartOfYourUniqueUrl")) {
                view.loadUrl(url);
                return true;
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }

    /**
     * Spinner listener for the news popup. Each pick starts a new LoadNews into the popup's
     * WebView.
     */
    class NewsDropdown implements AdapterView.OnItemSelectedListener {

        LoadNotifications notificationLoader;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Positions 0 and 1 differ only in the fifth LoadNews argument, true versus false,
            // which matches the all-news and no-channels labels.
            if (pos == 0) {
                // Display all news
                LoadNews loadNews = new LoadNews(getActivity(), true, true, "", true, (WebView) getView().findViewById(R.id.popupContent), getActivity());
                loadNews.execute();
            } else if (pos == 1) {
                // Display all news w/o channels
                LoadNews loadNews = new LoadNews(getActivity(), true, true, "", false, (WebView) getView().findViewById(R.id.popupContent), getActivity());
                loadNews.execute();
            } else {
                // Display one channel only
                String name = parent.getItemAtPosition(pos).toString();
                // The spinner shows channel names, so the name is turned back into its channel key
                // with keyForChannelName, the reverse of the nameOfChannel lookup used to build
                // the list.
                String code = MySchoolDay.app.currentSchoolProfile.keyForChannelName(name);
                LoadNews loadNews = new LoadNews(getActivity(), false, false, code, true, (WebView) getView().findViewById(R.id.popupContent), getActivity());
                loadNews.execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            ;
        }
    }

    /**
     * Spinner listener for the notifications popup. It filters data already held by the
     * LoadNotifications instance passed in, with no new fetch.
     */
    class NotificationsDropdown implements AdapterView.OnItemSelectedListener {

        LoadNotifications notificationLoader;

        public NotificationsDropdown(LoadNotifications loader) {
            notificationLoader = loader;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Order matters: a working state is shown, the held JSON is reprocessed with flags for
            // the picked position, and the result is shown.
            notificationLoader.showWorking();

            // Positions map to (false, true, ""), (true, true, ""), (false, false, "") for the
            // three fixed labels. From position 3 on, the entry itself is a channel ID and goes in
            // as the code.
            if (pos == 0) {
                notificationLoader.processNotificationJson(false, true, "");
            } else if (pos == 1) {
                notificationLoader.processNotificationJson(true, true, "");
            } else if (pos == 2) {
                notificationLoader.processNotificationJson(false, false, "");
            } else {
                //(show public, show private, channel)
                String code = parent.getItemAtPosition(pos).toString();
                notificationLoader.processNotificationJson(false, false, code);
            }
            notificationLoader.show();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            ;
        }
    }

    /**
     * Shortcut with a visible title, no toggle text and no spinner.
     */
    public void showOverlay(String popupTitle, String popupContent, Boolean expireAfterOneUse) {
        showOverlayToggle(popupTitle, popupContent, expireAfterOneUse, false, "", false);
    }

    /**
     * Does nothing when the fragment has no view, and then nothing is pushed on moduleStack
     * either. Otherwise it pushes 99, inflates a fresh popup_html, sets its title, configures the
     * WebView and loads the wrapped HTML. The popup goes into calendar_page_popup at index 0,
     * filling it. closeOverlay does not pop moduleStack, so callers that close this popup pop it
     * themselves where needed.
     */
    public void showOverlayToggle(String popupTitle, String popupContent, Boolean expireAfterOneUse, Boolean hideTitle, String toggleTitle, Boolean withSpinner) {
        final View view = getView();

        if (view != null) {
            MySchoolDay.app.moduleStack.push(99);

            LayoutInflater inflater = (LayoutInflater) MySchoolDay.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.popup_html, null);

            TextView popupTitleView = (TextView) popupView.findViewById(R.id.popupTitle);
            WebView popupContentView = (WebView) popupView.findViewById(R.id.popupContent);
            popupTitleView.setVisibility(View.VISIBLE);
            // Searched in the fragment's view, not in the new popup, so this finds a spinner from
            // a popup already on screen and hides it.
            Spinner newsSpinner = (Spinner) view.findViewById(R.id.popupSpinner);
            if (newsSpinner != null) {
                newsSpinner.setVisibility(View.GONE);
            }

            popupTitleView.setText(popupTitle);
            popupTitleView.setTypeface(FontCache.getFont("nunito-semibold"));
            if (hideTitle) {
                popupTitleView.setVisibility(View.INVISIBLE);
            } else {
                popupTitleView.setVisibility(View.VISIBLE);
            }

            // JavaScript and content and file access are on, but pages loaded from file URLs
            // cannot read other file URLs or reach other origins.
            popupContentView.getSettings().setAllowContentAccess(true);
            popupContentView.getSettings().setAllowFileAccess(true);
            popupContentView.getSettings().setAllowFileAccessFromFileURLs(false);
            popupContentView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            popupContentView.getSettings().setJavaScriptEnabled(true);
            popupContentView.setWebViewClient(new HgaWebViewClient());

            DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
            // Only screens above density 2 get an explicit initial scale of 100 × density percent,
            // for example 300 at density 3. Others keep the WebView default.
            if (metrics.density > 2) {
                popupContentView.setInitialScale(Math.round(100 * metrics.density));
            }

            popupContentView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
            // The HTML passes through AppSettings.wrapHTML and loads against the app's asset
            // folder as base, so relative links and images in it resolve to bundled assets.
            popupContentView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(popupContent), "text/html", "utf-8", null);
            popupContentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            ImageView closeButton = (ImageView) popupView.findViewById(R.id.popupCloseButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOverlay(v);
                }
            });

            // Inserted as the first child of the popup container, filling it in both directions.
            ViewGroup popupLayout = (ViewGroup) getView().findViewById(R.id.calendar_page_popup);
            popupLayout.addView(popupView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


            popupView.setVisibility(View.VISIBLE);
            getView().requestLayout();
        }
    }

    /**
     * Click-listener form. The button argument is not used.
     */
    public void closeOverlay(View button) {
        closeOverlay();
    }
    /**
     * Removes the popup and its fragment and resets all four quick buttons to the no-notch
     * background. Returns when detached, because resources and the view are needed.
     */
    public void closeOverlay() {
        if (!isAdded() || getView() == null) {
            return;
        }

        // One no-notch bitmap is drawn and shared by four separate drawables, one per button.
        final int scale = Math.round(getResources().getDisplayMetrics().density);
        int width = 40 * scale;
        int height = 45 * scale;
        Bitmap newBorderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        HGSchoolStyleKit.drawButtonQuickNoNotch(new Canvas(newBorderBitmap), new RectF(0, 0, width, height), HGSchoolStyleKit.ResizingBehavior.AspectFit);
        quickButtons.get(0).setBackground(new BitmapDrawable(this.getResources(), newBorderBitmap));
        quickButtons.get(1).setBackground(new BitmapDrawable(this.getResources(), newBorderBitmap));
        quickButtons.get(2).setBackground(new BitmapDrawable(this.getResources(), newBorderBitmap));
        quickButtons.get(3).setBackground(new BitmapDrawable(this.getResources(), newBorderBitmap));

        FrameLayout popupLayout = (FrameLayout)getView().findViewById(R.id.calendar_page_popup);
        if (popupLayout != null) {
            // findViewById returns only the first popupLayout in the fragment view, so each call
            // removes at most one popup.
            RelativeLayout popupView = (RelativeLayout) getView().findViewById(R.id.popupLayout);
            if (popupView != null) {
                popupLayout.removeView(popupView);
            }
        }
        // The overlay's fragment goes with its view, so closed overlays do not stay added.
        Fragment popup = getChildFragmentManager().findFragmentByTag("popup_generic");
        if (popup != null) {
            getChildFragmentManager().beginTransaction().remove(popup).commit();
        }
    }
    /**
     * Pops one moduleStack entry before closing. closeOverlay itself never touches the stack.
     */
    public void closeFragmentOverlay() {
        MySchoolDay.app.moduleStack.pop();
        closeOverlay();
    }

    /**
     * Shortcut with a visible title, "" as the extra text and true as the last flag.
     */
    public void showFragmentOverlay(FragmentModule newFragment, String popupTitle, String popupContent, Boolean expireAfterOneUse) {
        showFragmentOverlay(newFragment, popupTitle, popupContent, expireAfterOneUse, false, "", true);
    }
    /**
     * Stores the fragment in the static popupFragment and pushes 98 onto moduleStack before
     * anything else, so the push happens even when the fragment has no view. It builds a
     * popup_generic frame with a title and a close button that pops the stack and closes. If the
     * view and container exist, the frame is attached and the fragment is added into its
     * popupContent. Any exception is swallowed.
     */
    public void showFragmentOverlay(FragmentModule newFragment, String popupTitle, String popupContent, Boolean expireAfterOneUse, Boolean hideTitle, String extraInfoForDisplay, Boolean extraInfo2) {

        popupFragment = newFragment;

        try {
            MySchoolDay.app.moduleStack.push(98);

            LayoutInflater inflater = (LayoutInflater) MySchoolDay.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.popup_generic, null);

            TextView popupTitleView = (TextView) popupView.findViewById(R.id.popupTitle);

            popupTitleView.setText(popupTitle);
            popupTitleView.setTypeface(FontCache.getFont("nunito-semibold"));
            if (hideTitle) {
                popupTitleView.setVisibility(View.INVISIBLE);
            } else {
                popupTitleView.setVisibility(View.VISIBLE);
            }

            ImageView closeButton = (ImageView) popupView.findViewById(R.id.popupCloseButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MySchoolDay.app.moduleStack.pop();
                    closeOverlay(v);
                }
            });

            View view = getView();
            if (view != null) {
                ViewGroup popupLayout = (ViewGroup) view.findViewById(R.id.calendar_page_popup);
                if (popupLayout != null) {
                    popupLayout.addView(popupView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    popupView.setVisibility(View.VISIBLE);
                    view.requestLayout();

                    FragmentManager fragmentManager = getChildFragmentManager();
                    if (!popupFragment.isAdded()) {
                        // The "popup_generic" tag must match the lookup in closeOverlay, which
                        // removes this fragment again. The child fragment manager is used, so the
                        // fragment lives under this module.
                        fragmentManager.beginTransaction().add(R.id.popupContent, popupFragment, "popup_generic").commit();
                    }
                    fragmentManager.beginTransaction().show(popupFragment).commit();

                    // refresh is called right after commit, and commit only schedules the
                    // transaction.
                    popupFragment.refresh();
                }
            }
        } catch (Exception ex) {
            // Overlay failures are ignored
        }
    }

    // Student Management
    public void switchStudent() {
        ArrayList<CharSequence> students = new ArrayList<>();
        students.add("Default");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        students.add(settings.getString("Student1", "Student1"));
        students.add(settings.getString("Student2","Student2"));
        students.add(settings.getString("Student3","Student3"));
        students.add(settings.getString("Student4","Student4"));

        studentArray = students.toArray(new CharSequence[students.size()]);

        AlertDialog.Builder chooseStudentBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.str_selectstudent))
                .setSingleChoiceItems(studentArray, MySchoolDay.app.currentStudent, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        SharedPreferences  settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("CurrentStudent",item);
                        // commit writes synchronously, so the new student index is on disk before
                        // the timetable reloads.
                        editor.commit();

                        MySchoolDay.app.currentStudent = item;

                        // Order: the timetable is reloaded for the new student, the date is reset
                        // to now, then header and page are redrawn from that date.
                        PCoreFlexCalendar.sharedCalendar().loadTimetable();
                        PCoreFlexCalendar.sharedCalendar().date(Calendar.getInstance());
                        updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
                        selectedPageFragment.refresh();

                        dialog.dismiss();
                    }
                });
        chooseStudentBuilder.setPositiveButton(getString(R.string.str_editnames), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editStudents();
            }
        });

        chooseStudentBuilder.show();
    }
    /**
     * Opens a dialog with four text fields filled from the stored names, falling back to each key
     * name. OK saves all four names and reopens switchStudent. SharedPreferences applies each
     * write to memory at once, so the reopened chooser shows the new names even though the first
     * three use apply.
     */
    public void editStudents() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptView = inflater.inflate(R.layout.edit_students, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.create();

        final EditText input1 = (EditText) promptView.findViewById(R.id.editStudent1);
        final EditText input2 = (EditText) promptView.findViewById(R.id.editStudent2);
        final EditText input3 = (EditText) promptView.findViewById(R.id.editStudent3);
        final EditText input4 = (EditText) promptView.findViewById(R.id.editStudent4);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        input1.setText(settings.getString("Student1", "Student1"), TextView.BufferType.EDITABLE);
        input2.setText(settings.getString("Student2","Student2"), TextView.BufferType.EDITABLE);
        input3.setText(settings.getString("Student3","Student3"), TextView.BufferType.EDITABLE);
        input4.setText(settings.getString("Student4","Student4"), TextView.BufferType.EDITABLE);

        // setup a dialog window
        builder.setTitle(getString(R.string.str_editnames));
        builder.setView(promptView);
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                settings.edit().putString("Student1", input1.getText().toString()).apply();
                settings.edit().putString("Student2", input2.getText().toString()).apply();
                settings.edit().putString("Student3", input3.getText().toString()).apply();
                settings.edit().putString("Student4", input4.getText().toString()).commit();

                switchStudent();
            }
        });

        // create and show
        builder.show();
    }
    /**
     * Request code passed with the camera intent from both photo note methods.
     */
    static final int REQUEST_TAKE_PHOTO = 101;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isStoragePermissionGranted() {
        return true;
    }

    /**
     * Before API 23 camera permission is granted at install time, so this returns true. From API
     * 23 it checks the runtime grant. When the grant is missing it shows an explanation whose OK
     * button asks for CAMERA, and it returns false at once, so the calling photo flow stops and
     * must be started again after the grant.
     */
    public boolean isCameraPermissionGranted() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.str_allowcamera));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.str_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 57575);

                            }
                        });
                alertDialog.show();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Finds the class running now from today's timetable blocks and opens the camera to save a
     * photo for it, or shows an alert when no block covers the current time. nowTime is minutes
     * since midnight, for example 14:35 gives 14 × 60 + 35 = 875. The shared calendar is moved to
     * today only to read today's blocks and is set back to the saved date afterwards.
     */
    public void addPhotoNote() {

        if (isCameraPermissionGranted()) {
            Calendar nowCal = Calendar.getInstance();
            int nowTime = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE);

            PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();

            Calendar savedDate = calendar.currentDate;

            calendar.date(Calendar.getInstance());

            String targetClass = "";
            // Blocks are keyed Z1 to Zn, and each key is checked against nowTime. The loop never
            // breaks, so when blocks overlap or touch, the last match wins.
            for (int i=0; i<calendar.zoneCount; i++) {

                String blockKey = String.format("Z%d", i + 1);
                String startTime = calendar.blockStart.get(blockKey);
                String endTime = calendar.blockEnd.get(blockKey);

                // The first zone is widened to run from 01:00 to the start of Z2, and the last
                // zone from the end of the zone before it to 23:59. With zoneCount 8, i = 7 is key
                // Z8, and its start is blockEnd of Z7.
                if (i == 0) {
                    startTime = "01:00";
                    endTime = calendar.blockStart.get("Z2");
                } else if (i == calendar.zoneCount - 1) {
                    startTime = calendar.blockEnd.get(String.format("Z%d",i));
                    endTime = "23:59";
                }

                // Blocks whose times have no colon, and blocks with no class name, are skipped.
                if (!startTime.contains(":") || !endTime.contains(":")) continue ;

                String className = calendar.classForBlock.get(blockKey);
                if (className.length() <= 0) continue;

                String[] startTimeParts = startTime.split(":");
                String[] endTimeParts = endTime.split(":");

                int startHr = Integer.parseInt(startTimeParts[0].trim());
                int startMin = Integer.parseInt(startTimeParts[1].trim());
                int endHr = Integer.parseInt(endTimeParts[0].trim());
                int endMin = Integer.parseInt(endTimeParts[1].trim());

                // Hours before 6 after the first block are taken as afternoon times
                if (startHr < 6) {
                    if (i > 0) {
                        startHr += 12;
                    }
                }
                if (endHr < 6) {
                    if (i > 0) {
                        endHr += 12;
                    }
                }

                // Example: a block from "12:50" to "1:40" gives start 770, and end hour 1 becomes
                // 13, so end is 13 × 60 + 40 = 820. A nowTime of 795 matches it.
                int startVal = startHr * 60 + startMin;
                int endVal = endHr * 60 + endMin;

                // Both ends are inclusive, so at exactly 10:30, a block ending 10:30 and the next
                // block starting 10:30 both match, and the later one is kept.
                if (startVal <= nowTime && nowTime <= endVal) {
                    targetClass = calendar.classForBlock.get(blockKey);
                }
            }

            calendar.date(savedDate);

            if (targetClass.length() > 0) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // resolveActivity is null when no app can take the picture, and then nothing
                // happens and no alert is shown.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(targetClass);
                    } catch (Exception ex) {
                        photoFile = null;
                    }

                    if (photoFile != null) {
                        // Continue only if the File was successfully created
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri(takePictureIntent, photoFile));
                        // The result comes back with REQUEST_TAKE_PHOTO. The photo is written
                        // straight to the file URI set as EXTRA_OUTPUT.
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.str_unabletofindclass));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
    }

    /**
     * Photo note for a given class, without checking the timetable. An empty class name does nothing.
     */
    public void addPhotoNoteForClass(String className) {

        // Needs camera permission and a non-empty class name. A file creation failure is only
        // logged, and the camera then does not open.
        if (isCameraPermissionGranted()) {
            if (className.length() > 0) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(className);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("addPhotoNoteForClass", "Error creating file " + ex.toString());
                    } catch (Exception ex) {
                        Log.e("JSON Parse", "Unknown exception " + ex.toString());
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri(takePictureIntent, photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        }
    }

    /**
     * The camera's output URI for a photo file. From API 23 the file is shared through
     * FileProvider: the authority must match the provider declared for this package, and the
     * camera app gets read and write access to that URI. Before that, a plain file URI.
     */
    static Uri cameraOutputUri(Intent takePictureIntent, File photoFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The authority is the package name plus ".provider".
            Uri photoURI = FileProvider.getUriForFile(MySchoolDay.appContext, MySchoolDay.appContext.getApplicationContext().getPackageName() + ".provider", photoFile);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return photoURI;
        }
        return Uri.fromFile(photoFile);
    }

    /**
     * Names the file from the school key, class name, a "PHOTONOTE" marker and a local
     * yyyyMMdd_HHmmss timestamp. createTempFile adds random digits and ".jpg", so two photos in
     * the same second still get different names, for example
     * schoolKey_Math_PHOTONOTE_<timestamp>_<digits>.jpg. The file goes in the app's own external
     * files directory. If that directory is null, createTempFile falls back to the system temp
     * directory.
     */
    private File createImageFile(String className) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = MySchoolDay.app.currentSchoolProfile.schoolKey + "_" + className + "_PHOTONOTE_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        // Before returning, the path is stored in mCurrentPhotoPath with a "file:" prefix.
        return image;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
