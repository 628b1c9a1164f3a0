package ca.norrivan.hgschoolapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.norrivan.hgschoolapp.HGSidebarIcon.IconImage;

import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares OnTouchListener and OnSharedPreferenceChangeListener, but the touch routing that
 * matters is done by an anonymous listener that onCreateView sets on the feed's ScrollView.
 */
public class ModuleSidebar extends FragmentModule implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener
{
    /**
     * Holds the application context rather than an Activity, so keeping it in a static field does
     * not keep an Activity alive; CustomImageAdapter reads assets through it.
     */
    static Context appContext;
    /**
     * Text shown in the news overlay before LoadNews replaces it; showNews seeds it with "..."
     * when it is null, and showNews(boolean, boolean) seeds it with an empty string.
     */
    String newsContent;
    /**
     * Full HTML page of the feed. LoadTweets writes it on its background thread, and its
     * onPostExecute and showTweets read it; when it is empty, showTweets falls back to the
     * "TweetCache" preference.
     */
    String tweetContent;
    /**
     * Count of news ids newer than the stored "LastReadNews" id, recomputed by CheckNews; it is
     * reset to 0 at the start of each check, so a failed request leaves 0.
     */
    public static int newsCountCombined;
    public static boolean storagePermission;
    int currentStudent;
    private ProgressDialog pDialog;
    ArrayList<HashMap<String, String>> notificationList;
    ArrayList<String> newsFilters;
    ArrayList<String> notificationFilters;
    JSONObject notificationJSON;
    String notificationContent;
    LoadNotifications notificationLoader;
    private View view;
    private ListView mDrawerList;
    /**
     * A "#RRGGBB" colour chosen through onItemSelected, or empty when the first spinner entry is
     * picked.
     */
    String localEventColor = "";

    /**
     * Outcome of the last channel-code check, written by ValidateChannelCode: each new check
     * resets it to "void" and the server's "validated" value then replaces that, with only "yes"
     * counting as success. validatedchannel holds the channel name returned with it, which the
     * code-search path subscribes to.
     */
    String validation;
    String validatedchannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept in the view field because most methods look widgets up through
        // it rather than through getView(); closeOverlay and showTweets return early while it is
        // still null.
        view = inflater.inflate(R.layout.module_sidebar, container, false);
        appContext = getActivity().getApplicationContext();

        // Failures here are printed and swallowed, so the sidebar still builds from whatever
        // profile is already loaded.
        try {
            loadSchoolInfo();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        MySchoolDay.app.currentSchoolProfile.LoadUpdates();

        // mDrawerList must be assigned before rebuildSidebar, which sets its adapter and click
        // listener.
        mDrawerList = (ListView) view.findViewById(R.id.sidebar_list);

        rebuildSidebar();

        ScrollView sv = (ScrollView) view.findViewById(R.id.tweet_scroller);
        // The feed WebView sits in a ScrollView beneath the sidebar list, and this listener
        // decides which of them gets each touch. A touch is left to the ScrollView when it is
        // below the list's bottom edge, or when the content has scrolled at least as far as the
        // distance from the touch to that edge; otherwise it goes to the list. Example: with the
        // list bottom at 600 and a touch at y 400, the distance is 200, so scrollY 100 sends the
        // touch to the list and scrollY 250 leaves it to the ScrollView.
        sv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ListView sidebar = (ListView) view.findViewById(R.id.sidebar_list);
                ScrollView sv = (ScrollView) view.findViewById(R.id.tweet_scroller);
                float y = event.getY();
                if (y > sidebar.getBottom() || sv.getScrollY() >= sidebar.getBottom()-y) {
                    return false;
                }
                else
                {
                    return sidebar.onTouchEvent(event);
                }
            }
        });

        sv.setClickable(false);

        MySchoolDay.app.currentSchoolProfile.refreshAvailableChannels();

        WebView wv = (WebView) view.findViewById(R.id.popupContent);

        // Default client for the popup WebView until showOverlay installs HgaWebViewClient;
        // returning the superclass result keeps link loading inside the WebView.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // showTweets needs the view field set above; it shows any cached feed at once and starts a
        // refresh.
        showTweets();

        return view;
    }

    /**
     * Builds two parallel lists from the profile's sidebarMenu: one display name and one icon per
     * menu entry. Every branch of both if-chains adds exactly one element, so row n of the adapter
     * always matches sidebarMenu entry n, and the click listener relies on that when it indexes
     * sidebarMenu with the tapped position. Each entry needs an "action" key; "title" supplies the
     * name for documents, globalnotes, morelinks and any unrecognised action.
     */
    public void rebuildSidebar()
    {
        List<Map<String, String>> items = MySchoolDay.app.currentSchoolProfile.sidebarMenu;

        ArrayList<String> itemNames = new ArrayList<String>();
        ArrayList<IconImage> itemIcons = new ArrayList<IconImage>();

        for (Map<String, String> item : items) {

            // Known actions take localized names from string resources, except the news row, which
            // uses the profile's own newslinktitle.
            if (item.get("action").equals("news")) {
                itemNames.add(MySchoolDay.app.currentSchoolProfile.newslinktitle);
            }
            else if (item.get("action").equals("notifications")) {
                itemNames.add(getString(R.string.str_Notifications));
            }
            else if (item.get("action").equals("channels")) {
                itemNames.add(getString(R.string.select_channels));
            }
            else if (item.get("action").equals("website")) {
                itemNames.add(getString(R.string.str_SchoolWebsite));
            }
            else if (item.get("action").equals("documents")) {
                itemNames.add(item.get("title"));
            }
            else if (item.get("action").equals("handbook")) {
                itemNames.add(getString(R.string.str_SchoolHandbook));
            }
            else if (item.get("action").equals("globalnotes")) {
                itemNames.add(item.get("title"));
            }
            else if (item.get("action").equals("quicklinks")) {
                // With exactly one quick link the row shows that link's own title, matching the
                // click handler, which then opens the link directly instead of a list.
                if (MySchoolDay.app.currentSchoolProfile.quickLinksTitleList.size() == 1) {
                    itemNames.add(MySchoolDay.app.currentSchoolProfile.quickLinksTitleList.get(0));
                }
                else {
                    itemNames.add(getString(R.string.str_quickklinks));
                }
            }
            else if (item.get("action").equals("contacts")) {
                itemNames.add(getString(R.string.str_SchoolContacts));
            }
            else if (item.get("action").equals("studentid")) {
                itemNames.add(getString(R.string.str_StudentID));
            }
            else if (item.get("action").equals("absence")) {
                itemNames.add(getString(R.string.str_absence));
            }
            else if (item.get("action").equals("morelinks")) {
                itemNames.add(item.get("title"));
            }
            else if (item.get("action").equals("settings")) {
                itemNames.add(getString(R.string.str_Settings));
            }
            else if (item.get("action").equals("about")) {
                // Shown as the two strings joined with a slash, for example "About/Feedback".
                itemNames.add(getString(R.string.str_About) + "/" + getString(R.string.str_Feedback));
            }
            else {
                itemNames.add(item.get("title"));
            }

            // An explicit "icon" key takes priority over the action, and an icon name not listed
            // here falls back to the handbook image.
            if (item.containsKey("icon")) {
                String icon = item.get("icon");

                if (icon.equals("doc")) {
                    itemIcons.add(IconImage.Handbook);
                }
                else if (icon.equals("link")) {
                    itemIcons.add(IconImage.Links);
                }
                else if (icon.equals("help")) {
                    itemIcons.add(IconImage.Help);
                }
                else if (icon.equals("info")) {
                    itemIcons.add(IconImage.Info);
                }
                else if (icon.equals("calendar")) {
                    itemIcons.add(IconImage.Calendar);
                }
                else if (icon.equals("photo")) {
                    itemIcons.add(IconImage.Photo);
                }
                else if (icon.equals("web")) {
                    itemIcons.add(IconImage.Website);
                }
                else if (icon.equals("feedback")) {
                    itemIcons.add(IconImage.Feedback);
                }
                else if (icon.equals("student")) {
                    itemIcons.add(IconImage.Students);
                }
                else if (icon.equals("news")) {
                    itemIcons.add(IconImage.News);
                }
                else if (icon.equals("notifications")) {
                    itemIcons.add(IconImage.Notifications);
                }
                else if (icon.equals("settings")) {
                    itemIcons.add(IconImage.Settings);
                }
                else if (icon.equals("absence")) {
                    itemIcons.add(IconImage.Settings);
                }
                else {
                    itemIcons.add(IconImage.Handbook);
                }
            }
            else {
                if (item.get("action").equals("news")) {
                    itemIcons.add(IconImage.News);
                }
                else if (item.get("action").equals("notifications")) {
                    itemIcons.add(IconImage.Notifications);
                }
                else if (item.get("action").equals("channels")) {
                    itemIcons.add(IconImage.Channels);
                }
                else if (item.get("action").equals("website")) {
                    itemIcons.add(IconImage.Website);
                }
                else if (item.get("action").equals("documents")) {
                    itemIcons.add(IconImage.Handbook);
                }
                else if (item.get("action").equals("handbook")) {
                    itemIcons.add(IconImage.Handbook);
                }
                else if (item.get("action").equals("globalnotes")) {
                    itemIcons.add(IconImage.Handbook);
                }
                else if (item.get("action").equals("quicklinks")) {
                    itemIcons.add(IconImage.Links);
                }
                else if (item.get("action").equals("contacts")) {
                    itemIcons.add(IconImage.Students);
                }
                else if (item.get("action").equals("studentid")) {
                    itemIcons.add(IconImage.ID);
                }
                else if (item.get("action").equals("morelinks")) {
                    itemIcons.add(IconImage.Links2);
                }
                else if (item.get("action").equals("settings")) {
                    itemIcons.add(IconImage.Settings);
                }
                else if (item.get("action").equals("absence")) {
                    itemIcons.add(IconImage.Absence);
                }
                else if (item.get("action").equals("about")) {
                    itemIcons.add(IconImage.Info);
                }
                else if (item.get("action").contains("file://")) {
                    itemIcons.add(IconImage.Handbook);
                }
                else if (item.get("action").contains("http")) {
                    itemIcons.add(IconImage.Links);
                }
                else {
                    itemIcons.add(IconImage.Links);
                }
            }
        }

        // Copied into an array because SidebarListAdapter takes IconImage[]; its length equals the
        // size of itemNames.
        IconImage[] ic = new IconImage[itemIcons.size()];

        for (int i = 0; i < itemIcons.size(); i++)
            ic[i] = itemIcons.get(i);

        final SidebarListAdapter listAdapter = new SidebarListAdapter(getActivity(), itemNames, ic);

        mDrawerList.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg)
            {
                List<Map<String, String>> items = MySchoolDay.app.currentSchoolProfile.sidebarMenu;
                Map<String, String> item = items.get(position);
                String action = item.get("action");

                if (action.equals("news")) {
                    showNews();
                }
                else if (action.equals("newsfeed_combined")) {
                    showNews();
                }
                else if (action.equals("newsfeed_school")) {
                    showNews();
                }
                else if (action.equals("newsfeed_district")) {
                    showNews();
                }
                else if (action.equals("notifications")) {
                    showNotifications();
                }
                else if (action.equals("channels")) {
                    selectChannels();
                }
                else if (action.equals("website")) {
                    schoolWebsite();
                }
                else if (action.equals("documents")) {
                    showDocuments();
                }
                else if (action.equals("handbook")) {
                    showHandbook();
                }
                else if (action.contains("handbook.pdf")) {
                    showHandbook();
                }
                else if (action.equals("quicklinks")) {
                    // A single quick link opens straight in an outside app; more than one opens
                    // the list dialog.
                    if (MySchoolDay.app.currentSchoolProfile.quickLinksTitleList.size() == 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.quickLinksUrlList.get(0)));
                        startActivity(intent);
                    }
                    else {
                        showQuickLinks();
                    }
                }
                else if (action.equals("contacts")) {
                    showContacts();
                }
                else if (action.equals("studentid")) {
                    showStudentID();
                }
                else if (action.equals("morelinks")) {
                    // The same rule applies to more links: each entry is a {title, url} pair, and
                    // a lone entry opens its url directly.
                    if (MySchoolDay.app.currentSchoolProfile.moreLinks.size() == 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.moreLinks.get(0)[1]));
                        startActivity(intent);
                    }
                    else {
                        showMoreLinks();
                    }
                }
                else if (action.equals("settings")) {
                    showSettings();
                }
                else if (action.equals("about")) {
                    showAbout();
                }
                else if (action.equals("absence")) {
                    reportAbsence();
                }
                else if (action.equals("feedback")) {
                    sendFeedback();
                }
                else if (action.contains("file://")) {
                    String file = action;

                    if (action.contains("file://handbook.pdf")) {
                        file = "file://schoolhandbook.pdf";
                    }

                    File filepath = new File(getActivity().getExternalFilesDir(null), file.replace("file://", ""));

                    if (! filepath.exists()) {
                        filepath = new File(getActivity().getFilesDir(), file.replace("file://", ""));
                    }

                    if (filepath.exists()) {
                        Uri path = Uri.fromFile(filepath);

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // From Android M on, the file is offered as a content URI through the
                        // app's FileProvider, whose authority is the package name plus
                        // ".provider", rather than as a raw file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            path = FileProvider.getUriForFile(MySchoolDay.appContext, MySchoolDay.appContext.getApplicationContext().getPackageName() + ".provider", filepath);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        // The PDF MIME type lets the system choose a viewer by type.
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                }
                else if (action.contains("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Rebuilds the menu and reloads the feed each time the fragment returns, so profile changes
     * made while another screen was in front show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        rebuildSidebar();
        showTweets();
    }

    /**
     * Only the first grant result is checked. Request code 13131 leads to downloadHandbook and
     * 24242 reopens the student ID screen; other codes are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 13131) {
            try {
                downloadHandbook();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 24242) {
            showStudentID();
        }
    }

    /**
     * Copies a file of the given name from internal storage into the app's external files
     * directory with a channel transfer and returns the destination File. Copy errors are printed
     * rather than thrown, so the File comes back even when copying failed; only closing the
     * channels can throw IOException.
     */
    private File exportFile(String filename) throws IOException {
        File sourceFile = new File(getActivity().getFilesDir(), filename);
        File destFile = new File(getActivity().getExternalFilesDir(null), filename);
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            source.transferTo(0, source.size(), destination);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        return destFile;
    }

    /**
     * Copies a bundled asset into private internal storage, under the last path component of its
     * name. showDocuments calls it before exportFile, which then copies the same name out to
     * external storage. Any failure is only logged.
     */
    public void copyFileLocal(String filename) {
        AssetManager assetManager = getActivity().getAssets();

        File appDir = new File(getActivity().getFilesDir(), filename);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = getActivity().openFileOutput(appDir.getName(), Context.MODE_PRIVATE);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch(Exception e) {
            Log.e("tag>>>>>>>>>>>>", e.getMessage());
        }
    }

    /**
     * Tests a point given in screen coordinates against the view's on-screen rectangle, with edges
     * included. Example: a 50x40 view placed at (100, 200) contains (150, 240) but not (151, 240).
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
     * Always declines the event; touch routing for the feed is done by the listener set in
     * onCreateView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }

    public void showOverlay(String title, String html, Boolean darkRegardless)
    {
        Boolean showNoTitleMessage = false;
        MySchoolDay.app.moduleStack.push(89);

        view.findViewById(R.id.popupContent).setVisibility(View.VISIBLE);
        view.findViewById(R.id.popupChannels).setVisibility(View.GONE);

        LinearLayout popup = (LinearLayout) view.findViewById(R.id.popupLayout);
        TextView popupTitle = (TextView)view.findViewById(R.id.popupTitle);
        WebView webView = (WebView)view.findViewById(R.id.popupContent);

        popupTitle.setVisibility(View.VISIBLE);
        // Callers that need the spinner, such as showNews and showNotifications, make it visible
        // again after this call returns.
        Spinner sp = (Spinner) getView().findViewById(R.id.popupSpinner);
        sp.setVisibility(View.GONE);

        popupTitle.setText(title);
        popupTitle.setTypeface(FontCache.getFont("nunito-semibold"));
        if (showNoTitleMessage) {
            popupTitle.setVisibility(View.INVISIBLE);
        }
        else {
            popupTitle.setVisibility(View.VISIBLE);
        }

        DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
        // On screens denser than 2x the page starts scaled to the density, so density 3 gives an
        // initial scale of 300 percent; at 2 or below the WebView keeps its default scale.
        if (metrics.density > 2) {
            webView.setInitialScale(Math.round(metrics.density * 100));
        }

        // File and content URL access are switched off for the popup page, while JavaScript stays
        // enabled.
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new HgaWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Boolean darkModeOn = (AppSettings.sharedSettings().isDarkModeOn() || darkRegardless);

        popup.setBackgroundColor(darkModeOn ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);

        webView.setBackgroundColor( (AppSettings.sharedSettings().isDarkModeOn() || darkRegardless) ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(html), "text/html", "utf-8", null);
        popup.setVisibility(View.VISIBLE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    public void closeOverlay(View v)
    {
        closeOverlay();
    }

    /**
     * Hides the popup and restores its default inner state, with the WebView shown and the channel
     * panel gone, which is the state showOverlay expects. It returns at once if the view has not
     * been inflated and skips any widget that is missing.
     */
    public void closeOverlay()
    {
        if (view == null)
        {
            return;
        }

        if (view.findViewById(R.id.popupLayout) != null)
        {
            // INVISIBLE rather than GONE, so the popup keeps its place in the layout while hidden.
            view.findViewById(R.id.popupLayout).setVisibility(View.INVISIBLE);
        }

        if (view.findViewById(R.id.popupContent) != null)
        {
            view.findViewById(R.id.popupContent).setVisibility(View.VISIBLE);
        }

        if (view.findViewById(R.id.popupChannels) != null)
        {
            view.findViewById(R.id.popupChannels).setVisibility(View.GONE);
        }
    }

    public void showSettings()
    {
        startActivity(new Intent(getActivity(), Settings.class));
    }

    public void onCheckboxClicked(View view)
    {
        boolean checked = ((CheckBox) view).isChecked();
    }

    /**
     * Turns a spinner choice into a colour string. Position 0 clears the colour; any other
     * position indexes HGACoreUtils.colorArray, drops the alpha byte and formats six hex digits,
     * so 0xFF3366CC becomes "#3366CC".
     */
    public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id)
    {
        if (pos > 0) {
            int color = HGACoreUtils.colorArray[pos] & 0x00ffffff;
            localEventColor = String.format("#%06X", color);
        }
        else {
            localEventColor = "";
        }
    }

    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * When the profile's newslinkdirect is set, opens the news link in an outside app. Otherwise
     * it shows the news overlay with placeholder text, starts LoadNews to fill the popup WebView
     * and puts a filter spinner over it. The spinner order is fixed: index 0 is all news, index 1
     * is the no-channels entry, and later indexes are subscribed channels' display names.
     * NewsDropdown relies on that order.
     */
    public void showNews()
    {
        if (MySchoolDay.app.currentSchoolProfile.newslinkdirect)
        {
            // Failures to start the outside app, such as no app able to open the link, are
            // swallowed.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.newslink));
                if (intent != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
        else
        {
            if (newsContent == null)
            {
                newsContent = "...";
            }

            if (newsContent.length() > 0)
            {
            }
            else
            {

            }

            showOverlay( getActivity().getResources().getString(R.string.str_News), newsContent, false);

            new LoadNews(getActivity(), true, true, "", true, (WebView)getView().findViewById(R.id.popupContent), getActivity()).execute();

            newsFilters = new ArrayList<String>();
            newsFilters.add( getActivity().getResources().getString(R.string.str_News) );
            newsFilters.add( getActivity().getResources().getString(R.string.str_news_no_channels) );

            // Empty channel keys are skipped. Each added label is the channel's display name,
            // which NewsDropdown later maps back to a key with keyForChannelName.
            for (String channel : MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
                if (channel.length() > 0)
                {
                    if (! newsFilters.contains(channel)) {
                        newsFilters.add(MySchoolDay.app.currentSchoolProfile.nameOfChannel(channel));
                    }
                }
            }

            // The spinner takes the title's place, so the title is hidden again after showOverlay
            // made it visible.
            TextView popupTitle = (TextView)getView().findViewById(R.id.popupTitle);
            popupTitle.setVisibility(View.GONE);

            Spinner sp = (Spinner) getView().findViewById(R.id.popupSpinner);
            sp.setVisibility(View.VISIBLE);

            HGSchoolSpinnerAdapter adapter = new HGSchoolSpinnerAdapter(newsFilters);

            sp.setAdapter(adapter);

            sp.setOnItemSelectedListener(new NewsDropdown());
        }
    }

    /**
     * Reloads news into the popup WebView with the given school and district flags, without
     * touching the overlay, title or spinner; the overlay is expected to be open already.
     */
    public void showNews(boolean showSchoolNews, boolean showDistrictNews)
    {
        if (newsContent == null)
        {
            newsContent = "";
        }

        if (newsContent.length() > 0)
        {

        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        new LoadNews(getActivity(), showSchoolNews, showDistrictNews, "", true, (WebView)getView().findViewById(R.id.popupContent), getActivity()).execute();
    }

    /**
     * Opens the notifications overlay with a busy page and starts one LoadNotifications task that
     * writes into the popup WebView. Filter entries are fixed at indexes 0 to 2 (all
     * notifications, all public, no channels), followed by subscribed channel names. The same
     * loader is handed to NotificationsDropdown, so a filter change calls processNotificationJson
     * and show on that loader instead of creating a new task.
     */
    public void showNotifications()
    {
        showOverlay( getActivity().getResources().getString(R.string.str_Notifications), HGACoreUtils.busyHTML(), false);

        LoadNotifications ln = new LoadNotifications(getActivity(), (WebView)getView().findViewById(R.id.popupContent), getActivity());
        ln.execute();

        notificationFilters = new ArrayList<String>();
        notificationFilters.add( getActivity().getResources().getString(R.string.str_Notifications) );
        notificationFilters.add( getActivity().getResources().getString(R.string.str_notifs_allpublic) );
        notificationFilters.add( getActivity().getResources().getString(R.string.str_notifs_nochannels) );
        for (String channel : MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {

            if (channel.length() > 0) {
                if (! notificationFilters.contains(channel)) {
                    notificationFilters.add(MySchoolDay.app.currentSchoolProfile.nameOfChannel(channel));
                }
            }
        }

        TextView popupTitle = (TextView)getView().findViewById(R.id.popupTitle);
        popupTitle.setVisibility(View.GONE);

        Spinner sp = (Spinner) getView().findViewById(R.id.popupSpinner);
        sp.setVisibility(View.VISIBLE);
        sp.setBackground(MySchoolDay.appContext.getDrawable(R.drawable.spinner_background_clear));

        HGSchoolSpinnerAdapter adapter = new HGSchoolSpinnerAdapter(notificationFilters);

        sp.setAdapter(adapter);

        sp.setOnItemSelectedListener(new NotificationsDropdown(ln));
    }

    /**
     * Builds one HTML anchor per quick link, pairing titles and URLs by index, and shows them in a
     * dark dialog inside a WebView. The URL list must hold at least as many entries as the title
     * list. With no WebViewClient set on this WebView, tapped links are handed to the system to
     * open.
     */
    public void showQuickLinks()
    {
        String quickLinks = "";

        if (MySchoolDay.app.currentSchoolProfile.quickLinksTitleList.size() < 1)
        {
            quickLinks = getString(R.string.str_nolinks);
        }
        else
        {
            for (int i = 0; i < MySchoolDay.app.currentSchoolProfile.quickLinksTitleList.size(); i++) {
                quickLinks = quickLinks + "<a href=\"" + MySchoolDay.app.currentSchoolProfile.quickLinksUrlList.toArray()[i] + "\"><div class=\"quicklink\" ><img src='file:///android_asset/buttonquicklinks_3x.png' width='40' height='40' style='padding-right: 10px; vertical-align: middle;' />" + MySchoolDay.app.currentSchoolProfile.quickLinksTitleList.toArray()[i] + "</div></a>";
            }

            AlertDialog.Builder quickLinksDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

            final WebView wv = new WebView(getActivity());

            wv.loadDataWithBaseURL("file:///android_asset", PCoreSchoolProfile.htmlBody() + "<style>a { color: #f0f0f0; } .quicklink { width: 100%%  padding: 5px; padding-top: 14px; min-height: 34px; vertical-align: middle; position: relative; } .quicklink:after { content : ''; position: absolute; left: 50px; bottom: 0; width: 100%%; border-bottom:1px solid #3e3e3e; }</style><body>" + quickLinks + "</body></html>", "text/html", "utf-8", null);

            quickLinksDialog.setView(wv);
            quickLinksDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            quickLinksDialog.show();
        }
    }

    /**
     * Holds the dialog returned by show() so that the row click listeners, registered before the
     * dialog exists, can dismiss it. Because the field is static, only the most recently shown
     * documents dialog is reachable.
     */
    static AlertDialog docsListDialog;

    public void showDocuments()
    {
        String text = loadTextFile(MySchoolDay.app.filePrefix() + "sidebar_custom.json");

        try {
            JSONArray schoolSidebarMenu = new JSONArray(text);

            for (int i = 0; i < schoolSidebarMenu.length(); i++) {
                JSONObject menuItem = schoolSidebarMenu.getJSONObject(i);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }


        AlertDialog.Builder docsDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        docsDialog.setTitle("School Documents");

        ListView docsLV = new ListView(getActivity());
        ArrayList<String> docList = new ArrayList<String>();

        if (MySchoolDay.app.currentSchoolProfile.docLinks.size() < 1) {
            docList.add("( no documents found )");

            IconImage[] ic = new IconImage[2];

            ic[0] = IconImage.Handbook;
            ic[1] = IconImage.Handbook;

            SidebarListAdapter listAdapter = new SidebarListAdapter(getActivity(), docList, ic);

            docsLV.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            docsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    docsListDialog.dismiss();
                }
            });
        }
        else
        {
            for (String[] link : MySchoolDay.app.currentSchoolProfile.docLinks) {
                docList.add(link[0]);
            }

            IconImage[] ic = new IconImage[docList.size()];

            for (int i = 0; i < docList.size(); i++)
                ic[i] = IconImage.Handbook;

            SidebarListAdapter listAdapter = new SidebarListAdapter(getActivity(), docList, ic);

            docsLV.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            docsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String url = MySchoolDay.app.currentSchoolProfile.docLinks.get(position)[1];

                    if (url.contains("handbook.pdf") || url.contains("file://handbook.pdf") || url.contains("webui/handbook")) {
                        showHandbook();
                    }
                    else if (url.contains("file://")) {

                        // As in the sidebar, external storage is checked before internal storage.
                        File filepath = new File(getActivity().getExternalFilesDir(null), url.replace("file://", ""));

                        if (! filepath.exists()) {
                            filepath = new File(getActivity().getFilesDir(), url.replace("file://", ""));
                        }

                        if (filepath.exists()) {
                            Uri path = Uri.fromFile(filepath);
                            final Intent i = new Intent(Intent.ACTION_VIEW);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                path = FileProvider.getUriForFile(MySchoolDay.appContext, MySchoolDay.appContext.getApplicationContext().getPackageName() + ".provider", filepath);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }

                            i.setDataAndType(path, "application/pdf");
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(i);
                        }
                        else {
                            // When the file is in neither place, the bundled asset of that name is
                            // first written to internal storage and then copied to external
                            // storage, and the external copy is opened. An IOException from the
                            // copy is swallowed, and the tap then opens nothing.
                            try {
                                // Copy the bundled asset out to external storage, then open it
                                copyFileLocal(url.replace("file://", ""));
                                exportFile(url.replace("file://", ""));

                                File externalPath = new File(getActivity().getExternalFilesDir(null), url.replace("file://", ""));
                                Uri path = Uri.fromFile(externalPath);
                                final Intent i = new Intent(Intent.ACTION_VIEW);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    path = FileProvider.getUriForFile(MySchoolDay.appContext, MySchoolDay.appContext.getApplicationContext().getPackageName() + ".provider", externalPath);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }

                                i.setDataAndType(path, "application/pdf");
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(i);

                            } catch (IOException e) {

                            }
                        }
                    }
                    else if (url.equals("contacts"))
                    {
                        showContacts();
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }

                    // The dialog closes after every routed tap, whichever branch handled it.
                    docsListDialog.dismiss();
                }
            });
        }

        docsDialog.setView(docsLV);
        docsDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        docsListDialog = docsDialog.show();
    }

    /**
     * Lists the titles of the profile's moreLinks in a dark dialog and opens the tapped entry's
     * URL in an outside app. The click listener is attached after show() so that it can capture
     * the shown dialog and dismiss it.
     */
    public void showMoreLinks()
    {
        AlertDialog.Builder linksDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        ListView linksLV = new ListView(getActivity());
        ArrayList<String> linkList = new ArrayList<String>();

        for (String[] link : MySchoolDay.app.currentSchoolProfile.moreLinks) {
            linkList.add(link[0]);
        }

        IconImage[] ic = new IconImage[linkList.size()];

        for (int i = 0; i < linkList.size(); i++)
            ic[i] = IconImage.Links2;

        linksLV.setAdapter(new SidebarListAdapter(getActivity(), linkList, ic));
        linksDialog.setView(linksLV);
        linksDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog moreLinksDialog = linksDialog.show();

        linksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.moreLinks.get(position)[1]));
                startActivity(intent);
                moreLinksDialog.dismiss();
            }
        });
    }

    /**
     * Puts the feed on screen quickly and then refreshes it. A feed already held in memory is only
     * made visible; when memory is empty, the "TweetCache" preference written by LoadTweets is
     * loaded instead. Every call, including the one from onResume, starts a new LoadTweets task.
     */
    public void showTweets()
    {
        if (view == null) {
            return;
        }

        WebView webView = (WebView) view.findViewById(R.id.tweetStream);

        if (tweetContent == null)
        {
            tweetContent = "";
        }

        if (tweetContent.length() > 0)
        {
            webView.setVisibility(View.VISIBLE);
        }
        else{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            tweetContent = prefs.getString("TweetCache", "");

            if (tweetContent.length() > 0)
            {
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.loadDataWithBaseURL(null, tweetContent, "text/html", "utf-8",null);
                webView.setVisibility(View.VISIBLE);
            }
        }

        LoadTweets lt = new LoadTweets(getActivity());
        lt.execute();
    }

    public void schoolWebsite()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + MySchoolDay.app.currentSchoolProfile.website));
        startActivity(intent);
    }

    public void downloadHandbook() {
        String srcpath = MySchoolDay.app.filePrefix() + "handbook.pdf";
    }

    /**
     * Opens the handbook PDF on the download server in an outside app; the path is a leading
     * slash, then the remotePrefix for the school's key, then "handbook.pdf".
     */
    public void showHandbook() {
        String filepath = "/" + MySchoolDay.app.remotePrefix(MySchoolDay.app.currentSchoolProfile.schoolKey) + "handbook.pdf";

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.vendor.example" + filepath));
        startActivity(i);
    }

    /**
     * Streams in 1 KB chunks until read returns -1 at end of input; the caller closes both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies an asset to an absolute file path through CopyStream, flushing and closing the output
     * before the input.
     */
    private void CopyFromAssetsToStorage(Context context, String SourcePath, String DestinationPath) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream myInput = assetManager.open(SourcePath);
        OutputStream myOutput = new FileOutputStream(DestinationPath);
        CopyStream(myInput, myOutput);
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Same loop as copyFile with a 5 KB buffer; it stops on the first read that returns 0 or -1.
     */
    private void CopyStream(InputStream Input, OutputStream Output) throws IOException {
        byte[] buffer = new byte[5120];
        int length = Input.read(buffer);
        while (length > 0) {
            Output.write(buffer, 0, length);
            length = Input.read(buffer);
        }
    }

    public void showContacts()
    {
        String contacts = MySchoolDay.app.currentSchoolProfile.contactsHtml;
        String buttonHtml = "";
        String toReplace = "";

        if (MySchoolDay.app.currentSchoolProfile.absencesEmail.trim().length() > 0)
        {
            buttonHtml = "<a href='didtap://absence' style='text-decoration: none; color: #eee;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_absence) + "</div></a>";
            toReplace = "BUTTON:ABSENCE";
        }

        SpannableString s = new SpannableString(Html.fromHtml(toReplace + contacts));
        Linkify.addLinks(s, Linkify.ALL);
        String t = Html.toHtml(s).replaceAll("BUTTON:ABSENCE", buttonHtml);
        this.showOverlay("", t, true);
    }

    /**
     * Returns true when the camera permission is held, below Android M, or when the fragment has
     * no Activity. Otherwise it shows an explanation dialog whose OK button requests the
     * permission with code 35353, and it returns false right away because the user's answer only
     * arrives later through onRequestPermissionsResult.
     */
    public boolean isCameraPermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null)
        {
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setMessage(this.getString(R.string.str_allowall));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 35353);
                    }
                });

                dialog.show();
                return false;
            }
        }
        else
        {
            // permission is granted at install time below SDK 23
            return true;
        }
    }

    /**
     * Opens the student ID dialog once the camera permission is held. The dialog has a two-slot
     * photo grid backed by CustomImageAdapter, an add button that starts the two-photo capture,
     * and a done button. Tapping a slot opens ImageViewer on that slot's file, <external files
     * dir>/<schoolKey>_studentID<position>; for key "abc" the second slot is ".../abc_studentID1".
     * Without the permission nothing is shown, and any exception is printed.
     */
    public void showStudentID()
    {
        try
        {
            if (isCameraPermissionGranted()) {
                // The progress dialog covers the inflation and is dismissed at the end of the same
                // call.
                if (progress == null) {
                    progress = new ProgressDialog(getActivity());
                }

                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.str_retrieving), "", false);

                LayoutInflater li = LayoutInflater.from(getActivity());
                View idDialogView = li.inflate(R.layout.student_id_dialog, null);

                final AlertDialog studentidDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
                Matrix mat = new Matrix();
                mat.postRotate(90);

                final File storageDir = getActivity().getExternalFilesDir(null);

                // Kept in a field so onActivityResult can refresh the grid after each photo.
                studentIdImgAdapter = new CustomImageAdapter(getActivity());
                GridView idGrid = (GridView) idDialogView.findViewById(R.id.photoList);
                idGrid.setAdapter(this.studentIdImgAdapter);

                TextView add = ((TextView) idDialogView.findViewById(R.id.addIdButton));
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        takeFirstIdPhoto();
                    }
                });

                TextView done = (TextView) idDialogView.findViewById(R.id.doneIdButton);
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        studentidDialog.dismiss();
                    }
                });

                idGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                        try {
                            String path = storageDir.getAbsolutePath() + "/" + MySchoolDay.app.currentSchoolProfile.schoolKey + "_studentID" + String.valueOf(position);
                            Intent i = new Intent(getActivity().getApplicationContext(), ImageViewer.class);
                            i.putExtra("imagepath", path);

                            startActivity(i);
                        } catch (Exception ex) {
                            Log.e("OpenIdImage", ex.getMessage());
                        }
                    }
                });

                studentidDialog.setView(idDialogView);
                studentidDialog.show();

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    isCameraPermissionGranted();
                }

                if (progress != null) {
                    progress.dismiss();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * These request codes tell the two capture steps apart in onActivityResult.
     */
    static final int REQUEST_TAKE_FIRST_ID_PHOTO = 77101;
    static final int REQUEST_TAKE_SECOND_ID_PHOTO = 77102;
    CustomImageAdapter studentIdImgAdapter;
    ProgressDialog progress;
    /**
     * After the first photo succeeds, the grid is refreshed and the second capture starts at once;
     * after the second, the grid is only refreshed. A cancelled or failed capture matches neither
     * branch, which ends the sequence.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_FIRST_ID_PHOTO && resultCode == Activity.RESULT_OK)
        {
            if(progress == null)
            {
                progress = new ProgressDialog(getActivity());
            }
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress = ProgressDialog.show(getActivity(), this.getActivity().getResources().getString(R.string.str_retrieving), "", false);

            this.studentIdImgAdapter.notifyDataSetChanged();
            progress.dismiss();
            takeSecondIdPhoto();
        }
        else if (requestCode == REQUEST_TAKE_SECOND_ID_PHOTO && resultCode == Activity.RESULT_OK)
        {
            if(progress == null)
            {
                progress = new ProgressDialog(getActivity());
            }
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress = ProgressDialog.show(getActivity(), this.getActivity().getResources().getString(R.string.str_retrieving), "", false);

            this.studentIdImgAdapter.notifyDataSetChanged();
            progress.dismiss();
        }
    }

    /**
     * Starts the camera app for the first ID photo, but only when some app can handle image
     * capture. It creates slot 0's file, <external files dir>/<schoolKey>_studentID0, and passes
     * its URI as EXTRA_OUTPUT; from Android M on, that URI comes from the FileProvider with read
     * and write grants, and below M it is a file URI. Exceptions are swallowed, so on failure no
     * capture starts.
     */
    void takeFirstIdPhoto() {

        final File storageDir = getActivity().getExternalFilesDir(null);

        Intent idIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (idIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                String photoFilePath = storageDir.getAbsolutePath() + "/" + MySchoolDay.app.currentSchoolProfile.schoolKey + "_studentID" + String.valueOf(0);
                photoFile = new File(photoFilePath);
                photoFile.createNewFile();

                // Continue only if the File was successfully created
                if (photoFile != null && photoFile.isFile()) {

                    Uri photoURI = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoURI = FileProvider.getUriForFile(MySchoolDay.appContext, MySchoolDay.appContext.getApplicationContext().getPackageName() + ".provider", photoFile);
                        idIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        idIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    else {
                        photoURI = Uri.fromFile(photoFile);
                    }

                    idIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(idIntent, REQUEST_TAKE_FIRST_ID_PHOTO);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same steps as takeFirstIdPhoto for slot 1, file <schoolKey>_studentID1, with the result
     * returning through REQUEST_TAKE_SECOND_ID_PHOTO.
     */
    void takeSecondIdPhoto() {
        final File storageDir = getActivity().getExternalFilesDir(null);

        Intent idIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (idIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                String fileName = MySchoolDay.app.currentSchoolProfile.schoolKey + "_studentID" + String.valueOf(1);
                String photoFilePath = storageDir.getAbsolutePath() + "/" + fileName;
                photoFile = new File(photoFilePath);

                photoFile.createNewFile();

                // Continue only if the File was successfully created
                if (photoFile != null && photoFile.isFile()) {

                    Uri photoURI = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoURI = FileProvider.getUriForFile(MySchoolDay.appContext, MySchoolDay.appContext.getApplicationContext().getPackageName() + ".provider", photoFile);
                        idIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        idIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    else {
                        photoURI = Uri.fromFile(photoFile);
                    }

                    idIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(idIntent, REQUEST_TAKE_SECOND_ID_PHOTO);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Grid adapter for the two ID photo slots; each cell reads its photo straight from the slot
     * file named by its position.
     */
    public class CustomImageAdapter extends BaseAdapter {
        Context context;
        Bitmap[] bitmaps;

        public CustomImageAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Always two cells, one per capture step, whether or not the photo files exist.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return bitmaps[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their inflated layout; only the image is replaced.
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.studentiditem, null);
            }
            Bitmap bm = null;
            try
            {
                ImageView iv = (ImageView) convertView.findViewById(R.id.idPhoto);
                final File storageDir = getActivity().getExternalFilesDir(null);
                String idPhotoPath = storageDir.getAbsolutePath() + "/" + MySchoolDay.app.currentSchoolProfile.schoolKey + "_studentID" + String.valueOf(position);

                File imageFile = new File(idPhotoPath);
                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                // Decodes at one sixteenth of each side, which is 1/256 of the pixels, so a
                // 4000x3000 photo comes back at about 250x187 for the thumbnail.
                bitmapFactoryOptions.inSampleSize = 16;
                if(imageFile.exists()) {
                    bm = BitmapFactory.decodeFile(idPhotoPath, bitmapFactoryOptions);
                }
                else {
                    // An empty slot shows the school's watermark asset; if that cannot be opened,
                    // the cell keeps whatever image it already had.
                    AssetManager am = appContext.getAssets();
                    try {
                        InputStream open = am.open(MySchoolDay.app.filePrefix() + "watermark.png");

                        Drawable image = Drawable.createFromStream(open, null);
                        iv.setImageDrawable(image);
                    } catch (IOException e) {

                    }
                }

                if(bm != null) {
                    // Portrait bitmaps, taller than wide, are rotated 90 degrees so both slots
                    // show in landscape.
                    if (bm.getWidth() < bm.getHeight()) {
                        Matrix mat = new Matrix();
                        mat.postRotate(90);
                        Bitmap bMapRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
                        iv.setImageBitmap(bMapRotate);
                    } else {
                        iv.setImageBitmap(bm);
                    }
                }

            }
            catch(Exception ex){
                Log.e("CustomImageAd::getView", ex.getMessage());
            }

            return convertView;
        }
    }

    /**
     * Asks for the access code of a named private channel; showIncorrectErr switches the message
     * to the retry wording. Validate starts a ValidateChannelCode check for that channel and code,
     * whose result handler either subscribes or asks again; Cancel returns to the channel list.
     * The method always returns false, since the outcome only arrives later.
     */
    public boolean selectPrivateChannel(String pChannel, boolean showIncorrectErr)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(this.getString(R.string.str_privatechannel));
        if (showIncorrectErr)
        {
            dialog.setMessage(this.getString(R.string.str_incorrectcodefor) + pChannel + this.getString(R.string.str_pleasetryagain));
        }
        else
        {
            dialog.setMessage(this.getString(R.string.str_thechannel) + pChannel + this.getString(R.string.str_isprivate));
        }

        final String privateChannel = pChannel;
        // Set an EditText view to get user input
        final EditText userInput = new EditText(getActivity());
        dialog.setView(userInput);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.str_validate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ValidateChannelCode vcc = new ValidateChannelCode(getActivity().getApplicationContext(), privateChannel, userInput.getText().toString());
                vcc.execute();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectChannels();
            }
        });


        dialog.show();

        return false;
    }

    /**
     * Asks for a code without naming a channel. The check is sent with the literal channel
     * "_SEARCH_", which ValidateChannelCode's result handler recognises: on success it subscribes
     * to the channel named in the response, and otherwise it calls this method again with the
     * error message.
     */
    public boolean addPrivateChannel(boolean showIncorrectErr)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(this.getString(R.string.str_privatechannel));
        if (showIncorrectErr)
        {
            dialog.setMessage(this.getString(R.string.str_incorrectcode));
        }
        else
        {
            dialog.setMessage(this.getString(R.string.str_pleaseentercode));
        }

        // Set an EditText view to get user input
        final EditText userInput = new EditText(getActivity());
        dialog.setView(userInput);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.str_validate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ValidateChannelCode vcc = new ValidateChannelCode(getActivity().getApplicationContext(), "_SEARCH_", userInput.getText().toString());
                vcc.execute();
            }
            });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                selectChannels();
            }
        });


        dialog.show();

        return false;
    }

    /**
     * Reuses the overlay for the channel picker. The WebView is swapped for the channel panel,
     * which is filled with an expandable list of available channels grouped by category, with
     * subscribed ones marked through the adapter's selectedChannels. Tapping a channel subscribes,
     * unsubscribes or asks for a private code. The add button asks for a code for an unnamed
     * channel, and the clear button removes every subscription after confirmation. closeOverlay
     * runs first so that the popup starts from its default state.
     */
    public void selectChannels()
    {
        closeOverlay();

        showOverlay( getActivity().getResources().getString(R.string.select_channels), "", true);

        view.findViewById(R.id.popupContent).setVisibility(View.GONE);
        view.findViewById(R.id.popupChannels).setVisibility(View.VISIBLE);

        CharSequence[] items = MySchoolDay.app.currentSchoolProfile.availableChannels().toArray(new CharSequence[MySchoolDay.app.currentSchoolProfile.availableChannels().size()]);
        boolean[] checkboxes = new boolean[MySchoolDay.app.currentSchoolProfile.availableChannels().size()];

        for (int i = 0; i < MySchoolDay.app.currentSchoolProfile.availableChannels().size(); i++)
        {
            String channel = MySchoolDay.app.currentSchoolProfile.availableChannels().get(i);
            if (MySchoolDay.app.currentSchoolProfile.subscribedChannels().contains(channel))
            {
                checkboxes[i] = true;
            }

            try
            {
                JSONObject channelInfo = MySchoolDay.app.currentSchoolProfile.availableChannelsInfo().get(channel);
                if (channelInfo == null)
                {
                    continue;
                }
                String category = channelInfo.getString("category");
                int isPrivate = channelInfo.getInt("private");
            }
            catch (JSONException e)
            {

            }
        }

        // Group "" collects channels that have no category or no info. A category equal to the
        // channel's own key is not used as a header, so such a channel also lands in "".
        List<String> groupHeaders = new ArrayList<String>();
        groupHeaders.add("");

        String channelCategory = "";

        for (int i=0; i < MySchoolDay.app.currentSchoolProfile.availableChannels().size(); i++)
        {
            String channel = MySchoolDay.app.currentSchoolProfile.availableChannels().get(i);
            try {
                JSONObject channelInfo = MySchoolDay.app.currentSchoolProfile.availableChannelsInfo().get(channel);
                if (channelInfo == null)
                {
                    continue;
                }
                channelCategory = channelInfo.getString("category");

                if (! groupHeaders.contains(channelCategory) && ! channelCategory.equals(channel))
                {
                    groupHeaders.add(channelCategory);
                }
            }
            catch (JSONException e)
            {

            }
        }

        // The empty header sorts before any other string, so after sorting it is still group 0,
        // the group expanded below.
        Collections.sort(groupHeaders, String.CASE_INSENSITIVE_ORDER);

        String channelName = "";

        // mapping goes from list label to display name, where a label is the channel key plus "
        // (private)" when its info has private set to 1; collection lists the labels under each
        // header. Example: key "band" with name "Band Parents", category "Music" and private 1
        // gives mapping "band (private)" to "Band Parents", listed under "Music".
        Map<String, String> mapping = new LinkedHashMap<>();
        Map<String, List<String>> collection = new LinkedHashMap<>();

        for (String h : groupHeaders)
        {
            List<String> groupChannels = new ArrayList<>();

            for (int i=0; i < MySchoolDay.app.currentSchoolProfile.availableChannels().size(); i++)
            {
                String channel = MySchoolDay.app.currentSchoolProfile.availableChannels().get(i);
                channelName = channel;

                String channelTitle = channel;
                JSONObject channelInfo = MySchoolDay.app.currentSchoolProfile.availableChannelsInfo().get(channel);

                String category = "";
                if (channelInfo != null) {

                    channelTitle = channelInfo.optString("name", channel);
                    category = channelInfo.optString("category", "");
                    if (category.equals(channel)) {
                        category = "";
                    }

                    int isPrivate = channelInfo.optInt("private", 0);
                    if (isPrivate == 1) {
                        channelName = channelName + " (private)";
                    }
                }

                if (category.equals(h)) {
                    groupChannels.add(channelName);
                }

                mapping.put(channelName, channelTitle);
            }

            collection.put(h, groupChannels);
        }

        final ExpandableListView expListView = (ExpandableListView) view.findViewById(R.id.popupChannelsList);
        final ExpandableListAdapter expListAdapter = new ExpandableListAdapter(getActivity(), groupHeaders, mapping, collection, MySchoolDay.app.currentSchoolProfile.subscribedChannels());
        expListView.setAdapter(expListAdapter);
        expListView.expandGroup(0);
        // The tapped label has its " (private)" suffix removed; if some display name in mapping
        // equals the result, that entry's key is used, so either a key or a display name from the
        // adapter leads back to the channel key. An unsubscribed label carrying "(private)" asks
        // for its code; otherwise the tap toggles the subscription, and the returned list
        // refreshes the check marks. Returning true consumes the click.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                String childName = (String) expListAdapter.getChild(groupPosition, childPosition);

                String fullChannelName = childName.replace(" (private)", "");
                String channelName = fullChannelName;
                channelName = childName.replace(" (private)", "");

                for (String key : mapping.keySet())
                {
                    if (mapping.get(key).equals(fullChannelName))
                    {
                        channelName = key.replace(" (private)", "");
                    }
                }

                if (! MySchoolDay.app.currentSchoolProfile.subscribedChannels().contains(channelName) && childName.contains("(private)"))
                {
                    selectPrivateChannel(channelName, false);
                }
                else if (! MySchoolDay.app.currentSchoolProfile.subscribedChannels().contains(channelName))
                {
                    expListAdapter.selectedChannels = MySchoolDay.app.currentSchoolProfile.subscribeToChannel(channelName);
                    expListAdapter.notifyDataSetChanged();
                }
                else
                {
                    expListAdapter.selectedChannels = MySchoolDay.app.currentSchoolProfile.unsubscribeFromChannel(channelName);
                    expListAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });

        view.findViewById(R.id.popupChannelsAdd).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPrivateChannel(false);
            }
        });

        // The confirmation dialog is built on the application object. Its neutral button clears
        // all subscriptions and refreshes the marks; its positive button, labelled Cancel, closes
        // it without change.
        view.findViewById(R.id.popupChannelsClear).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String dialogTitle = "";
                String dialogQuestion = MySchoolDay.app.getResources().getString(R.string.str_clearallsubs_conf);

                new AlertDialog.Builder(MySchoolDay.app)
                        .setTitle(dialogTitle)
                        .setMessage(dialogQuestion)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton( MySchoolDay.app.getResources().getString(R.string.str_clearallsubscriptions), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                MySchoolDay.app.clearAllSubscribedChannels(true);

                                expListAdapter.selectedChannels = MySchoolDay.app.currentSchoolProfile.subscribedChannels();
                                expListAdapter.notifyDataSetChanged();

                            }})
                        .setPositiveButton( MySchoolDay.app.getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }})
                        .show();
            }
        });

    }

    public void showAbout()
    {
        String ver = "";
        int vercode = 0;

        try {
            // ---get the package info---
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            ver = pi.versionName;
            vercode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        String privacy = "<br /><br /><a href='https://vendor.example/privacy.pdf' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #000; border-radius: 8px; padding: 5px; text-align: center; background: #aaa; color: #000'>Privacy Policy</div></a>";
        String feedback = "<br /><a href='didtap://feedback' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #000; border-radius: 8px; padding: 5px; text-align: center; background: #aaa; color: #000'>" + getString(R.string.str_sendfeedback) + "</div></a>";
        String request = "<br /><a href='https://vendor.example/contact' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #000; border-radius: 8px; padding: 5px; text-align: center; background: #aaa; color: #000'>" + getString(R.string.str_requestapp) + "</div></a>";

        if (AppSettings.sharedSettings().isDarkModeOn()) {
            privacy = "<br /><br /><a href='https://vendor.example/privacy.pdf' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>Privacy Policy</div></a>";
            feedback = "<br /><a href='didtap://feedback' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_sendfeedback) + "</div></a>";
            request = "<br /><a href='https://vendor.example/contact' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_requestapp) + "</div></a>";
        }
        String credits = "<div style='background: #222222; border-radius: 8px; color: #eee; padding: 8px;'>" +
                "<div style='font-size: smaller;'><img src='file:///android_asset/app_icon.png' width=20%% style='float: left; padding-right: 5px;'>My School Day" +
                "<br />version " + ver + " (" + vercode + ")</div>" +
                "<br /><div style='clear: left; text-align: right; color: #eee;'><!--<img src='file:///android_asset/hglogo_reverse.png' width=35%% style='float: right'><br />--><strong><span style='color: #eee;'>&copy; 2019<br />Example Apps Inc.</span></strong></div>" +
                "<div style='font-size: smaller; clear: both; text-align: center;'><br /><em>provided in partnership with <a href='https://partner.example/yearbooks/' style='color:#eee; text-decoration: underline;'>Partner Press</a></em><br /><!--<img src='file:///android_asset/friesens.png' width=45%%>--></div>" +
                "</div></body></html>";


        String fetchedAcknowledgements = loadTextFile("acknowledgements_a.html");

        // A stored "acknowledgements_a" preference takes priority; the bundled acknowledgements
        // file is only the fallback.
        String acknowledgements = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app).getString("acknowledgements_a", fetchedAcknowledgements);

        showOverlay("", MySchoolDay.app.currentSchoolProfile.about + loadAboutFile() + feedback + privacy + request + loadTextFile("releasenotes.md") + credits + acknowledgements, true);
    }

    /**
     * Chooses how to contact the school from the absence setting, tested in lowercase in this
     * order: one character or less does nothing; an http or https URL opens in an outside app;
     * "mailto:" or "@" sends email; "tel:" or any digit dials; anything else also tries email.
     * Example: "office 555 0100" has no URL or "@" but does have digits, so it dials 5550100.
     */
    public void reportAbsence()
    {
        String emailAddress = MySchoolDay.app.currentSchoolProfile.absencesEmail.toLowerCase();

        if (emailAddress == null || emailAddress.length() <= 1)
        {
            return;
        }
        else if (emailAddress.contains("http://") || emailAddress.contains("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MySchoolDay.app.currentSchoolProfile.absencesEmail));
            startActivity(intent);
        }
        else if (emailAddress.contains("mailto:") || emailAddress.contains("@")) {
            sendAbsence();
        }
        else if (emailAddress.contains("tel:") || (toPhoneNumber(emailAddress).length() > 0)) {
            callAbsence();
        }
        else
        {
            sendAbsence();
        }
    }

    /**
     * Keeps digits only, so "+1 (555) 010-0199" becomes "15550100199".
     */
    public String toPhoneNumber(String input) {
        return input.replaceAll("[^0-9]", "");
    }

    /**
     * Hands a tel: URI holding only the setting's digits to whichever app views it.
     */
    public void callAbsence()
    {
        String telUri = "tel:" + toPhoneNumber(MySchoolDay.app.currentSchoolProfile.absencesEmail);

        Intent phoneIntent = new Intent(Intent.ACTION_VIEW);
        phoneIntent.setData(Uri.parse(telUri));
        startActivity(phoneIntent);
    }

    public void sendAbsence() {

        // Any leading "mailto:", in any letter case, is removed before one is added, so "MAILTO:x"
        // and "x" both produce "mailto:x". The subject is fixed, and the body is a fill-in
        // template that names the school.
        Intent absenceIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + MySchoolDay.app.currentSchoolProfile.absencesEmail.replaceFirst("(?i)^mailto:", "")));
        absenceIntent.putExtra(Intent.EXTRA_SUBJECT, "Student Absence");

        String version = "";

        try {
            // ---get the package info---
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        absenceIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>Student name:</b> \u2026<br /> Will be absent on <b>\u2026</b> due to \u2026.<p />\n" + "<p /><hr /><p /><i>Sent using the " + MySchoolDay.app.currentSchoolProfile.schoolname + " school app.</i>"));
        startActivity(absenceIntent);
    }

    /**
     * Opens an email draft to the app's feedback address, with the school name in the subject and
     * the device maker, model, Android release and app version name and code in the body.
     */
    public void sendFeedback() {

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:apps@vendor.example"));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "My School Day (" + MySchoolDay.app.currentSchoolProfile.schoolname + ") app feedback");

        String version = "";
        int versionCode = 0;

        try {
            // ---get the package info---
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>Device:</b> " + Build.MANUFACTURER + "/" + Build.MODEL + "<br /><b>Android:</b> " + Build.VERSION.RELEASE + "\n" + "<br /><b>App version</b> " + version + "(" + versionCode + ")\n<hr /><br /><br /><i>Enter your comments and feedback here</i>\n\n"));
        startActivity(mailIntent);
    }

    /**
     * Reads an asset into a String. Lines are joined without any separator, so "a" and "b" on two
     * lines come back as "ab"; a missing or unreadable asset gives an empty result.
     */
    public String loadTextFile(String filename)
    {
        AssetManager am = getActivity().getAssets();
        InputStream is;
        String data = "";

        try {
            is = am.open(filename);

            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = r.readLine()) != null) {
                data += line;
            }

            r.close();
            return data;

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
     * Replaces every occurrence of "%%SCHOOL%%" in about.html with the school name.
     */
    public String loadAboutFile()
    {
        String data = loadTextFile("about.html");
        data = data.replace("%%SCHOOL%%", MySchoolDay.app.currentSchoolProfile.schoolname);
        return data;
    }

    /**
     * Weighs the colour channels, each on the 0 to 255 scale, by 0.2126 for red, 0.7152 for green
     * and 0.0722 for blue, and calls the colour dark when the sum is below 0.2. Opaque black sums
     * to 0 and is dark; mid grey 128,128,128 sums to 128 and is not. A value equal to
     * android.R.color.transparent, compared as a plain int, also counts as dark.
     */
    public static boolean isDarkColor(int color)
    {
        if (android.R.color.transparent == color) {
            // transparent counts as dark
            return true;
        }
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        double brightness = rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722;

        // color is dark
        if (brightness < 0.2f)
            return true;

        return false;
    }

    /**
     * Resolves an image name from Html markup to a drawable, trying the app's own resources first
     * and then the framework's; returns null when neither has it. Bounds are set to the intrinsic
     * size because Html lays out images by their bounds.
     */
    private class ImageGetter implements Html.ImageGetter
    {
        @Override
        public Drawable getDrawable( String name )
        {
            int image = getResources().getIdentifier( name, "drawable", getActivity().getPackageName() );
            if ( image == 0 )
                image = getResources().getIdentifier( name, "drawable", "android" );

            if ( image == 0 )
                return null;

            Drawable d = getResources().getDrawable( image );

            d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() );
            return d;
        }
    }

    private void loadSchoolInfo() throws IOException
    {
    }

    public boolean isStoragePermissionGranted()
    {
        return true;
    }

    public void onSharedPreferenceChanged(SharedPreferences pref, String key)
    {
    }

    @Override
    public void refresh()
    {
    }

    /**
     * Fetches the feed for the current school and renders it as one HTML page. doInBackground
     * builds the page into tweetContent; onPostExecute loads it into the feed WebView, caches it
     * and places it below the sidebar list. If the request returns null, tweetContent keeps its
     * previous value and that is shown again.
     */
    class LoadTweets extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        public LoadTweets(Context c)
        {
            context = c;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {

            // Returns before any request while the app or its school profile is not ready.
            if (MySchoolDay.app == null || MySchoolDay.app.currentSchoolProfile == null || MySchoolDay.app.currentSchoolProfile.schoolKey == null)
            {
                return null;
            }

            HashMap params = new HashMap();
            params.put("app", MySchoolDay.app.currentSchoolProfile.schoolKey);

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/tweets2/", "GET", params);

            if (json != null) {
                try {
                    String feed = PCoreSchoolProfile.htmlBody() + "<style>feedblock { border-top-style: solid; border-top-width: 1px;}.feedblock ~ .feedblock { border-top-style: none; border-top-width: 0px;}</style> ";

                    // The response is an object keyed by item id. Sorting the keys and reversing
                    // them gives descending text order, which compares ids character by character,
                    // so "9" comes before "10".
                    JSONArray jsonarray = json.names();

                    ArrayList<String> newsIds = new ArrayList<String>();

                    for (int ni=0; ni < jsonarray.length(); ni++)
                    {
                        newsIds.add(jsonarray.getString(ni));
                    }

                    Collections.sort(newsIds);
                    Collections.reverse(newsIds);

                    for (int i=0; i < newsIds.size(); i++)
                    {
                        // Each item is an array: entity, publish date, text, author, author URL,
                        // source, source info JSON, source icon, media JSON, and optionally an
                        // expiry at index 9.
                        jsonarray = json.getJSONArray(newsIds.get(i));

                        String entity = jsonarray.getString(0);
                        String publishDate = jsonarray.getString(1);
                        String tweet = jsonarray.getString(2) != null ? jsonarray.getString(2) : "";
                        String author = jsonarray.getString(3) != null ? jsonarray.getString(3) : "";
                        String authorUrl = jsonarray.getString(4) != null ? jsonarray.getString(4) : "";
                        String source = jsonarray.getString(5) != null ? jsonarray.getString(5) : "";
                        String sourceInfo = jsonarray.getString(6) != null ? jsonarray.getString(6) : "";
                        String sourceIcon = jsonarray.getString(7) != null ? jsonarray.getString(7) : "";
                        String media = jsonarray.getString(8) != null ? jsonarray.getString(8) : "";
                        String expires = "";
                        if (jsonarray.length() > 9)
                        {
                            expires = jsonarray.getString(9);
                        }

                        // Swaps "_normal." in the icon URL for "_bigger."; items without an icon
                        // get the bundled notifications image.
                        if (sourceIcon != null && sourceIcon.length() > 0)
                        {
                            sourceIcon = sourceIcon.replace("_normal.", "_bigger.");
                        }
                        else
                        {
                            sourceIcon = "file:///android_asset/fanotifications.svg";
                        }

                        // Items whose author is the source itself get the school style; all other
                        // items get the gray style.
                        String source_cssClass = "feedblock feedblock_gray";

                        if (author.equals(source))
                        {
                            source_cssClass = "feedblock feedblock_school";
                        }

                        // sourceInfo may not be JSON; a parse error only skips the prefix and
                        // suffix stripping.
                        try {
                            if (author.equals(source)) {

                                // strip the source's configured prefix and suffix from its own posts
                                JSONObject sourceData = new JSONObject(sourceInfo);

                                if (sourceData != null) {
                                    String prefix = sourceData.optString("prefix", "");
                                    if (prefix.length() > 0)
                                    {
                                        // Pattern.quote makes the prefix and suffix match
                                        // literally even when they contain regex characters such
                                        // as "." or "?"; the prefix is removed once and the suffix
                                        // everywhere.
                                        tweet = tweet.replaceFirst(Pattern.quote(prefix), "");
                                    }

                                    String suffix = sourceData.optString("suffix", "");
                                    suffix = suffix.replaceAll("\\/", "/");

                                    if (suffix.length() > 0)
                                    {
                                        tweet = tweet.replaceAll(Pattern.quote(suffix), "");
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {

                        }

                        // Line breaks become <br /> before fromHtml, which would otherwise
                        // collapse them into spaces. Linkify then turns bare URLs, emails and
                        // numbers into links, and toHtml turns the text back into markup.
                        tweet = tweet.replaceAll("(\r\n|\n)", "<br />");

                        SpannableString s = new SpannableString(Html.fromHtml(tweet));
                        Linkify.addLinks(s, Linkify.ALL);

                        String atString = "@";
                        if (author.contains("Facebook") || author.contains("Blog"))
                        {
                            atString = "";
                        }

                        String mediaHtml = "";

                        if (media != null && media.length() > 0) {
                            try {
                                JSONArray mediaList = new JSONArray(media);

                                // With a single media entry the photo spans 96 percent of the
                                // width; when the list has more than one entry each photo takes 45
                                // percent, so two fit side by side. Only entries of type "photo"
                                // are shown, a non-object entry ends the loop, and media that is
                                // not a JSON array yields no images.
                                String mediaWidth = "width: 96%;";

                                if (mediaList.length() > 1)
                                {
                                    mediaWidth = "width: 45%;";
                                }

                                for (int mi = 0; mi < mediaList.length(); mi++) {
                                    JSONObject mediaItem;
                                    try {
                                        mediaItem = mediaList.getJSONObject(mi);
                                    } catch (JSONException e) {
                                        break;
                                    }

                                    if (mediaItem.optString("type", "").equals("photo")) {
                                        mediaHtml += "<a href=\"" + mediaItem.optString("url", "") + "\"><img src=\"" + mediaItem.optString("media_url_https", "") + "\" style=\"vertical-align: top; margin: 3px; " + mediaWidth + "\" /></a>";
                                    }

                                }

                            } catch (JSONException e) {
                                mediaHtml = "";
                            }
                        }

                        String sourceText = "";

                        // The line under the text depends on the item: a reposted item names the
                        // source, a Facebook or Blog author shows sourceInfo as a link, and the
                        // school's own items show the configured prefix as an in-reply-to note.
                        if (! author.equals(source))
                        {
                            sourceText = getString(R.string.str_retweetedby) + source;
                        }
                        else if (author.contains("Facebook") || author.contains("Blog")) {
                            String fbLink = sourceInfo;
                            fbLink = "<a href='" + fbLink + "'>" + fbLink + "</a>";
                            sourceText = fbLink;
                        }
                        else {
                            try {
                                JSONObject objReply = new JSONObject(sourceInfo);

                                if (objReply != null) {
                                    String strPrefix = objReply.optString("prefix", "");
                                    if (strPrefix != null && strPrefix.length() > 0) {
                                        sourceText = "<strong>" + getString(R.string.str_inreplyto) + strPrefix + "</strong>";
                                    }
                                }
                            } catch (JSONException jde) {

                            }
                        }

                        try {
                            // Dates arrive in UTC as "yyyy-MM-dd HH:mm:ss" and are shown relative
                            // to now, down to the minute, switching to an absolute date and time
                            // beyond a week; text that does not parse is shown as it came.
                            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date parsed = sourceFormat.parse(publishDate);
                            publishDate = DateUtils.getRelativeDateTimeString(getActivity().getApplicationContext(), parsed.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                        }
                        catch (ParseException e)
                        {

                        }

                        feed += PCoreSchoolProfile.htmlFeedBlock(source_cssClass, sourceIcon, authorUrl, atString + author, Html.toHtml(s), mediaHtml, sourceText, publishDate);
                    }

                    // The closing tags end the page. Any parse error empties tweetContent, and
                    // onPostExecute then hides the feed.
                    tweetContent = feed + "</body></html>";
                } catch (JSONException e) {
                    tweetContent = "";
                }
                catch (Exception e)
                {
                    Log.e("agenda", "Unknown exception " + e.toString());
                    tweetContent = "";
                }
            }
            return null;
        }

        protected void onPostExecute(String response) {

            // A null Activity means the fragment is detached, and the update is skipped.
            Activity act = getActivity();

            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ListView tabs = mDrawerList;
                        WebView tweetView = (WebView) view.findViewById(R.id.tweetStream);
                        ScrollView sv = (ScrollView) view.findViewById(R.id.tweet_scroller);

                        // Nothing is drawn if the content or any of the three views is missing.
                        if (tweetContent == null || tweetView == null || sv == null || tabs == null)
                        {
                            return;
                        }

                        tweetView.getSettings().setDefaultTextEncodingName("utf-8");
                        tweetView.loadDataWithBaseURL(null, tweetContent, "text/html", "utf-8", null);

                        if (tweetContent.length() > 0) {
                            tweetView.setVisibility(View.VISIBLE);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext);
                            // Cached so that showTweets can show this page immediately the next
                            // time the fragment starts.
                            prefs.edit().putString("TweetCache", tweetContent).apply();

                            // place the feed below the sidebar list
                            int tabHeight = tabs.getHeight();

                            // The feed shares the ScrollView with the sidebar list, so a top
                            // margin equal to the list's height starts it just below the menu; the
                            // touch listener from onCreateView uses the list's bottom edge to
                            // split touches in the same way. The view is then scrolled back to the
                            // top.
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tweetView.getLayoutParams();
                            params.setMargins(0, tabHeight, 0, 0);
                            tweetView.setLayoutParams(params);

                            sv.scrollTo(0,0);
                        }
                        else
                        {
                            tweetView.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            }
        }
    }

    /**
     * Sends a channel and code to the channel_validate API and acts on the answer on the UI
     * thread. Results travel through the fragment's validation and validatedchannel fields, so
     * only one check should run at a time.
     */
    class ValidateChannelCode extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        String channel;
        String code;

        public ValidateChannelCode(Context c, String channel, String code){
            this.context = c;
            this.channel = channel;
            this.code = code;
            // Resetting validation here means a "yes" left by an earlier check is not reused if
            // this request fails.
            validation = "void";
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            HashMap params = new HashMap();
            params.put("app", MySchoolDay.app.currentSchoolProfile.schoolKey);
            params.put("channel", this.channel);
            params.put("code", this.code);

            // The push service's user id is added as "userid" when its callback reports a non-null
            // registration id.
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                public void idsAvailable(String userId, String registrationId) {
                    Log.d("debug", "User:" + userId);
                    if (registrationId != null)
                        params.put("userid", userId);
                }
            });

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl +  "/api/channel_validate/", "GET", params);

            if (json != null) {
                try {
                    validation = json.getString("validated");
                    validatedchannel = json.getString("channel") ;
                } catch (Exception ex1){

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // For a code search ("_SEARCH_"), success subscribes to the channel the server
                    // named and failure prompts again. For a named channel, success subscribes,
                    // while failure unsubscribes it and asks for the code again with the error
                    // text. Both success paths reopen the channel list.
                    if (channel.equals("_SEARCH_") )
                    {
                        if (validation.equals("yes")) {
                            channel = validatedchannel;
                            MySchoolDay.app.currentSchoolProfile.subscribeToChannel(channel);
                            selectChannels();
                        }
                        else {
                            addPrivateChannel(true);
                        }
                    }
                    else {
                        if (validation.equals("yes")) {
                            MySchoolDay.app.currentSchoolProfile.subscribeToChannel(channel);
                            selectChannels();
                        } else {
                            MySchoolDay.app.currentSchoolProfile.unsubscribeFromChannel(channel);
                            selectPrivateChannel(channel, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Counts unread news. It requests up to 20 entries without content and counts into
     * newsCountCombined those whose id sorts after the stored "LastReadNews" id, ignoring case;
     * the sidebar rows are then redrawn.
     */
    class CheckNews extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        boolean schoolNews;
        boolean districtNews;

        public CheckNews(Context c, boolean showSchool, boolean showDistrict){
            this.context = c;
            this.schoolNews = showSchool;
            this.districtNews = showDistrict;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            HashMap params = new HashMap();
            params.put("app", MySchoolDay.app.currentSchoolProfile.schoolKey);
            // include_district mirrors the district switch, and only_district is the inverse of
            // the school switch. Example: school on and district off sends include_district 0 and
            // only_district 0; school off and district on sends 1 and 1.
            params.put("include_district", this.districtNews ? "1" : "0");
            params.put("only_district", this.schoolNews ? "0" : "1");
            params.put("limit", "20");

            params.put("nocontent", "1");

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/newsfeed/", "GET", params);

            newsCountCombined = 0;

            if (json != null) {
                try {
                    String lastreadnews = PreferenceManager.getDefaultSharedPreferences(context).getString("LastReadNews", "");

                    newsCountCombined = 0;

                    JSONArray jsonarray = json.names();

                    ArrayList<String> newsIds = new ArrayList<String>();

                    for (int ni=0; ni < jsonarray.length(); ni++)
                    {
                        newsIds.add(jsonarray.getString(ni));
                    }

                    Collections.sort(newsIds);
                    Collections.reverse(newsIds);

                    for (int i=0; i < newsIds.size(); i++) {

                        JSONObject newsItem = new JSONObject(json.getString(newsIds.get(i)));

                        String guid = newsIds.get(i);

                        // count items newer than the last one read
                        if (guid.compareToIgnoreCase(lastreadnews) > 0)
                        {
                            newsCountCombined++;
                        }
                    }

                }
                catch (Exception e)
                {

                }
            }

            return null;
        }

        protected void onPostExecute(String result) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SidebarListAdapter sla = (SidebarListAdapter) mDrawerList.getAdapter();
                    sla.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reloads the popup for the chosen news filter, showing the busy page first. Indexes 0 and 1
     * both load school and district news and differ only in LoadNews' fifth argument; later
     * indexes load the single channel whose key keyForChannelName finds for the shown name.
     */
    class NewsDropdown implements Spinner.OnItemSelectedListener {
        LoadNotifications notificationLoader;

        @Override
        public void onItemSelected(AdapterView<?> itemView, View selectedItemView, int selectedIndex, long adapterId) {

            ((WebView)getView().findViewById(R.id.popupContent)).loadData(HGACoreUtils.busyHTML(), "text/html; utf-8", null);

            if (selectedIndex == 0) {
                new LoadNews(getActivity(), true, true, "", true, (WebView)getView().findViewById(R.id.popupContent), getActivity()).execute();
            } else if (selectedIndex == 1) {
                new LoadNews(getActivity(), true, true, "", false, (WebView)getView().findViewById(R.id.popupContent), getActivity()).execute();
            } else {
                new LoadNews(getActivity(), false, false, MySchoolDay.app.currentSchoolProfile.keyForChannelName(itemView.getItemAtPosition(selectedIndex).toString()), true, (WebView)getView().findViewById(R.id.popupContent), getActivity()).execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Re-filters with the loader from showNotifications instead of fetching again. Indexes 0 to 2
     * map to the three fixed filters, and later ones to a channel key found from its display name;
     * show() then renders the result.
     */
    class NotificationsDropdown implements Spinner.OnItemSelectedListener {
        LoadNotifications notificationLoader;

        public NotificationsDropdown(LoadNotifications ld) {
            notificationLoader = ld;
        }

        @Override
        public void onItemSelected(AdapterView<?> itemView, View selectedItemView, int selectedIndex, long adapterId) {

            ((WebView)getView().findViewById(R.id.popupContent)).loadData(HGACoreUtils.busyHTML(), "text/html; utf-8", null);

            if (selectedIndex == 0) {
                notificationLoader.processNotificationJson(false, true, "");
            } else if (selectedIndex == 1) {
                notificationLoader.processNotificationJson(true, true, "");
            } else if (selectedIndex == 2) {
                notificationLoader.processNotificationJson(false, false, "");
            } else {
                notificationLoader.processNotificationJson(false, false, MySchoolDay.app.currentSchoolProfile.keyForChannelName(itemView.getItemAtPosition(selectedIndex).toString()));
            }

            notificationLoader.show();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    }

    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("didtap://feedback") == 0) {
                closeOverlay();
                sendFeedback();
                return true;
            }

            if (url.indexOf("didtap://absence") == 0) {
                closeOverlay();
                reportAbsence();
                return true;
            }

            if (url.indexOf("didtap://upcoming") == 0) {
                closeOverlay();
                return true;
            }

            if (url.contains("somePartOfYourUniqueUrl")) {
                view.loadUrl(url);
                return true;
            }

            // everything else opens outside the app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }
}
