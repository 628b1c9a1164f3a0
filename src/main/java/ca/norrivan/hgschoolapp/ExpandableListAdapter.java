/*
 * Serves a two-level list to an ExpandableListView. groupHeaders gives the order of the
 * categories, and collection maps each header to its channel keys. mapping turns a key into the
 * title shown, and selectedChannels decides each row's check mark. Rows come from the platform's
 * stock layouts, or are reused from convertView, and are set to white on every bind.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Channel picker: categories as groups, channel titles as children, checked when subscribed.
 * A child is its channel key, which ends in " (private)" for private channels.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used only for its layout inflater.
     */
    private Activity context;
    private List<String> groupHeaders;
    private Map<String, String> mapping;
    /**
     * Every entry of groupHeaders needs a list here; a header with no list makes getChildrenCount
     * and getChild fail on null.
     */
    private Map<String, List<String>> collection;
    /**
     * Holds channel keys without the " (private)" suffix. It is read on each bind, so a change to
     * it shows the next time a row is drawn; like the other collections it is kept as given, not
     * copied.
     */
    ArrayList<String> selectedChannels;

    public ExpandableListAdapter(Activity context, List<String> groupHeaders, Map<String, String> mapping,
                                 Map<String, List<String>> collection, ArrayList<String> selectedChannels) {
        this.context = context;
        this.groupHeaders = groupHeaders;
        this.mapping = mapping;
        this.collection = collection;
        this.selectedChannels = selectedChannels;
    }

    public int getGroupCount() {
        return groupHeaders.size();
    }

    public int getChildrenCount(int groupPosition) {
        return collection.get(groupHeaders.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return groupHeaders.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return collection.get(groupHeaders.get(groupPosition)).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, so a child id repeats across groups; hasStableIds returns false, so
     * the list does not treat ids as stable.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // The channel popup is always dark, so text and marks are white.
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView tv = (TextView) (convertView != null ? convertView
                : context.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        tv.setText((String) getGroup(groupPosition));
        tv.setTextColor(Color.WHITE);
        return tv;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String key = (String) getChild(groupPosition, childPosition);
        CheckedTextView tv = (CheckedTextView) (convertView != null ? convertView
                : context.getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, parent, false));
        // The title comes from mapping, so a key with no mapping entry gets null text.
        tv.setText(mapping.get(key));
        tv.setTextColor(Color.WHITE);
        tv.setCheckMarkTintList(ColorStateList.valueOf(Color.WHITE));
        // The suffix is stripped before the lookup: key "Band (private)" is checked when
        // selectedChannels holds "Band".
        tv.setChecked(selectedChannels.contains(key.replace(" (private)", "")));
        return tv;
    }
}
