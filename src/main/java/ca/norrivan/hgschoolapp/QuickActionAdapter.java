/*
 * Fills a list of quick-action choices, where each row pairs an icon and a label taken from two
 * parallel lists at the same position. Tapping a row writes a tag onto
 * MySchoolDay.calendarModule.currentQuickButton and refreshes the quick-action icons. It then
 * saves the tags of the first four quickButtons to the default shared preferences under
 * QuickButton1 to QuickButton4 and closes the overlay. calendarModule, its currentQuickButton and
 * at least four quickButtons must therefore exist when a row is tapped.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

class QuickActionAdapter extends ArrayAdapter<String> {

    Context thisContext;
    /**
     * Must hold at least as many entries as names, because getView reads both at the same
     * position.
     */
    private List<Drawable> images;
    private List<String> names;

    public QuickActionAdapter(Context context, List<String> labels, List<Drawable> icons) {
        // The select_dialog_item layout is only handed to ArrayAdapter; getView below inflates its
        // own row layout instead.
        super(context, android.R.layout.select_dialog_item, labels);
        images = icons;
        names = labels;
        thisContext = context;
    }

    public QuickActionAdapter(Context context, String[] labels, Drawable[] icons) {
        super(context, android.R.layout.select_dialog_item, labels);
        // Arrays.asList gives fixed-size lists backed by the arrays, so later writes to the arrays
        // show through.
        images = Arrays.asList(icons);
        names = Arrays.asList(labels);
        thisContext = context;
    }

    /**
     * Reuses convertView when one is given and inflates a fresh row only when it is null. The
     * click listener is set again on every call, so a recycled row reacts to its new position.
     */
    public View getView(final int choice, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters on the XML root are not applied.
            v = vi.inflate(R.layout.quickactionselector_entry, null);
        }

        ImageView iv = (ImageView) v.findViewById(R.id.list_quick_icon);
        TextView tv = (TextView) v.findViewById(R.id.list_quick_name);

        // The text colour follows the dark-mode setting at bind time, so rows already shown keep
        // their colour until they are bound again.
        int textColor;
        if(AppSettings.sharedSettings().isDarkModeOn()) {
            textColor = MySchoolDay.DARKMODE_FOREGROUND;
        } else {
            textColor = MySchoolDay.LIGHTMODE_FOREGROUND;
        }

        //Change the info inside the slot
        iv.setImageDrawable(images.get(choice));
        tv.setTextColor(textColor);
        tv.setText(names.get(choice));
        tv.setTypeface(FontCache.getFont("nunito-medium"));

        //Handle option selection
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list position is not the stored tag: positions 4 to 7 map to tags 5 to 8,
                // position 8 to 88, and any later position to 99. Tag 4 is never set from here.
                switch (choice) {

                    case 0:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(0);
                        break;


                    case 1:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(1);
                        break;
                    case 2:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(2);
                        break;
                    case 3:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(3);
                        break;
                    case 4:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(5);
                        break;
                    case 5:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(6);
                        break;
                    case 6:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(7);
                        break;
                    case 7:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(8);
                        break;
                    case 8:
                        MySchoolDay.calendarModule.currentQuickButton.setTag(88);
                        break;
                    default:

                        MySchoolDay.calendarModule.currentQuickButton.setTag(99);
                        break;
                }
                MySchoolDay.calendarModule.setQuickActionIcons();
                SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(MySchoolDay.app);
                // Each cast unboxes a tag, so all four buttons must already hold an Integer tag or
                // this throws. Each key is written in its own edit and applied without waiting for
                // the disk write.
                defaultprefs.edit().putInt("QuickButton1", (int) MySchoolDay.calendarModule.quickButtons.get(0).getTag()).apply();
                defaultprefs.edit().putInt("QuickButton2", (int) MySchoolDay.calendarModule.quickButtons.get(1).getTag()).apply();
                defaultprefs.edit().putInt("QuickButton3", (int) MySchoolDay.calendarModule.quickButtons.get(2).getTag()).apply();
                defaultprefs.edit().putInt("QuickButton4", (int) MySchoolDay.calendarModule.quickButtons.get(3).getTag()).apply();

                MySchoolDay.calendarModule.closeOverlay();
                MySchoolDay.calendarModule.setQuickActionIcons();
            }

        });
        return v;

    }
}
