/*
 * Hosts five configuration pages (classes, mornings, lunches, afternoons, settings) inside one
 * fragment, switched either by tapping one of five icon views or by picking a row in the header
 * spinner. Both routes end in a config method, which pushes a page code onto the app-wide module
 * stack, highlights the tapped icon, sets the title and calls changeFragment. changeFragment saves
 * the outgoing page, adds or shows the incoming child fragment by tag, hides the rest, then
 * refreshes it, and updateHeader brings the spinner and title into line. selectedPageIcon is the
 * shared state behind every choice, always compared by reference against the five icon fields.
 */
package ca.norrivan.hgschoolapp;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class ModuleConfig extends FragmentModule implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Currently highlighted icon; its reference decides which glyph is drawn, which page index and
     * tag changeFragment uses, and which spinner position updateHeader selects.
     */
    ImageView selectedPageIcon;
    ImageView pageIconClass;
    ImageView pageIconAM;
    ImageView pageIconLunch;
    ImageView pageIconPM;
    ImageView pageIconSettings;
    /**
     * Page shown now; changeFragment calls save on it before replacing it, so it must be non-null
     * before the first switch.
     */
    FragmentModule selectedPageFragment;
    /**
     * Index order 0 to 4 must match the spinner titles and the indices hard-coded in
     * changeFragment.
     */
    ArrayList <FragmentModule> configPageFragments;

    ChannelEvents channelEventsMgr;
    CourseInfo courseInfoMgr;

    /**
     * Set by each config method before changeFragment, because changeFragment ends in
     * updateHeader, which writes this text into the title view.
     */
    String title;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View myView = inflater.inflate(R.layout.module_config, container, false);


        // Classes Selector
        ImageView imgClasses = (ImageView)myView.findViewById(R.id.configSelectorClass);
        imgClasses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { configClasses(v); }
        });
        pageIconClass = imgClasses;
        // Each icon is made the selected one for a moment only so clearSelectedIcon draws its
        // plain white glyph; if the fragment is not yet added, clearSelectedIcon returns and the
        // icon keeps its layout image.
        selectedPageIcon = pageIconClass;
        clearSelectedIcon();

        // AM Selector
        ImageView imgAM = (ImageView)myView.findViewById(R.id.configSelectorAM);
        imgAM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { configMornings(v); }
        });
        pageIconAM = imgAM;
        selectedPageIcon = pageIconAM;
        clearSelectedIcon();


        // Lunch Selector
        ImageView imgLunch = (ImageView)myView.findViewById(R.id.configSelectorLunch);
        imgLunch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { configLunches(v); }
        });
        pageIconLunch = imgLunch;
        selectedPageIcon = pageIconLunch;
        clearSelectedIcon();

        // PM Selector
        ImageView imgPM = (ImageView)myView.findViewById(R.id.configSelectorPM);
        imgPM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { configAfternoons(v); }
        });
        pageIconPM = imgPM;
        selectedPageIcon = pageIconPM;
        clearSelectedIcon();

        // Settings Selector
        ImageView imgSettings = (ImageView)myView.findViewById(R.id.configSelectorSettings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { configSettings(v); }
        });
        pageIconSettings = imgSettings;
        selectedPageIcon = pageIconSettings;
        clearSelectedIcon();

        configPageFragments = new ArrayList<>(5);
        configPageFragments.add(new FragmentConfigClasses());
        configPageFragments.add(new FragmentConfigAm());
        configPageFragments.add(new FragmentConfigLunch());
        configPageFragments.add(new FragmentConfigPm());
        configPageFragments.add(new FragmentConfigSettings());

        // Seeded here because changeFragment, reached through configClasses, saves the current
        // page before looking up the new one.
        selectedPageFragment = configPageFragments.get(0);
        configClasses(myView.findViewById(R.id.configSelectorClass));
        selectedPageFragment.refresh();

        Spinner spinner = (Spinner) myView.findViewById(R.id.moduleSpinner);
        String header_classes = getResources().getString(R.string.prefs_classes);
        String header_am = getResources().getString(R.string.prefs_mornings);
        String header_lunch = getResources().getString(R.string.prefs_lunches);
        String header_pm = getResources().getString(R.string.prefs_afternoons);
        String header_settings = getResources().getString(R.string.str_AppSettings);
        // Same order as configPageFragments, so spinner position n opens page n.
        String[] header_titles = { header_classes, header_am, header_lunch, header_pm, header_settings };
        HeaderSpinnerAdapter spinnerAdapter = new HeaderSpinnerAdapter(new ArrayList<String>(Arrays.asList(header_titles)));
        spinner.setAdapter(spinnerAdapter);
        // Attaching the adapter can report position 0, which ConfigDropdown ignores because the
        // classes icon is already selected.
        spinner.setOnItemSelectedListener(new ModuleConfig.ConfigDropdown());

        return myView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restores the spinner position and title after the fragment comes back to the foreground.
        this.updateHeader();
    }


    /**
     * Keeps the spinner in step with the highlighted icon. Icons are compared by reference, so
     * only the five stored icon views match. setSelection may call ConfigDropdown back, which
     * leaves the page as it is.
     */
    public void updateHeader() {
        super.updateHeader();

        if (this.getView() != null) {
            Spinner spinner = (Spinner) this.getView().findViewById(R.id.moduleSpinner);
            if (spinner != null) {
                if (selectedPageIcon == pageIconClass)
                    spinner.setSelection(0);
                if (selectedPageIcon == pageIconAM)
                    spinner.setSelection(1);
                if (selectedPageIcon == pageIconLunch)
                    spinner.setSelection(2);
                if (selectedPageIcon == pageIconPM)
                    spinner.setSelection(3);
                if (selectedPageIcon == pageIconSettings)
                    spinner.setSelection(4);
            }
        }

        if (this.getView() != null) {
            TextView textviewTitle = (TextView) this.getView().findViewById(R.id.module_title);
            textviewTitle.setText(this.title);
        }


    }

    /**
     * Redraws whatever selectedPageIcon points at in white on the no-notch background, undoing
     * highlightSelectedIcon; backgrounds are only changed on Jelly Bean and later.
     */
    public void clearSelectedIcon() {


        if (this.isAdded() == false) {
            return;
        }

        int scale = Math.round(getResources().getDisplayMetrics().density);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchnone));

        // Square bitmap of 40 times the rounded density, for example density 2.625 rounds to 3 and
        // gives 120 by 120 pixels.
        Bitmap bitmapOrig = Bitmap.createBitmap(40 * scale, 40 * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapOrig);

        if (selectedPageIcon == pageIconClass)
            HGSchoolStyleKit.drawFAClasses(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        else if (selectedPageIcon == pageIconAM)
            HGSchoolStyleKit.drawFAMorning(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        else if (selectedPageIcon == pageIconLunch)
            HGSchoolStyleKit.drawFALunch(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        else if (selectedPageIcon == pageIconPM)
            HGSchoolStyleKit.drawFAAfternoon(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        else if (selectedPageIcon == pageIconSettings)
            HGSchoolStyleKit.drawFAGears(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);

        selectedPageIcon.setImageBitmap(bitmapOrig);

    }

    /**
     * Order matters: the old icon is cleared while selectedPageIcon still points at it, then the
     * field moves to the new icon, which is drawn in the app colour on the dark notch.
     */
    public void highlightSelectedIcon(View icon) {
        this.clearSelectedIcon();

        selectedPageIcon = (ImageView)icon;

        int scale = Math.round(getResources().getDisplayMetrics().density);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchdark));

        Bitmap bitmapOrig = Bitmap.createBitmap(40 * scale, 40 * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapOrig);

        if (selectedPageIcon == pageIconClass)
            HGSchoolStyleKit.drawFAClasses(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        else if (selectedPageIcon == pageIconAM)
            HGSchoolStyleKit.drawFAMorning(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        else if (selectedPageIcon == pageIconLunch)
            HGSchoolStyleKit.drawFALunch(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        else if (selectedPageIcon == pageIconPM)
            HGSchoolStyleKit.drawFAAfternoon(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        else if (selectedPageIcon == pageIconSettings)
            HGSchoolStyleKit.drawFAGears(canvas, new RectF(0, 0, (40 * scale), (40 * scale)), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));

        selectedPageIcon.setImageBitmap(bitmapOrig);

    }

    /**
     * Title is set before changeFragment so the header shows the new page's name as soon as the
     * switch finishes.
     */
    public void configClasses(View icon) {

        // Each page pushes its own code onto the app-wide module stack every time it is chosen.
        MySchoolDay.app.moduleStack.push(70);
        this.highlightSelectedIcon(icon);
        this.title = getResources().getString(R.string.prefs_classes);


        changeFragment();
    }

    public void configMornings(View icon) {

        MySchoolDay.app.moduleStack.push(71);

        this.highlightSelectedIcon(icon);
        this.title = getResources().getString(R.string.prefs_mornings);
        changeFragment();
    }

    public void configLunches(View icon) {

        MySchoolDay.app.moduleStack.push(72);

        this.highlightSelectedIcon(icon);
        this.title = getResources().getString(R.string.prefs_lunches);
        changeFragment();
    }

    public void configAfternoons(View icon) {

        MySchoolDay.app.moduleStack.push(73);

        this.highlightSelectedIcon(icon);
        this.title = getResources().getString(R.string.prefs_afternoons);
        changeFragment();
    }

    public void configSettings(View icon) {

        MySchoolDay.app.moduleStack.push(74);

        this.highlightSelectedIcon(icon);
        this.title = getResources().getString(R.string.str_AppSettings);
        changeFragment();
    }

    /**
     * Saves the outgoing page first, then picks the new page and tag from selectedPageIcon; if the
     * icon matches none of the five, the tag stays empty and the page field is unchanged.
     */
    private void changeFragment() {

        selectedPageFragment.save();

        final FragmentManager fm = getFragmentManager();
        String fragTag = "";

        try {
            if (selectedPageIcon == pageIconClass) {
                selectedPageFragment = configPageFragments.get(0);
                fragTag = "configClasses";
            } else if (selectedPageIcon == pageIconAM) {
                selectedPageFragment = configPageFragments.get(1);
                fragTag = "configAM";
            } else if (selectedPageIcon == pageIconLunch) {
                selectedPageFragment = configPageFragments.get(2);
                fragTag = "configLunch";
            } else if (selectedPageIcon == pageIconPM) {
                selectedPageFragment = configPageFragments.get(3);
                fragTag = "configPM";
            } else if (selectedPageIcon == pageIconSettings) {
                selectedPageFragment = configPageFragments.get(4);
                fragTag = "configSettings";
            }


            // A page already registered under its tag is only shown again; otherwise it is added
            // into config_page_container under that tag, and the isAdded check keeps the same
            // instance from being added twice.
            if (fm.findFragmentByTag(fragTag) != null) {
                if (!selectedPageFragment.isVisible()) {
                    fm.beginTransaction().show(selectedPageFragment).commit();
                }
            } else {
                if (!selectedPageFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.config_page_container, selectedPageFragment, fragTag).commit();
                    fm.beginTransaction().show(selectedPageFragment).commit();
                }
            }

            // Tags are compared rather than instances, so every visible page whose tag differs
            // from the new one is hidden.
            for (FragmentModule f : configPageFragments) {
                if (!fragTag.equals(f.getTag()) && f.isVisible()) {
                    fm.beginTransaction().hide(f).commit();
                }
            }


            selectedPageFragment.refresh();
            this.updateHeader();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until a page exists and is visible, so hidden pages are not refreshed.
     */
    @Override
    public void refresh() {
        if (selectedPageFragment == null || !selectedPageFragment.isVisible())
            return;

        selectedPageFragment.refresh();
        this.updateHeader();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }





    /**
     * URLs containing the marker text are loaded in this WebView; every other URL is handed to
     * another app through an ACTION_VIEW intent. Returning true means the WebView never loads
     * those itself.
     */
    class HgaWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            if (url.contains("somePartOfYourUniqueUrl")) {
                view.loadUrl(url);
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }


    /**
     * Maps spinner positions to pages in the same 0 to 4 order used when the spinner was built.
     * The page already shown and any other position do nothing.
     */
    class ConfigDropdown implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Attaching the adapter and updateHeader's setSelection call back with the page that is
            // already shown.
            ImageView[] pageIcons = { pageIconClass, pageIconAM, pageIconLunch, pageIconPM, pageIconSettings };
            // The length check guards the array index; for example, position 2 while the lunch
            // icon is highlighted returns here without pushing another stack code.
            if (position < pageIcons.length && pageIcons[position] == selectedPageIcon) {
                return;
            }
            switch (position) {
                case 0:
                    configClasses(pageIconClass);
                    break;
                case 1:
                    configMornings(pageIconAM);
                    break;
                case 2:
                    configLunches(pageIconLunch);
                    break;
                case 3:
                    configAfternoons(pageIconPM);
                    break;
                case 4:
                    configSettings(pageIconSettings);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }


    /**
     * Preference changes are received but trigger nothing here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


    }

}
