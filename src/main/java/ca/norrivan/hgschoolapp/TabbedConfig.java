/*
 * Runs the configuration screen. It is an activity whose action bar takes its colour from the
 * launching intent and holds four tabs, each tied to one configuration fragment through its own
 * MyTabListener. onCreate styles the bar and its title first, then builds the tabs. Selecting a
 * tab swaps its fragment into fragment_container, and deselecting the tab removes it again. The
 * home button closes the activity.
 */
package ca.norrivan.hgschoolapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabbedConfig extends Activity {
    /**
     * Action bar colour from the APPCOLOR extra, or black when the intent carries no such extra.
     */
    int appColor;
    /**
     * Black or white, whichever contrasts with appColor according to
     * PCoreFlexCalendar.isLightColor.
     */
    int titleColor;
    ActionBar actionBar;
    ActionBar.Tab tabClass;
    ActionBar.Tab tabAm;
    ActionBar.Tab tabLunch;
    ActionBar.Tab tabPm;
    /**
     * One fragment instance per tab, created with the activity and reused each time its tab is
     * selected.
     */
    FragmentConfigClasses fragmentClassTab = new FragmentConfigClasses();
    FragmentConfigAm fragmentAmTab = new FragmentConfigAm();
    FragmentConfigLunch fragmentLunchTab = new FragmentConfigLunch();
    FragmentConfigPm fragmentPmTab = new FragmentConfigPm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed_config);

        this.appColor = getIntent().getIntExtra("APPCOLOR", Color.BLACK);
        actionBar = this.getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(appColor));

        // The APPNAME extra becomes the title, and both spans below cover the whole string; the
        // AbsoluteSizeSpan sizes it at 30 dp because its second argument true means dip units.
        SpannableString s = new SpannableString(getIntent().getStringExtra("APPNAME"));
        if (PCoreFlexCalendar.isLightColor(appColor)) titleColor = Color.BLACK; else titleColor = Color.WHITE;
        // Applies the light sans-serif family and uses titleColor for both the text colour and the
        // link colour.
        TextAppearanceSpan textSpan1 = new TextAppearanceSpan("sans-serif-light", Typeface.NORMAL, - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics()), ColorStateList.valueOf(titleColor), ColorStateList.valueOf(titleColor));
        s.setSpan(textSpan1, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan ts = new AbsoluteSizeSpan(30, true);
        s.setSpan(ts, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(s);
        centerActionBarTitle();
        // The white close glyph is set first and replaced just below by the dark glyph when
        // appColor is light, so the icon contrasts with the bar; the icon calls are limited to
        // ICE_CREAM_SANDWICH and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBar.setIcon(R.drawable.buttonclose_white);
        }
        // Makes the icon act as the home button, which onOptionsItemSelected turns into closing
        // the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (PCoreFlexCalendar.isLightColor(appColor)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setIcon(R.drawable.buttonclose);
            }
        }

        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the tabs and attach a listener to each.
        tabClass = actionBar.newTab().setText(R.string.str_Classes);
        tabAm = actionBar.newTab().setText(R.string.str_Mornings);
        tabLunch = actionBar.newTab().setText(R.string.str_Lunch);
        tabPm = actionBar.newTab().setText(R.string.str_Afternoons);

        // Each listener holds exactly one fragment, which keeps every tab paired with its own
        // page.
        tabClass.setTabListener(new MyTabListener(fragmentClassTab));
        tabAm.setTabListener(new MyTabListener(fragmentAmTab));
        tabLunch.setTabListener(new MyTabListener(fragmentLunchTab));
        tabPm.setTabListener(new MyTabListener(fragmentPmTab));

        actionBar.addTab(tabClass);
        actionBar.addTab(tabAm);
        actionBar.addTab(tabLunch);
        actionBar.addTab(tabPm);

        // Opens on the first tab added, Classes.
        actionBar.setSelectedNavigationItem(0);
    }

    /**
     * Finds the platform's action bar title view by resource name and stretches it to the full
     * screen width with left gravity and zero margins. It does nothing when either the id or the
     * view is missing; when the view is found, its layout params must be LinearLayout.LayoutParams
     * or the cast throws.
     */
    private void centerActionBarTitle() {
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        getResources().getIdentifier("action_bar_icon", "id", "android");
        TextView title = (TextView) findViewById(titleId);
        if (titleId > 0 && title != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
            params.gravity = Gravity.LEFT;
            params.width = metrics.widthPixels;
            params.setMargins(0, 0, 0, 0);
            title.setLayoutParams(params);
            title.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Tab listener bound to one fragment; it only queues work on the transaction the platform
     * hands in, and the platform commits that transaction during the tab switch.
     */
    public class MyTabListener implements ActionBar.TabListener {
        Fragment fragment;

        public MyTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Called when a tab enters the selected state.
            ft.replace(R.id.fragment_container, fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Called when a tab exits the selected state.
            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Called when a tab that is already selected is chosen again by the user.
            // Do nothing.
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home, shown as the close icon, ends the activity; every path returns the superclass
        // result.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
