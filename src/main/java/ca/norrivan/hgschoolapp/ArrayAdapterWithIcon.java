/*
 * Same row styling as the Drawable-based adapter, but icons are given as drawable resource ids.
 * Each row shows white text with its icon on the left.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

	Context thisContext;
	private List<Integer> images;
 
	public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
		super(context, android.R.layout.select_dialog_item, items);

		this.images=images;
		thisContext = context;
	}

	public ArrayAdapterWithIcon(Context context, String[] items, Integer[] imgs) {
		// Arrays.asList gives a fixed-size list over imgs. A null element would fail when it is
		// unboxed in getView.
		super(context, android.R.layout.select_dialog_item, items);

		this.images=Arrays.asList(imgs);
		thisContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
 
		TextView textView = (TextView) view.findViewById(android.R.id.text1);

		textView.setTextColor(Color.WHITE);

		// A resource id of 0 means no drawable, so only the left slot is filled.
		textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
		
		return view;
	}
}
