/*
 * Lists the current school profile's extra links as a themed list, and a tap opens the row's URL
 * in another app through an ACTION_VIEW intent. rebuildLinks rebuilds titles, URLs and icons from
 * the profile when the view is created and again on every resume, and refresh recolours the list
 * for dark or light mode. showOverlay fills a popup WebView with wrapped HTML, and closeOverlay
 * hides the popup; the inner WebViewClient closes it for didtap links and sends other URLs out.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ModuleLinks extends FragmentModule  implements SharedPreferences.OnSharedPreferenceChangeListener {

    int currentStudent;
    private ListView linksList;
    private View view;
    static Context appContext;

    ThemedListAdapter adapter;

    public static boolean storagePermission = false;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
         view = inflater.inflate(R.layout.module_links, container, false);

        linksList = (ListView)view.findViewById(R.id.links_list);
        // Must run before refresh, which calls notifyDataSetChanged on the adapter created here.
        rebuildLinks();

        this.refresh();
        return view;
    }



    public void rebuildLinks() {

        // Titles and URLs are filled in step, entry 0 of each profile item as the title and entry
        // 1 as the URL, so a clicked row's position indexes its own URL; every row gets the Links
        // icon.
        final ArrayList <String> titleArray = new ArrayList<>();
        final ArrayList <String> urlList = new ArrayList<>();
        ArrayList<HGSidebarIcon.IconImage> iconList = new ArrayList<>();

        for (String[] item : MySchoolDay.app.currentSchoolProfile.moreLinks) {
            titleArray.add(item[0]);
            urlList.add(item[1]);
            iconList.add(HGSidebarIcon.IconImage.Links);
        }

        // Copies the icon list into the array form ThemedListAdapter takes.
        HGSidebarIcon.IconImage[] icons = new HGSidebarIcon.IconImage[iconList.size()];
        for (int i = 0; i < iconList.size(); i++) {
            icons[i] = iconList.get(i);
        }



        adapter = new ThemedListAdapter(getActivity(), titleArray, icons);

        linksList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The click uses the row position directly as an index into urlList, which the listener
        // captures from this build.
        linksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String url = urlList.get(position);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here picks up any change to the school profile's links made while the
        // fragment was away.
        rebuildLinks();
        this.refresh();

    }

    /**
     * Hit-tests screen coordinates with both edges included; a view at x 100 with width 50 accepts
     * rx from 100 to 150.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        if ( rx < x || rx > x + w || ry < y || ry > y + h )
            return false;
        return true;
    }


    /**
     * Pushes a page code onto the module stack, shows the WebView content panel and hides the
     * channel panel and spinner before loading the HTML.
     */
    public void showOverlay (String title, String html, Boolean isDarkMode) {
        Boolean titleHidden = false;
        MySchoolDay.app.moduleStack.push(89);

        View contentView = view.findViewById(R.id.popupContent);
        contentView.setVisibility(View.VISIBLE);

        View channelsView = view.findViewById(R.id.popupChannels);
        channelsView.setVisibility(View.GONE);

        LinearLayout container = (LinearLayout) view.findViewById(R.id.popupLayout);
        TextView titleText = (TextView) view.findViewById(R.id.popupTitle);
        WebView webview = (WebView) view.findViewById(R.id.popupContent);
        titleText.setVisibility(View.VISIBLE);

        Spinner spinner = (Spinner) getView().findViewById(R.id.popupSpinner);
        spinner.setVisibility(View.GONE);


        titleText.setText(title);

        if (titleHidden) {
            titleText.setVisibility(View.INVISIBLE);

        } else {
            titleText.setVisibility(View.VISIBLE);
        }


        // Fix Pixel density
        DisplayMetrics dm = MySchoolDay.appContext.getResources().getDisplayMetrics();

        // Only densities above 2 set an initial zoom; density 3.0 gives a scale of 300 percent.
        if (dm.density > 2.0) {
            webview.setInitialScale(Math.round(100 * dm.density));
        }

        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new HgaWebViewClient());


        // Dark background if either the app setting or the caller's flag asks for it.
        container.setBackgroundColor((AppSettings.sharedSettings().isDarkModeOn() || isDarkMode) ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
        webview.setBackgroundColor((AppSettings.sharedSettings().isDarkModeOn() || isDarkMode) ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
        // The android_asset base URL lets the wrapped HTML refer to files bundled with the app by
        // relative path.
        webview.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(html), "text/html", "utf-8", null);


        container.setVisibility(View.VISIBLE);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    }


    public void closeOverlay(View v) {
        // If this is being executed you want to close the popup regardless of what you clicked
        closeOverlay();
   }

    /**
     * Hides the popup and puts the content and channel panels back to the state showOverlay starts
     * from; each lookup is null-checked so calls before the view exists do nothing.
     */
    public void closeOverlay() {


        // If this is being executed you want to close the popup regardless of what you clicked

        if (view != null) {

            if (view.findViewById(R.id.popupLayout) != null)
                view.findViewById(R.id.popupLayout).setVisibility(View.INVISIBLE);
            if (view.findViewById(R.id.popupContent) != null)
                view.findViewById(R.id.popupContent).setVisibility(View.VISIBLE);
            if (view.findViewById(R.id.popupChannels) != null)
                view.findViewById(R.id.popupChannels).setVisibility(View.GONE);

        }
    }


    /**
     * Relies on onCreateView having set view and adapter.
     */
    @Override
    public void refresh() {
        // Recolor the list background to match the theme


        ListView lv = (ListView) view.findViewById(R.id.links_list);
        if (lv != null)
            lv.setBackgroundColor((AppSettings.sharedSettings().isDarkModeOn()) ? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);

        adapter.notifyDataSetChanged();
        this.updateHeader();
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }





    class HgaWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.indexOf("didtap://feedback") == 0) {
                closeOverlay();
                return true;
            }

            if (url.indexOf("didtap://absence") == 0) {
                closeOverlay();
                return true;
            }


            if (url.indexOf("didtap://upcoming") == 0) {
                closeOverlay();


                return true;
            }


            // Marker URLs stay in the popup WebView; all others open in another app, and true is
            // returned either way.
            if (url.contains("somePartOfYourUniqueUrl")) {
                view.loadUrl(url);
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }


}
