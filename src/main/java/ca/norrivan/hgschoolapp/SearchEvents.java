package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SearchEvents extends FragmentModule {

    String className;

	SharedPreferences defaults;
    String key;
    String key2;

	ShareActionProvider mShareActionProvider;
	ArrayList<String> myStringArray1;
	int index = 0;
    LinearLayout container;
    EditText input;
	WebView resultsView;
    EditText searchText;

	private SwipeDetector swipeDetector;

    int appColor;
    int titleColor;

    public SearchEvents() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_events, container, false);

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.setHint(MySchoolDay.app.getResources().getString(R.string.str_searchhint));
        searchText.setOnEditorActionListener(new DoneOnEditorActionListener());

        ImageView searchButton = (ImageView) rootView.findViewById(R.id.searchButton);
        // The density is rounded, so the icon bitmap is 40 times a whole number of pixels. For
        // example, a density of 2.625 rounds to 3, giving a 120 by 120 bitmap.
        int density = Math.round(getResources().getDisplayMetrics().density);
        int sizeIn = 40 * density;
        Bitmap resultBmp = Bitmap.createBitmap(sizeIn, sizeIn, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);

        HGSchoolStyleKit.drawButtonQuickSearch(
                canvas,
                new RectF(0, 0, sizeIn, sizeIn),
                HGSchoolStyleKit.ResizingBehavior.AspectFit,
                Color.BLACK);
        searchButton.setImageBitmap(resultBmp);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(searchText.getText().toString());
            }
        });

        // Set up the webView for the search results
        final WebView webView = (WebView) rootView.findViewById(R.id.searchResults);
        // Kept in a field so that UpdateSearchResults can load results into this same view after
        // the task finishes.
        resultsView = webView;
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HgaWebViewClient());
        DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
        // Only dense screens get an explicit scale. A density of 3 sets the initial scale to 300
        // percent, while a density of 2 or less leaves the WebView default.
        if (metrics.density > 2) {
            webView.setInitialScale(Math.round(metrics.density * 100));
        }
        if (AppSettings.sharedSettings().isDarkModeOn()) {
            webView.setBackgroundColor(MySchoolDay.DARKMODE_BACKGROUND);
        }
        else {
            webView.setBackgroundColor(MySchoolDay.LIGHTMODE_BACKGROUND);
        }
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        return rootView;
    }

    /**
     * Needs the fragment's view to exist, since it looks up the results view through getView().
     * The busy page loads at once and is replaced when the task's onPostExecute loads the results.
     */
    public void search(final String searchFor) {
        // Load a "wait" page
        WebView webView = (WebView) getView().findViewById(R.id.searchResults);
        webView.loadDataWithBaseURL(null, HGACoreUtils.busyHTML(), "text/html", "utf-8", null);

        MySchoolDay.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new UpdateSearchResults(MySchoolDay.app, searchFor).execute();
            }
        });
    }

    @Override
    public void refresh() {
    }

    /**
     * Keeps the result HTML in the searchResults field rather than in the task's return value.
     * doInBackground fills the field and onPostExecute reads it.
     */
    class UpdateSearchResults extends AsyncTask<String, String, String> {
        Context context;
        String filter = "";
        String searchResults;

        public UpdateSearchResults(Context context) {
            this.context = context;
            this.filter = "";
        }

        /**
         * The filter is the raw search text passed on to the calendar's search; the one-argument
         * constructor searches with an empty filter.
         */
        public UpdateSearchResults(Context context, String filter) {
            this.context = context;
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            searchResults = PCoreFlexCalendar.sharedCalendar().getSearchResults(filter);
            // The return value is unused because onPostExecute reads searchResults instead.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            MySchoolDay.app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultsView.loadDataWithBaseURL(null, searchResults, "text/html", "utf-8", null);
                }
            });
        }
    }

    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is handled here: it hides the keyboard, runs the search and
            // returns true to mark the event as consumed. Any other action returns false so the
            // default handling still happens.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                search(searchText.getText().toString());
                return true;
            }
            return false;
        }

    }

    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("didtap://upcoming") == 0) {
                MySchoolDay.calendarModule.closeFragmentOverlay();
                String[] vals = url.split("/");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    format.parse(vals[3]);
                    // After parse, the format's own calendar holds the parsed day. That calendar
                    // is passed to the shared calendar, the header and the selected page so all
                    // three show the same date.
                    Calendar cal = format.getCalendar();
                    PCoreFlexCalendar.sharedCalendar().date(cal);
                    MySchoolDay.calendarModule.updateHeader(cal);
                    MySchoolDay.calendarModule.selectedPageFragment.refresh();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Returning true stops the WebView from trying to load the didtap URL itself.
                return true;
            }
            else if (url.contains("somePartOfYourUniqueUrl")) {
                // Load matching pages in this WebView
                view.loadUrl(url);
                return true;
            }
            // Otherwise launch another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any URL not matched above is handed to whichever activity handles ACTION_VIEW for
            // it, and the WebView does not load it.
            startActivity(intent);
            return true;
        }
    }
}
