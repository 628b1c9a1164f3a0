/*
 * Holds one school's app configuration, its notification channel list and the style headers for
 * its web views. The constructor sets empty defaults and starts a channel fetch. LoadInfo then
 * layers bundled assets (LoadFromFile), values cached in the default SharedPreferences
 * (LoadFromDefaults) and an asynchronous server fetch (UpdateSchoolConfig), which rewrites both
 * the fields and those preferences. Asset names and preference keys share the prefix from
 * filePrefix, so keys for different school keys don't collide. DailyUpdate and WeeklyUpdate limit
 * how often the server fetch runs, using timestamps kept in preferences.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCoreSchoolProfile {
    /**
     * Starts empty, so filePrefix returns "" until the constructor or LoadFromFile sets a key.
     */
    public String schoolKey = "",
    schoolname,
    twitter,
    about = "",
    website,
    newslink,
    newslinktext,
    newslinktitle,
    altScheduleName,
    contactsHtml,
    absencesEmail,
    languageconfigJSON,
    headerImage,
    weather,
    timetableJSON,
    semesterName;
    /**
     * Each entry is a two-element array holding consecutive items of a comma-separated list, as
     * built by LoadFromFile, LoadFromDefaults and UpdateSchoolConfig.
     */
    public ArrayList<String[]> docLinks;
    public ArrayList<String[]> moreLinks;
    /**
     * Kept index-aligned with quickLinksUrlList: entry n of each list comes from the same pair.
     */
    public ArrayList<String> quickLinksTitleList;
    public ArrayList<String> quickLinksUrlList;
    public ArrayList<String> timetableXCDayList;
    public ArrayList<Map<String, String>> sidebarMenu;
    /**
     * Static, so every profile shares one server base; each constructor resets it, and
     * LoadFromFile may replace it when the school info has an "apiserver" key.
     */
    public static String apiUrl;
    /**
     * Keys are "eventlist_" plus a capitalised weekday; values are the raw event list text for
     * that day, "" when none is loaded.
     */
    public Map<String, String> eventLists;
    public ArrayList<String> semesterChanges;
    /**
     * Static copy of the last parsed app colour; the HTML builders below read it without needing
     * an instance.
     */
    public static int color;
    public int appColor, numClasses;
    public boolean showBlockNames, addBlockEventFromList, hasAltSchedule, newslinkdirect, french, timetableXCDays, quickLinks, headerTextWhite;
    public String addBlockEventTitle;
    public int red;
    public int green;
    public int blue;

    /**
     * Builds a profile with empty text fields and empty lists, so callers can read any field
     * before LoadInfo runs. It also starts the channel fetch at once, using the key passed in
     * here.
     */
    public PCoreSchoolProfile(String appkey) {
        schoolKey = appkey;
        docLinks = new ArrayList<String[]>();
        moreLinks = new ArrayList<String[]>();
        eventLists = new HashMap<String, String>();
        eventLists.put("eventlist_Monday", "");
        eventLists.put("eventlist_Tuesday", "");
        eventLists.put("eventlist_Wednesday", "");
        eventLists.put("eventlist_Thursday", "");
        eventLists.put("eventlist_Friday", "");
        eventLists.put("eventlist_Saturday", "");
        eventLists.put("eventlist_Sunday", "");
        semesterChanges = new ArrayList<String>();
        hasAltSchedule = false;
        semesterName = "Semester";
        apiUrl = System.getProperty("hgschool.api", "https://primary-api.example");
        website = "";
        schoolname = "";
        newslink = "";
        newslinktext = "";
        newslinktitle = "";
        timetableXCDayList = new ArrayList<String>();
        quickLinksTitleList = new ArrayList<String>();
        quickLinksUrlList = new ArrayList<String>();
        contactsHtml = "";
        addBlockEventTitle = "";
        absencesEmail = "";
        altScheduleName = "";
        languageconfigJSON = "";
        headerImage = "";
        headerTextWhite = false;
        weather = "";
        sidebarMenu = new ArrayList<Map<String, String>>();
        // The bundled timetable is only a fallback. The next line replaces it with the last
        // timetable the server fetch saved to preferences, if there is one.
        timetableJSON = loadTextFile(filePrefix() + "timetable.json");
        timetableJSON = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app).getString(filePrefix() + "timetableJSON", timetableJSON);
        mChannelList = new ArrayList<String>();
        mChannelInfo = new HashMap<String, JSONObject>();
        // AsyncTask must be created and executed on the main thread, so the task start is posted
        // there instead of being called from whatever thread runs the constructor.
        MySchoolDay.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LoadChannelList(MySchoolDay.app).execute();
            }
        });
    }

    /**
     * Replaces the sidebar with one flat string map per object of the JSON array. The list is
     * assigned before parsing, so a JSONException leaves the entries parsed so far, and an empty
     * or invalid string leaves an empty sidebar.
     */
    void sidebarFromJSON(String menuJSON) {
        sidebarMenu = new ArrayList<Map<String, String>>();
        // Sidebar JSON
        try {
            JSONArray jsonMainNode = new JSONArray(menuJSON);
            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = jsonChildNode.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonChildNode.getString(key));
                }
                sidebarMenu.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lower-cases the key and adds an underscore: key "ABC" gives "abc_". An empty key gives "",
     * so names are used bare.
     */
    public String filePrefix() {
        if(schoolKey.length() > 0) {
            return schoolKey.toLowerCase() + "_";
        } else {
            return "";
        }
    }

    /**
     * The order matters: each step overrides the one before. Asset values are the base,
     * preferences saved by earlier server fetches replace them, and the asynchronous fetch then
     * updates both fields and preferences.
     */
    void LoadInfo() {
        Log.d("PCoreSchoolProfile","Loading...");
        LoadFromFile();
        LoadFromDefaults();
        LoadUpdates();
    }

    /**
     * Posted to the main thread for the same AsyncTask rule as in the constructor. The fetch
     * finishes later, so LoadInfo returns before server values arrive.
     */
    void LoadUpdates() {
        MySchoolDay.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new UpdateSchoolConfig(MySchoolDay.app).execute();
            }
        });
    }


    /**
     * Triggers a server fetch at most about once a day. The stored timestamp is written before the
     * fetch starts, so a failed fetch still counts as done until the next day.
     */
    void DailyUpdate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat.setCalendar(cal);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        String lastUpdate = sharedPref.getString(filePrefix() + "DAILYUPDATE","");
        Log.d(filePrefix() + "DAILYUPDATE","last update at: "+lastUpdate);
        try {
            // No stored stamp means this profile has never run a daily update, so the current time
            // is saved and a fetch starts right away.
            if(lastUpdate.trim().isEmpty()) {
                sharedPref.edit().putString(filePrefix() + "DAILYUPDATE",dateFormat.format(cal.getTime())).apply();
                MySchoolDay.app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new UpdateSchoolConfig(MySchoolDay.app).execute();
                    }
                });
                Log.d(filePrefix() + "SCHOOLPROFILE","---First DAILY update");
            } else {
                // The stamp has minute precision, so elapsed time is measured from the start of
                // the saved minute. A string that doesn't parse throws ParseException, which is
                // only logged, so no fetch starts and the stamp stays as it is.
                cal.setTime(dateFormat.parse(lastUpdate));
                Calendar now = Calendar.getInstance();
                long difference = now.getTimeInMillis() - cal.getTimeInMillis();
                // 86400*1000 is 86,400,000 ms, one day, which fits in an int. A stamp saved 23
                // hours ago gives no fetch; one saved 25 hours ago fetches and saves the new time.
                if(difference > (86400*1000)) {
                    sharedPref.edit().putString(filePrefix() + "DAILYUPDATE",dateFormat.format(now.getTime())).apply();
                    MySchoolDay.app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new UpdateSchoolConfig(MySchoolDay.app).execute();
                        }
                    });
                    Log.d(filePrefix() + "SCHOOLPROFILE","---DAILY update");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like DailyUpdate, but with a seven-day interval and its own stamp. It requests the
     * config with ".WEEKLY" appended to the app key.
     */
    void WeeklyUpdate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat.setCalendar(cal);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        String lastUpdate = sharedPref.getString(filePrefix() + "WEEKLYUPDATE","");
        try {
            if(lastUpdate.trim().isEmpty()) {
                sharedPref.edit().putString(filePrefix() + "WEEKLYUPDATE",dateFormat.format(cal.getTime())).apply();
                MySchoolDay.app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The extension turns the request's "app" value into, for example,
                        // "ABC.WEEKLY" for key "ABC".
                        new UpdateSchoolConfig(MySchoolDay.app, ".WEEKLY").execute();
                    }
                });
                Log.d(filePrefix() + "SCHOOLPROFILE","---First WEEKLY update");
            } else {
                cal.setTime(dateFormat.parse(lastUpdate));
                Calendar now = Calendar.getInstance();
                long difference = now.getTimeInMillis() - cal.getTimeInMillis();
                // 86400*1000*7 is 604,800,000 ms, still below the int limit of about 2.147
                // billion, so the product doesn't overflow before it is widened for the
                // comparison.
                if(difference > (86400*1000*7)) {
                    sharedPref.edit().putString(filePrefix() + "WEEKLYUPDATE",dateFormat.format(now.getTime())).apply();
                    MySchoolDay.app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new UpdateSchoolConfig(MySchoolDay.app, ".WEEKLY").execute();
                        }
                    });
                    Log.d(filePrefix() + "SCHOOLPROFILE","---WEEKLY update");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads bundled asset defaults: per-day event lists, the sidebar and the school info JSON.
     * Lists and several fields are reset first, so values from an earlier load don't leak in. If
     * schoolinfo.json is missing, loadTextFile returns "", the JSONObject constructor throws, and
     * only the resets and event lists before that point take effect.
     */
    void LoadFromFile() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        try {

            eventLists.put("eventlist_Monday", loadTextFile(filePrefix() + "eventlist_monday.csv"));
            eventLists.put("eventlist_Tuesday", loadTextFile(filePrefix() + "eventlist_tuesday.csv"));
            eventLists.put("eventlist_Wednesday", loadTextFile(filePrefix() + "eventlist_wednesday.csv"));
            eventLists.put("eventlist_Thursday", loadTextFile(filePrefix() + "eventlist_thursday.csv"));
            eventLists.put("eventlist_Friday", loadTextFile(filePrefix() + "eventlist_friday.csv"));
            eventLists.put("eventlist_Saturday", loadTextFile(filePrefix() + "eventlist_saturday.csv"));
            eventLists.put("eventlist_Sunday", loadTextFile(filePrefix() + "eventlist_sunday.csv"));

            // Default site, used when the school info JSON can't be parsed or has no "website"
            // key.
            website = "campus-portal.example";
            quickLinksTitleList = new ArrayList<>();
            quickLinksUrlList = new ArrayList<>();
            timetableXCDayList = new ArrayList<String>();
            timetableXCDays = false;
            newslinktitle = MySchoolDay.app.getString(R.string.str_News);
            sidebarMenu = new ArrayList<Map<String, String>>();

            String sideBarMenuJSON = loadTextFile(filePrefix() + "sidebar_custom.json");
            // A missing custom file gives "", so any result under 10 characters falls back to the
            // shared unprefixed sidebar.json.
            if(sideBarMenuJSON.length() < 10) {
                sideBarMenuJSON = loadTextFile("sidebar.json");
            }
            sidebarFromJSON(sideBarMenuJSON);
            String result = loadTextFile(filePrefix() + "schoolinfo.json");
            JSONObject json = new JSONObject(result);
            // Replaces the key with the asset's "app" value, or "" if absent. Every filePrefix
            // call after this point, including the colour preference lookup below, uses the new
            // key.
            schoolKey = json.optString("app");
            // Only the key's presence counts: any value, even false, sets the flag, and nothing
            // here clears it.
            if (json.has("french")) {
                french = true;
            }
            website = json.optString("website", "campus-portal.example");
            schoolname = json.optString("schoolname", "My School Day");
            newslink = json.optString("newslink", "");
            newslinktext = json.optString("newslinktext", "");
            newslinktitle = json.optString("newslinktitle", newslinktitle);
            about = json.optString("about", "");
            // "about_android" overrides "about" when both are present. Otherwise the plain "about"
            // value read just before is kept.
            about = json.optString("about_android", about);
            if (json.has("newslinkdirect")) {
                newslinkdirect = true;
            }
            twitter = json.optString("twitter", "");
            // The colour saved by a server refresh wins. The asset's "app_color" is only a fallback,
            // but getString throws if that field is missing, even when a preference value exists.
            String color_s = sharedPref.getString(filePrefix() + "school_app_color", json.getString("app_color"));
            color = Color.parseColor(color_s);
            appColor = Color.parseColor(color_s);
            if (json.has("quicklinks")) {
                // Pairs are read from index 1, so element 0 is skipped: "x,T1,U1,T2,U2" gives
                // titles T1, T2 and URLs U1, U2. The quickLinks flag is set even if no pair is
                // found.
                String[] objList = json.getString("quicklinks").split(",");
                quickLinks = true;
                for (int i = 1; i < objList.length - 1; i = i + 2) {
                    // i/2 is 0, 1, 2… for i = 1, 3, 5…, so each add appends at the end and keeps
                    // both lists aligned.
                    quickLinksUrlList.add(i/2, objList[i+1]);
                    quickLinksTitleList.add(i/2, objList[i]);
                }
            }
            contactsHtml = json.optString("contacts", "");
            absencesEmail = json.optString("reportabsences", "");
            semesterName = json.optString("semestername", "Semester");
            // Presence of the key alone switches the fallback server used when the system property
            // is unset.
            if(json.has("apiserver")) {
                apiUrl = System.getProperty("hgschool.api", "https://secondary-api.example");
            }
            if (json.has("doclinks")) {
                docLinks = new ArrayList<>();
                String[] docList = json.getString("doclinks").split(",");
                // Same layout as quicklinks: index 0 is skipped and pairs start at index 1, so
                // "x,a,b,c,d" gives {a,b} and {c,d}.
                for (int i = 1; i < docList.length - 1; i = i + 2) {
                    String[] strings = {docList[i], docList[i+1]};
                    docLinks.add(strings);
                }
            }
            if (json.has("morelinks")) {
                moreLinks = new ArrayList<>();
                String[] moreList = json.getString("morelinks").split(",");
                for (int i = 1; i < moreList.length - 1; i = i + 2) {
                    String[] strings = {moreList[i], moreList[i+1]};
                    moreLinks.add(strings);
                }
            }
        } catch (JSONException e) {
            // Log Error
            e.printStackTrace();
        }
    }

    /**
     * Overlays values that UpdateSchoolConfig saved earlier. Most lookups default to the current
     * field, so a missing preference keeps the asset value from LoadFromFile. It must therefore
     * run after LoadFromFile.
     */
    void LoadFromDefaults() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
        twitter = sharedPref.getString(filePrefix() + "ProfileTwitter", twitter);
        schoolname = sharedPref.getString(filePrefix() + "ProfileSchoolname", schoolname);
        website = sharedPref.getString(filePrefix() + "ProfileWebsite", website);
        newslink = sharedPref.getString(filePrefix() + "ProfileNewslink", newslink);
        newslinktext = sharedPref.getString(filePrefix() + "ProfileNewslinktext", newslinktext);
        newslinktitle = sharedPref.getString(filePrefix() + "newslinktitle", newslinktitle);
        newslinkdirect = sharedPref.getBoolean(filePrefix() + "ProfileNewslinkdirect", newslinkdirect);
        contactsHtml = sharedPref.getString(filePrefix() + "ProfileContacts", contactsHtml);
        absencesEmail = sharedPref.getString(filePrefix() + "ProfileAbsences", absencesEmail);
        semesterName = sharedPref.getString(filePrefix() + "semestername", semesterName);
        about = sharedPref.getString(filePrefix() + "About", about);
        // The key has both the prefix and the raw key, because the update task writes it the same
        // way: key "ABC" reads "abc_languageconfig_ABC".
        languageconfigJSON = sharedPref.getString(filePrefix() + "languageconfig_" + schoolKey, "");
        headerImage = sharedPref.getString(filePrefix() + "headerImage", headerImage);
        // Unlike the lines above, this defaults to false, not to the current field.
        headerTextWhite = sharedPref.getBoolean(filePrefix() + "headerTextWhite", false);

        // The update task saves event lists under the exact server field name, so only server
        // names that match these capitalised keys ever replace the asset lists.
        eventLists.put("eventlist_Monday", sharedPref.getString(filePrefix() + "eventlist_Monday", eventLists.get("eventlist_Monday")));
        eventLists.put("eventlist_Tuesday", sharedPref.getString(filePrefix() + "eventlist_Tuesday", eventLists.get("eventlist_Tuesday")));
        eventLists.put("eventlist_Wednesday", sharedPref.getString(filePrefix() + "eventlist_Wednesday", eventLists.get("eventlist_Wednesday")));
        eventLists.put("eventlist_Thursday", sharedPref.getString(filePrefix() + "eventlist_Thursday", eventLists.get("eventlist_Thursday")));
        eventLists.put("eventlist_Friday", sharedPref.getString(filePrefix() + "eventlist_Friday", eventLists.get("eventlist_Friday")));
        eventLists.put("eventlist_Saturday", sharedPref.getString(filePrefix() + "eventlist_Saturday", eventLists.get("eventlist_Saturday")));
        eventLists.put("eventlist_Sunday", sharedPref.getString(filePrefix() + "eventlist_Sunday", eventLists.get("eventlist_Sunday")));

        if (sharedPref.getBoolean(filePrefix() + "timetablexcdays", false)) {
            // Splitting a stored empty string gives one empty item, so the list would then hold a
            // single "".
            String[] objList = sharedPref.getString(filePrefix() + "timetablexcdaylist", "").split(",");
            timetableXCDayList = new ArrayList<>();
            for (String item:objList) {
                timetableXCDayList.add(item);
            }
        }

        // Only sets the flag; a false or missing preference leaves the current values alone.
        if (sharedPref.getBoolean(filePrefix() + "hasAltSchedule",false)) {
            hasAltSchedule = true;
            altScheduleName = sharedPref.getString(filePrefix() + "altScheduleName", "Alternate Schedule");
        }

        if (sharedPref.getBoolean(filePrefix() + "quicklinks", false)) {
            String[] objList = sharedPref.getString(filePrefix() + "quicklinkslist","").split(",");
            quickLinksUrlList = new ArrayList<String>();
            quickLinksTitleList = new ArrayList<String>();

            // Unlike the asset layout, pairs start at index 0: even items are titles, odd items
            // URLs. The update task stores this list only when it has an even count of at least
            // two, which keeps objList[i+1] in range for values it wrote.
            for (int i = 0; i < objList.length; i = i+2) {
                quickLinksUrlList.add(i/2, objList[i+1]);
                quickLinksTitleList.add(i/2, objList[i]);
            }
        }

        if(sharedPref.getString(filePrefix() + "doclinks", "").length() > 0) {
            String[] objList = sharedPref.getString(filePrefix() + "doclinks", "").split(",");
            docLinks = new ArrayList<String[]>();

            // Each pair is read from index 0 as {objList[i], objList[i+1]}. An unpaired last
            // element is dropped.
            for (int i = 0; i < objList.length - 1; i = i+2) {
                String[] strings = {objList[i], objList[i+1]};
                docLinks.add(strings);
            }
        }

        if(sharedPref.getString(filePrefix() + "morelinks", "").length() > 0) {
            String[] objList = sharedPref.getString(filePrefix() + "morelinks", "").split(",");
            moreLinks = new ArrayList<String[]>();
            // Same pairing from index 0 as doclinks; an unpaired last element is dropped.
            for (int i = 0; i < objList.length - 1; i = i+2) {
                String[] strings = {objList[i], objList[i+1]};
                moreLinks.add(strings);
            }
        }

        // An empty preference keeps the sidebar built from assets in LoadFromFile.
        if(sharedPref.getString(filePrefix() + "sidebarmenu", "").length() > 0) {
            sidebarFromJSON(sharedPref.getString(filePrefix() + "sidebarmenu", ""));
        }
    }

    /**
     * Returns this school's subscriptions without the key prefix, sorted: with key "ABC",
     * "ABC.sports" becomes "sports". The test is "contains" and the replace removes every
     * occurrence, not only a leading one.
     */
    public ArrayList<String> subscribedChannels() {
        ArrayList<String> results = new ArrayList<String>();
        for(String channel : MySchoolDay.app.subscribedChannels()) {
            if(channel.contains(schoolKey +".")) {
                results.add(channel.replace(schoolKey +".",""));
            }
        }
        Collections.sort(results);
        return results;
    }

    public void clearSubscribedChannels() {
    }

    /**
     * Delegates to the app and returns the fresh filtered list, so callers can redraw from the
     * result directly.
     */
    public ArrayList<String> subscribeToChannel(String channelName) {
        MySchoolDay.app.subscribeToChannel(schoolKey, channelName);
        return subscribedChannels();
    }

    public ArrayList<String> unsubscribeFromChannel(String channelName) {
        MySchoolDay.app.unsubscribeFromChannel(schoolKey, channelName);
        return subscribedChannels();
    }

    /** Channels Stuff **/
    private ArrayList<String> mChannelList;
    /**
     * Maps each channel key to a JSON object with private, hidden, category, name and social link
     * fields. LoadChannelList fills it and the name lookups below read it.
     */
    private Map<String, JSONObject> mChannelInfo;

    /**
     * Fetches the channel list for schoolKey from the server and rebuilds mChannelList and
     * mChannelInfo in the background. It also adds subscribed channels that the server no longer
     * lists.
     */
    class LoadChannelList extends AsyncTask<String, String, String> {
        Context context;
        JSONParser jParser = new JSONParser();

        public LoadChannelList(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", schoolKey);
            // The list is replaced before the request, so during the fetch, or after a null
            // response, availableChannels returns an empty list. Any caller still holding the old
            // list keeps the old contents.
            mChannelList = new ArrayList<String>();
            JSONObject json = jParser.makeHttpRequest(
                    apiUrl + "/api/channels_v9/", "GET", params);
            // On a null response, mChannelInfo keeps its previous entries; it is only cleared once
            // a response object exists.
            if(json!=null) {
                try {
                    Iterator<String> keys = json.keys();
                    String category;
                    int priv, hid;
                    String key;
                    JSONObject channelJSON = null;
                    mChannelInfo.clear();
                    while(keys.hasNext()) {
                        key = keys.next();
                        mChannelList.add(key);
                        hid = 0;
                        channelJSON = json.getJSONObject(key);
                        category = channelJSON.optString("category", "");
                        // Each channel's "private" defaults to 0 and "hidden" is always 0 for
                        // server-listed channels. Those two values and the category are written
                        // into the JSON text, and the remaining fields are added with put.
                        priv = channelJSON.optInt("private", 0);
                        JSONObject channelInfo = new JSONObject("{ \"private\":" + String.valueOf(priv) + ", \"hidden\":" + String.valueOf(hid) + ", \"category\":\""+ category + "\" }");
                        channelInfo.put("name", channelJSON.optString("name", key));
                        channelInfo.put("twitter", channelJSON.optString("twitter", ""));
                        channelInfo.put("facebook", channelJSON.optString("facebook", ""));
                        channelInfo.put("blog", channelJSON.optString("blog", ""));
                        channelInfo.put("link", channelJSON.optString("link", ""));
                        channelInfo.put("instagram", channelJSON.optString("instagram", ""));
                        mChannelInfo.put(key, channelInfo);
                    }
                    // Only server channels are sorted. The subscribed-only channels appended below
                    // come after them in subscription order.
                    Collections.sort(mChannelList);
                    // Subscribed channels the server did not list are shown as private & hidden
                    JSONObject channelInfo = new JSONObject();
                    try {
                        channelInfo = new JSONObject("{ \"private\":1, \"hidden\":1, \"category\":\"Private & Hidden\" }");
                    } catch (JSONException err) {
                    }
                    // Reads subscriptions through the app's current profile, not necessarily this
                    // instance, so the merge depends on which profile is current when the task
                    // runs.
                    for(String channel: MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
                        if(!mChannelList.contains(channel)) {
                            mChannelList.add(channel);
                            // Each hidden channel gets its own copy of the template, so later put
                            // calls don't change a shared object.
                            JSONObject hiddenInfo = new JSONObject(channelInfo.toString());
                            hiddenInfo.put("name", channel);
                            hiddenInfo.put("twitter", "");
                            hiddenInfo.put("facebook", "");
                            hiddenInfo.put("blog", "");
                            hiddenInfo.put("link", "");
                            hiddenInfo.put("instagram", "");
                            mChannelInfo.put(channel, hiddenInfo);
                        }
                    }
                } catch (JSONException ex) {
                    // A JSONException stops the loop, so channels read before it stay in both
                    // collections.
                    Log.d("agenda", "exception loading channels...");
                } catch (Exception e) {
                    Log.e("agenda","Unknown exception loading channels " + e.toString());
                }

            }
                // Always null; onPostExecute does nothing with it, so completion isn't signalled
                // to callers.
                return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }

    }


    /**
     * Returns the live list rather than a copy, and the next fetch replaces it with a new list
     * object.
     */
    public ArrayList<String> availableChannels() {
        return mChannelList;
    }

    public Map<String, JSONObject> availableChannelsInfo() {
        return mChannelInfo;
    }

    public void refreshAvailableChannels() {
        MySchoolDay.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LoadChannelList(MySchoolDay.app).execute();
            }
        });
    }

    /**
     * Falls back to the key itself when the channel is unknown or has no "name".
     */
    public String nameOfChannel(String channel) {
        if(mChannelInfo.containsKey(channel)) {
            return mChannelInfo.get(channel).optString("name", channel);
        } else {
            return channel;
        }

    }

    /**
     * Linear reverse lookup over the info map. If two channels share a display name, HashMap
     * iteration order decides which key wins. An unmatched title is returned unchanged, so a raw
     * key passes through.
     */
    public String keyForChannelName(String title) {
        for(String channel: mChannelInfo.keySet()) {
            String name = mChannelInfo.get(channel).optString("name", channel);
            if(name.equals(title)) {
                return channel;
            }
        }
        return title;
    }


    /**
     * Fetches the school info object and, for each known field, updates the in-memory value and
     * saves it under a prefixed preference key. LoadFromDefaults reads those keys on the next
     * load.
     */
    class UpdateSchoolConfig extends AsyncTask<String, String, String> {
        Context context;
        JSONParser jParser = new JSONParser();
        String extension = "";

        public UpdateSchoolConfig(Context context) {
            this.context = context;
            this.extension = "";
        }

        public UpdateSchoolConfig(Context context, String extension) {
            this.context = context;
            this.extension = extension;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            HashMap<String, String> params = new HashMap<String, String>();
            // The extension is "" for the daily request and ".WEEKLY" from WeeklyUpdate.
            params.put("app", schoolKey + extension);
            Log.d("PCoreSchoolProfile","makign profile request...");
            JSONObject json = jParser.makeHttpRequest(
                    apiUrl + "/api/schoolinfo_v9/", "GET", params);
            if(json!=null) {
                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor shared_edit = sharedPref.edit();
                    // Field names are copied into a list first, then processed one by one. Each
                    // value is read with getString whatever its JSON type.
                    JSONArray jArray = json.names();
                    ArrayList<String> keysToParse = new ArrayList<>();
                    for (int k = 0; k < jArray.length(); k++) {
                        keysToParse.add(jArray.getString(k));
                    }
                    for (String name:keysToParse) {
                        String value = json.getString(name);
                        if(name.equals("twitter")) {
                            twitter = value;
                            shared_edit.putString(filePrefix() + "ProfileTwitter", value);
                            shared_edit.apply();
                        }  else if(name.equals("schoolname")) {
                            schoolname = value;
                            shared_edit.putString(filePrefix() + "ProfileSchoolname", value);
                            shared_edit.apply();
                        } else if(name.equals("app_color")) {
                            // Updates both the static colour used by the HTML builders and the
                            // instance colour. The string saved here is what LoadFromFile prefers
                            // over the asset value.
                            color = Color.parseColor(value);
                            appColor = Color.parseColor(value);
                            shared_edit.putString(filePrefix() + "school_app_color", value);
                            shared_edit.apply();
                        } else if(name.equals("website")) {
                            website = value;
                            shared_edit.putString(filePrefix() + "ProfileWebsite", value);
                            shared_edit.apply();
                        } else if(name.equals("about")) {
                            about = value;
                            shared_edit.putString(filePrefix() + "About", value);
                            shared_edit.apply();
                        } else if(name.equals("headerImage")) {
                            // Four header names switch to white header text and any other name
                            // resets it to false. Both the image and the flag are saved, so
                            // LoadFromDefaults restores them together.
                            headerImage = value;
                            shared_edit.putString(filePrefix() + "headerImage", value);
                            // Header Text Color
                            if(headerImage.equals("halloween")) { headerTextWhite = true;
                            } else if(headerImage.equals("shamrocks")) { headerTextWhite = true;
                            } else if(headerImage.equals("thanksgiving")) { headerTextWhite = true;
                            } else if(headerImage.equals("valentine")) { headerTextWhite = true;
                            } else {
                                headerTextWhite = false;
                            }
                            shared_edit.putBoolean(filePrefix() + "headerTextWhite", headerTextWhite);
                            shared_edit.apply();
                        } else if(name.equals("about_android")) {
                            about = value;
                            shared_edit.putString(filePrefix() + "About", value);
                            shared_edit.apply();
                        } else if(name.equals("reportabsences")) {
                            absencesEmail = value;
                            shared_edit.putString(filePrefix() + "ProfileAbsences", value);
                            shared_edit.apply();
                        } else if(name.equals("altschedule")) {
                            altScheduleName = value;
                            shared_edit.putString(filePrefix() + "altScheduleName", value);
                            hasAltSchedule = true;
                            shared_edit.putBoolean(filePrefix() + "hasAltSchedule", true);
                            shared_edit.apply();
                        } else if(name.equals("newslink")) {
                            newslink = value;
                            shared_edit.putString(filePrefix() + "ProfileNewslink", value);
                            shared_edit.apply();
                        } else if(name.equals("languageconfig")) {
                            languageconfigJSON = value;
                            shared_edit.putString(filePrefix() + "languageconfig_" + schoolKey, value);
                            shared_edit.apply();
                        } else if(name.equals("weather")) {
                            // Kept in memory only; no preference is written, so it lasts until the
                            // next fetch or a new profile.
                            weather = value;
                        } else if(name.equals("newslinktext")) {
                            newslinktext = value;
                            shared_edit.putString(filePrefix() + "ProfileNewslinktext", value);
                            shared_edit.apply();
                        } else if(name.equals("newslinktitle")) {
                            newslinktitle = value;
                            shared_edit.putString(filePrefix() + "newslinktitle", value);
                            shared_edit.apply();
                            Log.d("******cfg nlt:", newslinktitle);
                        } else if(name.equals("newslinkdirect")) {
                            // Only "yes" and "no" change the flag; any other value keeps the
                            // current setting, which is still saved.
                            if(value.equals("yes")) {
                                newslinkdirect = true;
                            }
                            if(value.equals("no")) {
                                newslinkdirect = false;
                            }
                            shared_edit.putBoolean(filePrefix() + "ProfileNewslinkdirect", newslinkdirect);
                            shared_edit.apply();
                        } else if(name.equals("quicklinks")) {
                            // Both lists are cleared before the check, so an odd or single-item
                            // value leaves them empty in memory. The earlier saved list stays in
                            // preferences and returns on the next LoadFromDefaults.
                            String[] objList = value.split(",");
                            quickLinksTitleList = new ArrayList<String>();
                            quickLinksUrlList = new ArrayList<String>();
                            // An even count of at least two keeps objList[i + 1] in range;
                            // "T1,U1,T2,U2" gives titles T1, T2 and URLs U1, U2.
                            if(objList.length>1&&objList.length%2==0) {

                                for (int i = 0; i < objList.length; i = i+2) {
                                    quickLinksTitleList.add(i / 2, objList[i]);
                                    quickLinksUrlList.add(i / 2, objList[i + 1]);
                                }
                                shared_edit.putBoolean(filePrefix() + "quicklinks",true);
                                shared_edit.putString(filePrefix() + "quicklinkslist",value);
                                shared_edit.apply();
                            }
                        } else if(name.equals("doclinks")) {
                            String[] objList = value.split(",");
                            docLinks = new ArrayList<String[]>();

                            // Each title reads its partner at i+1; an unpaired last element,
                            // or an empty value, gives no link.
                            for (int i = 0; i < objList.length - 1; i = i+2) {
                                String[] strings = {objList[i], objList[i+1]};
                                docLinks.add(strings);
                            }
                            shared_edit.putString(filePrefix() + "doclinks", value);
                            shared_edit.apply();
                        } else if(name.equals("morelinks")) {
                            String[] objList = value.split(",");
                            moreLinks = new ArrayList<String[]>();

                            for (int i = 0; i < objList.length - 1; i = i+2) {
                                String[] strings = {objList[i], objList[i+1]};
                                moreLinks.add(strings);
                            }
                            shared_edit.putString(filePrefix() + "morelinks", value);
                            shared_edit.apply();
                        }
                        else if(name.equals("sidebarmenu") && value.length() > 10) {
                            // Values of 10 characters or less skip this branch, and the later
                            // branches don't match them either, so a short sidebar value is
                            // ignored and the current menu stays.
                            sidebarFromJSON(value);
                            shared_edit.putString(filePrefix() + "sidebarmenu", value);
                            shared_edit.apply();
                        } else if(name.equals("timetable") && value.length() > 10) {
                            // Same 10-character floor as the sidebar. After saving, the shared
                            // calendar, if one exists, reloads its day types.
                            timetableJSON = value;
                            shared_edit.putString(filePrefix() + "timetableJSON", value);
                            shared_edit.apply();
                            try {
                                if(PCoreFlexCalendar.sharedCalendar() != null) {
                                    PCoreFlexCalendar.sharedCalendar().loadDayTypes();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if(name.equals("timetablexcdays")) {
                            // Any value, even "", sets the flag, and the split list replaces the
                            // current one; "" gives a single empty item.
                            String[] objList = value.split(",");
                            timetableXCDayList = new ArrayList<>();
                            for (String item:objList) {
                                timetableXCDayList.add(item);
                            }
                            shared_edit.putString(filePrefix() + "timetablexcdaylist", value);
                            shared_edit.putBoolean(filePrefix() + "timetablexcdays", true);
                            shared_edit.apply();
                        } else if(name.equals("semestername")) {
                            semesterName = value;
                            shared_edit.putString(filePrefix() + "semestername", value);
                            shared_edit.apply();
                        } else if(name.equals("contacts")) {
                            contactsHtml = value;
                            Log.d("SCHOOLPROFILE","Updated contacts");
                            shared_edit.putString(filePrefix() + "ProfileContacts", value);
                            shared_edit.apply();
                        } else if(name.equals("daytypes")) {
                            // Stored only; no field of this class holds the day types.
                            shared_edit.putString(filePrefix() + "DaytypesCSV", value);
                            shared_edit.apply();
                        } else if(name.contains("eventlist_")) {
                            // Saved under the prefix plus the raw field name, so the in-memory
                            // eventLists map changes only when LoadFromDefaults runs again.
                            shared_edit.putString(filePrefix() + name, value);
                            shared_edit.apply();
                        }
                    }
                } catch (JSONException ex) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread after the fetch, so the calendar view can be refreshed
            // safely here.
            if(MySchoolDay.calendarModule != null) {
                MySchoolDay.calendarModule.refresh();
            }
        }

    }

    /**
     * Reads a whole asset into one string. Lines are joined with no separator, so "a\nb" becomes
     * "ab". A missing file or any other exception returns "", which callers treat as "no file".
     */
    public String loadTextFile(String name) {
        BufferedReader reader = null;
        String tContents = "";
        try {
            InputStream is = MySchoolDay.app.getAssets().open(name);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                tContents += line;
            }
            reader.close();
            return tContents;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String htmlBody() {
        // Dark stylesheet for the feed classes used by htmlFeedBlock. Only the school border
        // colour goes through String.format; masking with 0xFFFFFF drops alpha, so 0xFF3366CC
        // gives "#3366CC", and a colour never set gives "#000000".
        return "<html><style>a { " +
                "text-decoration: none; " +
                "color: #ffcc44; " +
                "border-bottom: 1px dotted #eee;} " +
                "body {" +
                "font-family: \"Roboto\",\"Noto\",\"sans-serif\"; " +
                "font-size: 16px;  " +
                "line-height: 135%%;  " +
                "color: #bbb; " +
                "background-color:#080808; " +
                "background: #080808; " +
                " #bglayer { padding-top: 5px; }" +
                "}" +
                " b, strong { color: #eee; }" +
                ".highlight { color: #ffcc44; } " +
                ".feedheading {border-top: 1px solid #333330; padding: 0px; padding-top: 5px; padding-bottom: 5px; overflow-x: hidden; } " +
                ".feedblock,.feedblock_gray,.feedblock_school { background-color: transparent; padding-bottom: 15px; }" +
                ".feedcontent { padding: 8px; color: #e8e8e8; clear: left; overflow-x: hidden; line-height: 120%;  }" +
                ".feedfooter { color: #888; font-size: 12px; float: none; padding-left: 5px; }" +
                ".feedblock_gray { border-color: #555; }" +
                ".feedblock_school { border-color: "+String.format("#%06X", (0xFFFFFF & PCoreSchoolProfile.color))+"; }" +
                ".heading1 { color: #777777; font-size: 14px;  font-weight: bold; padding-left: 8px;}" +
                ".heading2 { color: #888888; font-size: 14px; line-height: 16px; padding-left: 8px; } " +
                ".profileimg { float: left; width: 30px; margin-right: 5px; display: inline-block;} " +
                "img { max-width: 100%; height: auto !important;}" +
                "</style><body>";
    }
    /**
     * Light version of htmlBody with the same feed classes and the same school border colour taken
     * from the static colour.
     */
    public static String htmlBodyLight() {
        return "<html><style>a { " +
                "text-decoration: none; " +
                "color: #0055ee; " +
                "border-bottom: 1px dotted #333;} " +
                "body {" +
                "font-family: \"Roboto\",\"Noto\",\"sans-serif\"; " +
                "font-size: 16px;  " +
                "line-height: 135%%;  " +
                "color: #444; " +
                "background-color:#fff; " +
                "background: #fff;" +
                "#bglayer { padding-top: 5px; }" +
                "} " +
                "b, strong { color: #000; }" +
                ".highlight { color: #0055ee; } " +
                ".feedheading {border-top: 1px solid #bbbbb0; padding: 0px; padding-top: 5px; padding-bottom: 5px; overflow-x: hidden; color: #ffffff;  } " +
                ".feedblock,.feedblock_gray,.feedblock_school { background-color: transparent;  margin-bottom: 15px; }" +
                ".feedcontent { padding: 8px; color: #111; clear: left; overflow-x: hidden; line-height: 120%;  }" +
                ".feedfooter { color: #888; font-size: 12px; float: none; padding-left: 5px; }" +
                ".feedblock_gray { border-color: #555; }" +
                ".feedblock_school { border-color: "+String.format("#%06X", (0xFFFFFF & PCoreSchoolProfile.color))+"; }" +
                ".heading1 { color: #989898; font-size: 14px;  font-weight: bold; padding-left: 8px;}" +
                ".heading2 { color: #888888; font-size: 14px; line-height: 16px; padding-left: 8px; } " +
                ".profileimg { float: left; width: 30px; margin-right: 5px; display: inline-block;} " +
                "img { max-width: 100%; height: auto !important;}" +
                "</style><body>";
    }
    /**
     * Light page head with only base text and link styles; it has no feed classes, so feed blocks
     * inside it get no feed styling.
     */
    public static String htmlBodyLightWithWatermark() {
        return "<html><style>a { " +
                "text-decoration: none; " +
                "color: #0055ee; " +
                "border-bottom: 1px dotted #333;} " +
                "body {" +
                "font-family: \"Roboto\",\"Noto\",\"sans-serif\"; " +
                "font-size: 16px;  " +
                "line-height: 135%%;  " +
                "color: #444; " +
                "background-color:#fff; " +
                "background: #fff;" +
                "#bglayer { padding-top: 5px; }" +
                "} " +
                "b, strong { color: #000; }" +
                "</style><body>";
    }
    /**
     * Concatenates its arguments straight into HTML with no escaping. The classes match those
     * defined in htmlBody and htmlBodyLight, and blockClass chooses among the feedblock styles.
     */
    public static String htmlFeedBlock(String blockClass, String imgPath, String heading1, String heading2, String content, String footer, String footerLeft, String footerRight) {
        return "<div class=\'" + blockClass + "\'><div class='feedheading'><img class='profileimg' src='" + imgPath + "' /><div class='heading1'>" + heading1 + "</div><div class='heading2'>" + heading2 + "</div></div><div class='feedcontent'>" + content + "</div>" + footer + "<div class='feedfooter'>" + footerLeft + "</div><div class='feedfooter'>" + footerRight + "</div></div>";
    }
    /**
     * Only a style fragment with no html or body tags. Placed after a full head, it overrides the
     * body font size.
     */
    public static String htmlBodySmaller() {
        return "<style>body {font-size: 13px;}</style>";
    }
    /**
     * Dark page head like htmlBody but with a pure black background and no feed classes.
     */
    public static String htmlBodyWithWatermark() {
        return "<html><style>a { " +
                "text-decoration: none; " +
                "color: #ffcc44; " +
                "border-bottom: 1px dotted #eee;} " +
                "body {" +
                "font-family: \"Roboto\",\"Noto\",\"sans-serif\"; " +
                "font-size: 16px; " +
                "line-height: 135%%; " +
                "color: #bbb; " +
                "background-color:#000; " +
                "background: #000;" +
                "#bglayer { padding-top: 5px; }" +
                "} " +
                "b, strong { color: #eee; }" +
                "</style><body>";
    }

}
