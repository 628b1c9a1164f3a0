/*
 * Spinner adapter whose rows are colour swatches. The closed spinner and its drop-down rows both
 * come from getCustomView, which inflates a color_spinner_rows layout and fills its text view with
 * a glyph over a colour from HGACoreUtils.colorArray at 60 percent of its alpha. Row 0 shows a
 * down arrow glyph and every other row a diamond.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorSpinnerAdapter extends ArrayAdapter<String>{
	 
	private Activity activity;
    private ArrayList data;
    public Resources res;
    String[] colornames;
    LayoutInflater inflater;

    /*************  ColorSpinnerAdapter Constructor *****************/
    public ColorSpinnerAdapter(Activity a, int textViewResourceId,   
    		                ArrayList d, Resources resLocal) {

        /********** Take passed values **********/
    	super(a, textViewResourceId,   d);
        activity = a;
        data     = d;
        res      = resLocal;
        
        colornames = res.getStringArray(R.array.colorNames);
       
        /***********  Layout inflator to call external xml layout () **********************/
        inflater = ( LayoutInflater )activity.
                                     getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }
    
	/**
	 * Keeps red, green and blue and scales the alpha with rounding: with factor .6, an opaque 255
	 * becomes 153.
	 */
	public int adjustAlpha(int color, float factor) {
	    int alpha = Math.round(Color.alpha(color) * factor);
	    int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    return Color.argb(alpha, red, green, blue);
	}
    
    
    
    /**
     * A new row is inflated on each call, and position indexes HGACoreUtils.colorArray directly,
     * so the adapter's data must not have more entries than that array.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.color_spinner_rows, parent, false);
        
        
        TextView classColor  = (TextView)row.findViewById(R.id.colorname);

    	
        if (position == 0)
        	classColor.setText("▼");
        else
        	classColor.setText("❖");
        	
        classColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        classColor.setBackgroundColor(adjustAlpha(HGACoreUtils.colorArray[position], .6f));

        return row;
    }   
}
