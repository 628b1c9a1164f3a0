/*
 * Array adapter for filter spinners on the popup bar. It inflates header_spinner_item with the
 * application as context and sets bundled Nunito fonts from FontCache: semibold for the closed
 * spinner and medium for the dropdown rows.
 */
package ca.norrivan.hgschoolapp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Filter spinner in place of a popup title: white title-styled text on the dark popup bar, like
 * FragmentModule.HeaderSpinnerAdapter.
 */
public class HGSchoolSpinnerAdapter extends ArrayAdapter<String> {

    public HGSchoolSpinnerAdapter(ArrayList<String> items) {
        // ArrayAdapter keeps the given list, so items added to it later show after
        // notifyDataSetChanged.
        super(MySchoolDay.app, R.layout.header_spinner_item, items);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView myTextView = (TextView) super.getView(position, convertView, parent);
        myTextView.setTypeface(FontCache.getFont("nunito-semibold"));
        return myTextView;
    }

    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView myTextView = (TextView) super.getDropDownView(position, convertView, parent);
        myTextView.setTypeface(FontCache.getFont("nunito-medium"));
        return myTextView;
    }
}
