/*
 * Runs as an AsyncTask. doInBackground requests up to 20 news items for the current school, skips
 * or relabels items that belong to a channel, and concatenates one HTML feed block per item into
 * newsContent, noting the greatest guid. onPostExecute then works on the UI thread: it caches that
 * HTML under NewsCache or falls back to AppSettings' news cache, moves LastReadNews forward and
 * loads the wrapped HTML into the WebView. The two phases share state only through the newsContent
 * and newestGuid fields, not through the task's result value.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the school's news feed off the UI thread, builds one HTML string of feed blocks and
 * shows it in the given WebView, caching it in preferences.
 */
class LoadNews extends AsyncTask<String, String, String> {

    JSONParser jParser = new JSONParser();

    Context context;
    boolean showSchool;
    boolean showDistrict;
    String channel;
    boolean includeChannelNews;
    WebView webView;
    Activity theActivity;
    /**
     * Set only when the feed parses; it stays null when the request fails or the JSON is
     * malformed, and onPostExecute treats null as a failed fetch.
     */
    String newsContent;
    /**
     * Greatest guid in string order among the fetched items; null when nothing was fetched or
     * parsing failed.
     */
    String newestGuid;

    public LoadNews(Context context, boolean showSchool, boolean showDistrict, String channel, boolean includeChannelNews, WebView webView, Activity theActivity) {
        this.context = context;
        this.showSchool = showSchool;
        this.showDistrict = showDistrict;
        this.channel = channel;
        this.includeChannelNews = includeChannelNews;
        this.webView = webView;
        this.theActivity = theActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... args) {
        // Same feed parameters as CheckNews, plus the channel whose news alone is wanted ("" = all).
        HashMap<String, String> params = new HashMap<>();
        params.put("app", MySchoolDay.app.currentSchoolProfile.schoolKey);
        params.put("include_district", showDistrict ? "1" : "0");
        // only_district is the inverse of showSchool, so hiding school news asks the server for
        // district news alone.
        params.put("only_district", showSchool ? "0" : "1");
        params.put("limit", "20");
        params.put("channel", channel);

        JSONObject newsJSON = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/newsfeed/", "GET", params);

        if (newsJSON != null) {
            try {
                // Guids sort as strings, newest last, so the list is reversed to show the newest first.
                ArrayList<String> newsIds = new ArrayList<>();
                Iterator<String> keys = newsJSON.keys();
                while (keys.hasNext()) {
                    newsIds.add(keys.next());
                }
                Collections.sort(newsIds);
                Collections.reverse(newsIds);

                newsContent = "";
                for (String guid : newsIds) {
                    // Each value is read as text and parsed again as an object. A missing title,
                    // source, content or date throws JSONException, which discards the whole feed,
                    // not just that item.
                    JSONObject newsItem = new JSONObject(newsJSON.getString(guid));
                    String newsChannel = newsItem.optString("channel", "");
                    String heading2 = newsItem.getString("source");
                    // Items with a channel are dropped unless includeChannelNews is set. When
                    // kept, their source line is replaced by the channel's display name in a
                    // highlight span.
                    if (!newsChannel.isEmpty()) {
                        if (!includeChannelNews) {
                            continue;
                        }
                        heading2 = "<span class='highlight'>" + MySchoolDay.app.currentSchoolProfile.nameOfChannel(newsChannel) + "</span>";
                    }
                    String link = newsItem.optString("link", "");
                    newsContent = newsContent + PCoreSchoolProfile.htmlFeedBlock("feedblock", "file:///android_asset/fanotifications.svg", newsItem.getString("title"), heading2, newsItem.getString("content"), "", newsItem.getString("date"), link.isEmpty() ? "" : "<a href='" + link + "'>" + link + "</a>");
                }
                // After sorting and reversing, index 0 holds the greatest guid. For example, keys
                // 0041, 0043, 0042 sort to 0041, 0042, 0043 and reverse to put 0043 first.
                if (newsIds.size() > 0) {
                    newestGuid = newsIds.get(0);
                }
            } catch (JSONException e) {
                newsContent = null;
            }
        }

        // The return value is unused; onPostExecute reads the fields set above instead.
        return null;
    }

    /**
     * A failed fetch shows the cached news instead and leaves the cache as it was.
     */
    protected void onPostExecute(String result) {

        // Without an activity, nothing is cached, marked read or shown.
        if (theActivity != null) {
            theActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                    if (newsContent != null) {
                        sharedPreferences.edit().putString("NewsCache", newsContent).apply();
                    } else {
                        newsContent = AppSettings.sharedSettings().newsCache();
                    }

                    // CheckNews counts the items newer than this guid as unread.
                    if (newestGuid != null && newestGuid.compareToIgnoreCase(sharedPreferences.getString("LastReadNews", "")) > 0) {
                        // The case-insensitive comparison only moves the marker forward, so a feed
                        // whose newest guid is older than the stored one leaves LastReadNews
                        // unchanged.
                        sharedPreferences.edit().putString("LastReadNews", newestGuid).apply();
                    }

                    if (webView != null) {
                        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
                        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(newsContent), "text/html", "utf-8", null);
                    }
                }
            });
        }
    }
}
