package ca.norrivan.hgschoolapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Info page of the class popup: the course picked for the class on the classes page (pref
 * "<className>-COURSE"), or else the channel of the same name.
 */
public class FragmentClassInfo extends FragmentModule {

    String className;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_class_info, container, false);
        webView = (WebView) rootView.findViewById(R.id.classInfoWeb);
        // Mail, phone and web links in the course entry open in other apps.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens through ACTION_VIEW, whatever its scheme. Returning true keeps
                // the WebView on the course page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        refresh();
        return rootView;
    }

    @Override
    public void refresh() {
        // refresh() can run before onCreateView, while webView is still null; onCreateView then
        // calls it again.
        if (webView != null) {
            // With no course picked, courseId is "" and htmlForCourse gets className as well.
            String courseId = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.appContext).getString(className + "-COURSE", "");
            // The asset base URL lets the HTML refer to bundled files by relative path.
            webView.loadDataWithBaseURL("file:///android_asset", CourseInfo.sharedCourseInfo().htmlForCourse(courseId, className), "text/html", "utf-8", null);
        }
    }
}
