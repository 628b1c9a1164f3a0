/*
 * Builds the rows of the sidebar list, pairing each title in itemname with the icon at the same
 * position in imgid. Each call to getView inflates a new row and gives the title, icon and count
 * view the same fixed dark background, with light text and icon colour.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SidebarListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> itemname;
    /**
     * Indexed with the same position as itemname, so it must have at least as many entries as
     * there are titles.
     */
    private final HGSidebarIcon.IconImage[] imgid;

    public SidebarListAdapter(Activity context, ArrayList<String> itemname, HGSidebarIcon.IconImage[] imgid) {
        super(context, R.layout.sidebarlistitem, itemname);

        this.context = context;
        this.itemname = itemname;
        this.imgid = imgid;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        int txtColor = Color.parseColor("#e0e0e0");
        int bgColor = Color.parseColor("#0f0f0d");

        View rowView = inflater.inflate(R.layout.sidebarlistitem, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
        HGSidebarIcon imageView = (HGSidebarIcon) rowView.findViewById(R.id.lvicon);
        TextView countText = (TextView) rowView.findViewById(R.id.count);

        txtTitle.setText(itemname.get(position));
        imageView.image = imgid[position];

        // Fixes each title at 100 pixels tall, which sets the row height.
        txtTitle.setHeight(100);
        txtTitle.setMinHeight(100);

        Typeface tf = FontCache.getFont("nunito-medium");
        txtTitle.setTypeface(tf);
        imageView.iconColor = txtColor;

        imageView.setBackgroundColor(bgColor);
        rowView.setBackgroundColor(bgColor);
        countText.setBackgroundColor(bgColor);
        txtTitle.setBackgroundColor(bgColor);
        txtTitle.setTextColor(txtColor);

        return rowView;
    }
}
