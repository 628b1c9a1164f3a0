/*
 * Builds sidebar list rows, each with a title from itemname and an HGSidebarIcon whose image comes
 * from imgid at the same position, coloured for dark or light mode.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ThemedListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> itemname;
    /**
     * Indexed in step with itemname, so it needs at least as many entries as itemname.
     */
    private final HGSidebarIcon.IconImage[] imgid;

    public ThemedListAdapter(Activity context, ArrayList<String> itemname, HGSidebarIcon.IconImage[] imgid) {
        super(context, R.layout.sidebarlistitem, itemname);

        this.context = context;
        this.itemname = itemname;
        this.imgid = imgid;
    }

    /**
     * Inflates a new sidebarlistitem row on each call and reads the dark-mode setting every time,
     * so a mode change shows on the next redraw. The count text gets only the background colour.
     */
    public View getView(int position, View view, ViewGroup parent) {

        int foregroundColor;
        if (AppSettings.sharedSettings().isDarkModeOn()) foregroundColor = MySchoolDay.DARKMODE_FOREGROUND; else foregroundColor = MySchoolDay.LIGHTMODE_FOREGROUND;
        int backgroundColor;
        if (AppSettings.sharedSettings().isDarkModeOn()) backgroundColor = MySchoolDay.DARKMODE_BACKGROUND; else backgroundColor = MySchoolDay.LIGHTMODE_BACKGROUND;

        LayoutInflater layoutInflater = context.getLayoutInflater();
        View rowView = layoutInflater.inflate(R.layout.sidebarlistitem, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
        HGSidebarIcon imageView = (HGSidebarIcon) rowView.findViewById(R.id.lvicon);
        TextView countTxt = (TextView) rowView.findViewById(R.id.count);

        txtTitle.setText(itemname.get(position));
        imageView.image = imgid[position];
        // Both calls fix the title height at 100 pixels.
        txtTitle.setHeight(100);
        txtTitle.setMinHeight(100);

        imageView.iconColor = foregroundColor;

        imageView.setBackgroundColor(backgroundColor);
        rowView.setBackgroundColor(backgroundColor);
        countTxt.setBackgroundColor(backgroundColor);
        txtTitle.setBackgroundColor(backgroundColor);

        txtTitle.setTextColor(foregroundColor);

        return rowView;

    }
}
