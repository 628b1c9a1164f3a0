/*
 * Shows an external web page in a WebView behind a one-time consent step stored per page title. On
 * resume or refresh, checkAgreement reads a saved flag keyed by urlTitle. Without the flag, the
 * WebView shows a notice and the agree button stays visible. Pressing the button saves the flag
 * and calls agreed, which loads url. The url and urlTitle fields are read for both the preference
 * key and the page to load, so they need values before the fragment is shown. The nested client
 * keeps link navigation inside the WebView and redraws the header after each page finishes, so the
 * back icon follows the history.
 */
package ca.norrivan.hgschoolapp;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ModuleWebsite extends FragmentModule {
    private View view;
    String url;
    String urlTitle;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.module_website,container,false);

        webView = (WebView) view.findViewById(R.id.webView);
        ModuleWebViewClient moduleWebViewClient = new ModuleWebViewClient();
        ImageView backButton = (ImageView) view.findViewById(R.id.button_back);
        if (backButton != null) {
            moduleWebViewClient.backButton = backButton;
        }

        webView.setWebViewClient(new ModuleWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        final DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
        // On screens denser than 2.0 the initial zoom is the density as a percentage; for example,
        // a density of 3.0 gives a scale of 300.
        if(metrics.density > 2.0f)
            webView.setInitialScale(Math.round(metrics.density * 100));

        final Button button = (Button) view.findViewById(R.id.agreebuttonweb);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                button.setVisibility(View.INVISIBLE);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The key joins a fixed prefix with the page title, so each title keeps its own
                // consent. commit writes the value before agreed runs.
                sharedPreferences.edit().putBoolean("TAB_AGREED__" + urlTitle, true).commit();

                agreed();
            }
        });


        View buttonBack = view.findViewById(R.id.button_back);
        // Going back is only attempted when the WebView has history; otherwise the tap does
        // nothing.
        buttonBack.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (webView.canGoBack()) { webView.goBack(); } }});
        View buttonReload = view.findViewById(R.id.button_reload);
        // Reload repeats the consent check and reloads url only when consent is already stored;
        // otherwise the notice is shown again.
        buttonReload.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (checkAgreement()) { agreed(); } }});


        TextView title = (TextView) view.findViewById(R.id.module_title);
        if (title != null) {
            title.setText(urlTitle);
        }

        return view;
    }

    /**
     * Sets the title and redraws the header, but only when the layout has a back button, and then
     * loads url.
     */
    public void agreed() {
        TextView title = (TextView) view.findViewById(R.id.module_title);
        if (title != null) {
            title.setText(urlTitle);
        }
        ImageView backButton = (ImageView) view.findViewById(R.id.button_back);
        if (backButton != null) {
            updateHeader();
        }
        webView.loadUrl(url);
    }

    /**
     * With consent stored, this hides the agree button and returns true. Otherwise it renders the
     * notice into the WebView and returns false, leaving url unloaded for the caller to skip.
     */
    public boolean checkAgreement() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean agreed = sharedPreferences.getBoolean("TAB_AGREED__" + urlTitle, false);
        if (agreed) {
            Button button = (Button) view.findViewById(R.id.agreebuttonweb);
            button.setVisibility(View.INVISIBLE);
            return true;
        } else {
            String summary = "<h2>"+getString(R.string.str_notice)+"</h2><p>" +
                getString(R.string.str_externaltabnotice1) +
                "</p> <p><span style='color: #2255cc;text-align:center;'><strong>"+ urlTitle + "</strong></span></p><p>" +
                getString(R.string.str_externaltabnotice2) +
                "</p>";

            // Given with a base URL, the markup is taken as is, so the '#' of the colour does not
            // end it as a URL fragment would.
            webView.loadDataWithBaseURL(null, summary,"text/html", "utf-8",null);
            return false;
        }
    }
    @Override
    public void onResume() {
    	super.onResume();
        refresh();
    }
    
    @Override
    public void refresh() {
        // view is null until onCreateView has run, so a refresh before the layout exists does
        // nothing.
        if (view != null) {
            if (checkAgreement()) {
                agreed();
            }
        }
    }

    @Override
    public void updateHeader() {
        super.updateHeader();

        int textColor = Color.BLACK;
        // Text is black on a light app colour and white on a dark one. When the header image name
        // is longer than one character, headerTextWhite decides instead.
        if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {
            if (MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                textColor = Color.WHITE;
            } else {
                textColor = Color.BLACK;
            }
        }


        final float scale = getResources().getDisplayMetrics().density;
        // The pixel sizes below use the density rounded to a whole number; for example, 2.75
        // becomes 3, which makes the back icon 120 px square.
        int density = Math.round(scale);

        // Tab Back Button
        ImageView backButton = (ImageView) view.findViewById(R.id.button_back);
        Bitmap bitmap = Bitmap.createBitmap(40 * density, 40 * density, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The icon is drawn in the header text colour when there is history to go back to, and in
        // grey when there is not.
        if (webView.canGoBack()) {
            HGSchoolStyleKit.drawButtonWebBack(canvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, textColor);
        } else {
            HGSchoolStyleKit.drawButtonWebBack(canvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.GRAY);
        }
        backButton.setImageBitmap(bitmap);

        // The top margin leaves room for the header: 50 times the density in landscape and 70
        // times in portrait, for example 150 px or 210 px at density 3.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // adjust margins
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) this.getView().findViewById(R.id.webView).getLayoutParams();
            mlp.setMargins(0, (50) * density, 0, 0);
            this.getView().findViewById(R.id.webView).setLayoutParams(mlp);
        } else {
            // adjust margins
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) this.getView().findViewById(R.id.webView).getLayoutParams();
            mlp.setMargins(0, (70) * density, 0, 0);
            this.getView().findViewById(R.id.webView).setLayoutParams(mlp);
        }
    }

    private class ModuleWebViewClient extends WebViewClient {

        public ImageView backButton;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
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
            // Runs after every finished load, so the back icon's enabled look tracks the new
            // history state; a load that ends after the fragment has left has no header to update.
            if (isAdded()) {
                ModuleWebsite.this.updateHeader();
            }
            super.onPageFinished(view, url);
        }
    }
}
