/*
 * Shows the school profile's absence page in an in-app WebView with JavaScript on. onCreateView
 * wires a WebViewClient that keeps every link inside the WebView, plus back and reload buttons.
 * onResume calls refresh, which loads the page again each time the fragment comes back into view.
 * checkAgreement and agreed form an opt-in step: checkAgreement shows a notice until a preference
 * keyed by urlTitle is true, and agreed loads the page.
 */
package ca.norrivan.hgschoolapp;

import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

public class ModuleAbsence extends FragmentModule {

    private View view;
    private WebView webView;

    String url;
    /**
     * Names the page in the notice and forms part of the agreement preference key.
     */
    String urlTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.module_website, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        // The back button is handed to the client so it can update the button's drawable after
        // each page load.
        ModuleWebViewClient moduleWebViewClient = new ModuleWebViewClient();
        ImageView buttonBack = (ImageView) view.findViewById(R.id.button_back);
        if (buttonBack != null) {
            moduleWebViewClient.backButton = buttonBack;
        }

        //Manual WebLink
        webView.setWebViewClient(moduleWebViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //Scaling
        DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
        float density = metrics.density;
        // On screens denser than 2.0 the initial scale is the density as a percentage, e.g.
        // density 3.0 gives 300; at 2.0 or below WebView's default scaling applies.
        if (density > 2.0) {
            webView.setInitialScale(Math.round(density * 100));
        }

        //Init Agree Button
        Button agreeButton = (Button) view.findViewById(R.id.agreebuttonweb);
        // Starts hidden; checkAgreement keeps it hidden once the user has agreed.
        agreeButton.setVisibility(View.INVISIBLE);

        //Back Button
        view.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no history the tap does nothing.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

        //Reload Button
        view.findViewById(R.id.button_reload).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reload loads the profile's absencesEmail address again rather than the
                        // current page, so navigation inside the WebView is left behind.
                        webView.loadUrl(MySchoolDay.app.currentSchoolProfile.absencesEmail);
                    }
                });

        return view;
    }

    public void agreed() {
        ImageView buttonBack = (ImageView) view.findViewById(R.id.button_back);
        if (buttonBack != null) {
            if (webView.canGoBack()) {
                // Either branch sets the same back drawable before the absence page loads.
                Drawable myIcon = getResources().getDrawable(R.drawable.buttonwebbackhg);
                buttonBack.setBackground(myIcon);
            } else {
                Drawable myIcon = getResources().getDrawable(R.drawable.buttonwebbackhg);
                buttonBack.setBackground(myIcon);
            }
        }

        webView.loadUrl(MySchoolDay.app.currentSchoolProfile.absencesEmail);
    }

    public boolean checkAgreement() {
        //Check Agreement
        Boolean agreed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TAB_AGREED__" + urlTitle, false);

        if (agreed) {
            Button agreeButton = (Button) view.findViewById(R.id.agreebuttonweb);
            agreeButton.setVisibility(View.INVISIBLE);
            return true;
        }

        //not agreed yet
        //show notice
        String noticeText = "<h2>" + this.getString(R.string.str_notice) + "</h2>";
        noticeText = noticeText + "<p>" + getString(R.string.str_externaltabnotice1) + "</p> <p><span style='color: #2255cc;text-align:center;'><strong>";
        noticeText = noticeText + urlTitle + "</strong></span></p>";
        noticeText = noticeText + "<p>" + getString(R.string.str_externaltabnotice2) + "</p>";

        // A null base URL loads the notice as plain data; returning false tells the caller the
        // page itself was not loaded.
        webView.loadDataWithBaseURL(null, noticeText, "text/html", "utf-8", null);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because refresh runs on every resume, returning to the fragment reloads the page from
        // the start.
        refresh();
    }

    @Override
    public void refresh() {
        webView.loadUrl(MySchoolDay.app.currentSchoolProfile.absencesEmail);
    }

    private class ModuleWebViewClient extends WebViewClient {

        ImageView backButton;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // WebViewClient's default handling cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (backButton != null) {
                // Runs after each finished page and sets the same drawable either way.
                if (webView.canGoBack()) {
                    Drawable myIcon = getResources().getDrawable(R.drawable.buttonwebbackhg);
                    backButton.setBackground(myIcon);
                } else {
                    Drawable myIcon = getResources().getDrawable(R.drawable.buttonwebbackhg);
                    backButton.setBackground(myIcon);
                }
            }

            super.onPageFinished(view, url);
        }
    }
}
