/*
 * Fetches the current school's notifications off the UI thread, turns them into feed-block HTML
 * and shows them in a WebView. doInBackground first puts a busy page in the WebView, then sends a
 * GET with the school key and an optional push id. If JSON came back, it runs
 * processNotificationJson with subscribed-only filtering. onPostExecute then caches the built HTML
 * in default shared preferences, renders it and clears OneSignal's posted notifications. The
 * fetched JSON and the built HTML stay in fields, so callers can later re-filter with
 * processNotificationJson and redraw with show, showing showWorking as a placeholder meanwhile.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadNotifications extends AsyncTask<String, String, String> {

    /**
     * Performs the HTTP request and parses the response into a JSONObject; a null result is
     * treated as a failed fetch throughout this class.
     */
    JSONParser jParser = new JSONParser();

    Context context;
    WebView webView;
    Activity theActivity;
    ProgressDialog progress;
    /**
     * HTML built by the last processNotificationJson run: empty when nothing passed the filter, or
     * the error string after a failed fetch or parse.
     */
    String notificationContent;
    ArrayList<HashMap<String, String>> notificationList;
    /**
     * Last fetched response, kept so the list can be re-filtered without fetching again; each
     * fetch overwrites it, so it is null after a failed one.
     */
    JSONObject notificationJSON;

    public LoadNotifications(Context context, WebView webView, Activity theActivity) {
        this.context = context;
        this.webView = webView;
        this.theActivity = theActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... args) {
        // doInBackground runs on a worker thread, and WebView calls are only allowed on the UI
        // thread, so the busy page is posted there.
        theActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    webView.loadData(HGACoreUtils.busyHTML(), "text/html; charset=UTF-8", null);
                }
            }
        });

        HashMap<String, String> params = new HashMap<>();
        // The school key is always sent; userid is added only when a non-empty push id exists, so
        // an empty id never goes out as a parameter.
        params.put("app", MySchoolDay.app.currentSchoolProfile.schoolKey);
        if (MySchoolDay.app.pushId != null && MySchoolDay.app.pushId.length() > 0) {
            params.put("userid", MySchoolDay.app.pushId);
        }

        notificationJSON = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/notifications_v9/", "GET", params);

        // A null response is left for onPostExecute, which replaces the content with the error
        // message.
        if (notificationJSON != null) {
            // Default view: subscribed channels only; with the empty filter, items with no channel
            // are kept too.
            processNotificationJson(false, true, "");
        }

        return null;
    }

    public void processNotificationJson(Boolean showAll) {
        // Keeps the subscribed-only default and an empty filter, so with showAll false only
        // subscribed channels and channel-less items show.
        processNotificationJson(showAll, true, "");
    }

    /**
     * Rebuilds notificationContent from the last fetched JSON. showAll takes every channel;
     * otherwise subscribedOnly picks subscribed channels, or else only channelFilter matches.
     * Items with no channel appear only when channelFilter is empty. After a fetch that got
     * nothing, the content is the error message.
     */
    public void processNotificationJson(Boolean showAll, Boolean subscribedOnly, String channelFilter) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(theActivity);

            // Reset first so each call rebuilds the feed from scratch instead of appending to an
            // earlier filter's result.
            notificationContent = "";

            String currentLangage = "";
            // API 24 and later expose a locale list, older versions only the single locale field;
            // both give a language code such as "fr", used as the translation key.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Locale currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                currentLangage = currentLocale.getLanguage();
            } else {
                Locale currentLocale = Resources.getSystem().getConfiguration().locale;
                currentLangage = currentLocale.getLanguage();
            }

            if (notificationJSON != null) {
                // A missing "notifications" array throws JSONException, which the outer catch
                // turns into the error message.
                JSONArray notifications = notificationJSON.getJSONArray("notifications");

                // looping through All Notifications
                for (int i = 0; i < notifications.length(); i++) {
                        JSONObject jNotify = notifications.getJSONObject(i);

                    // Storing each json item in variable
                    String notifyMessage = jNotify.getString("message");
                    if (!AppSettings.sharedSettings().dontUseTranslations) { //Check for Translations
                        // getString throws when the "translations" key is absent, which ends the
                        // whole loop in the outer catch.
                        if (jNotify.getString("translations") != null && jNotify.getString("translations").length() > 0) {
                            // Json Translations
                            try {
                                // The translations field holds a JSON object as a string, keyed by
                                // language code, e.g. {"fr":"..."}; if it is malformed or lacks
                                // the current language, the exception is swallowed and the
                                // untranslated message stays.
                                JSONObject jsonTranslation = new JSONObject(jNotify.getString("translations"));
                                notifyMessage = jsonTranslation.getString(currentLangage);
                            } catch (JSONException je) {

                            }
                        }
                    }


                    // Round trip through a Spanned so Linkify can turn bare URLs, emails and phone
                    // numbers into links; toHtml wraps the text in a paragraph, and the first
                    // opening paragraph tag is stripped so the message sits inline in the feed
                    // block.
                    SpannableString s = new SpannableString(Html.fromHtml(notifyMessage));
                    Linkify.addLinks(s, Linkify.ALL);
                    notifyMessage = Html.toHtml(s).replaceFirst("<p dir=\"ltr\">", "");
                    Boolean foundChannel = false;

                    String channel = jNotify.getString("channel");
                    if (!channel.isEmpty()) {
                        // The display name comes from the school profile, wrapped in a highlight
                        // span for the feed block's channel slot.
                        String channelName = "<span class='highlight'>" + MySchoolDay.app.currentSchoolProfile.nameOfChannel(channel) + "</span>";

                        if (showAll) {
                            foundChannel = true;
                        } else {
                            if (subscribedOnly) {
                                // Linear scan: an item counts when its channel equals any
                                // subscribed channel id.
                                for (String subscribedChannel: MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
                                    if (channel.equals(subscribedChannel)) {
                                        foundChannel = true;
                                    }
                                }
                            } else {
                                // An empty filter matches no channelled item, so with
                                // subscribedOnly false and no filter only channel-less items
                                // remain.
                                if (!channelFilter.isEmpty() && channel.equals(channelFilter)) {
                                    foundChannel = true;
                                }
                            }
                        }

                        if (foundChannel) {
                            // Each matching item becomes one feed block with the notification icon
                            // from the app assets, its sent value and the channel label; blocks
                            // are concatenated in server order.
                            notificationContent = notificationContent + PCoreSchoolProfile.htmlFeedBlock("feedblock", "file:///android_asset/fanotifications.svg", jNotify.getString("sent"), channelName, notifyMessage, "", "", "");
                        }
                    } else if (channelFilter.isEmpty()) { //No notificationChannel
                        // Channel-less items get a non-breaking space in place of a channel label,
                        // which keeps the block layout; they are dropped whenever a channel filter
                        // is set.
                        notificationContent = notificationContent + PCoreSchoolProfile.htmlFeedBlock("feedblock", "file:///android_asset/fanotifications.svg", jNotify.getString("sent"), "&nbsp;", notifyMessage, "", "", "");
                    }
                }
            } else if (getStatus() == Status.FINISHED) {
                // Only reached when notificationJSON is null; once the task has finished that
                // means the fetch failed, while a call before then leaves the content empty.
                notificationContent = theActivity.getResources().getString(R.string.str_ErrorRetrievingNotifications);
            }
        } catch (JSONException e) {
            notificationContent = theActivity.getResources().getString(R.string.str_ErrorRetrievingNotifications);
        }
    }

    public void show() {
        // The background follows dark or light mode so the WebView does not show a different
        // colour behind the wrapped HTML.
        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
        // The base URL points at the app assets so relative references in the wrapped HTML, such
        // as the notification icon, resolve.
        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(notificationContent), "text/html", "utf-8", null);
        webView.scrollTo(0, 0);
    }

    public void showWorking() {
        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
        // Placeholder shown while a re-filter runs; a later call to show replaces it.
        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML("Filtering..."), "text/html", "utf-8", null);
        webView.scrollTo(0, 0);
    }

    /**
     * Runs after every fetch. After a failed one, which got no JSON, the error message is shown
     * and the cache is left as it was.
     */
    protected void onPostExecute(String result) {

        // AsyncTask already calls onPostExecute on the UI thread, so the Runnable runs at once;
        // the null check covers a task built without an activity.
        if (theActivity != null) {
            theActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    //Dismiss the progress dialog
                    if (progress != null) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext);

                    if (notificationJSON == null) {
                        notificationContent = theActivity.getResources().getString(R.string.str_ErrorRetrievingNotifications);
                    } else {
                        // The cached value is the built HTML, already filtered, not the raw JSON.
                        sharedPreferences.edit().putString("NotificationsCache", notificationContent).apply();
                    }

                    if (webView != null) {
                        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
                        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(notificationContent), "text/html", "utf-8", null);
                    }

                    // After the feed is rendered, notifications OneSignal posted to the system
                    // tray are cleared.
                    OneSignal.clearOneSignalNotifications();
                }
            });
        }
    }
}
