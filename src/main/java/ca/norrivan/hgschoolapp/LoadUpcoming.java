/*
 * Builds the calendar's upcoming-events HTML on a worker thread and renders it in the given
 * WebView once done.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

class LoadUpcoming extends AsyncTask<String, String, String> {

    Context context;
    WebView webView;
    Activity theActivity;
    String upcomingContent;

    public LoadUpcoming(Context context, String channel, WebView webView, Activity theActivity) {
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

        // The HTML is built off the UI thread, and the WebView is only touched in onPostExecute.
        upcomingContent = PCoreFlexCalendar.sharedCalendar().getUpcomingHtml(true, "");

        return null;
    }

    protected void onPostExecute(String result) {

        // onPostExecute already runs on the UI thread, so this Runnable runs at once; the
        // background follows dark mode before the wrapped HTML loads against the asset base URL.
        theActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
                webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(upcomingContent), "text/html", "utf-8", null);
            }
        });
    }
}
