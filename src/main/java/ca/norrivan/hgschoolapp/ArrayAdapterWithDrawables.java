/*
 * String list adapter for dialog-style rows. Each row shows its title in white, with the Drawable
 * at the same index drawn to the left of the text.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithDrawables extends ArrayAdapter<String> {

    Context thisContext;
    private List<Drawable> images;

    /**
     * The images list must have at least as many entries as titles, or getView fails at the higher
     * positions.
     */
    public ArrayAdapterWithDrawables(Context context, List<String> titles, List<Drawable> images) {
        super(context, android.R.layout.select_dialog_item, titles);
        this.images=images;
        thisContext = context;
    }

    public ArrayAdapterWithDrawables(Context context, String[] titles, Drawable[] imgs) {
        super(context, android.R.layout.select_dialog_item, titles);
        this.images=Arrays.asList(imgs);
        thisContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter fills android.R.id.text1 in select_dialog_item with the title, and this
        // code only restyles it.
        View view = super.getView(position, convertView, parent);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTextColor(Color.WHITE);

        // Only the left slot gets a drawable, at the drawable's own intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), null, null, null);

        return view;
    }

}
