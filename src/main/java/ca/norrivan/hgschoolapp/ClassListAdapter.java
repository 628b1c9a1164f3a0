/*
 * Adapter for a list of class names, each row tinted with the colour at the same position in a
 * parallel colour list. getView inflates a fresh classlistitem row on every call. Three exact
 * colour values switch a row to white text on black, either with the icon hidden or with a chooser
 * image. Any other colour gets a half-transparent tint and the quick info icon.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ClassListAdapter extends ArrayAdapter<String>{
	 
	private final Activity context;
	private final ArrayList<String> itemname;
	private final ArrayList<Integer> classcolor;
	
	/**
	 * Scales only the alpha channel, with rounding: an opaque alpha of 255 times 0.5 gives 128,
	 * while red, green and blue stay unchanged.
	 */
	public int adjustAlpha(int color, float factor) {
		 int alpha = Math.round(Color.alpha(color) * factor);
		 int red = Color.red(color);
		 int green = Color.green(color);
		 int blue = Color.blue(color);
		 return Color.argb(alpha, red, green, blue);
	}
	
	
	/**
	 * classColor must have at least as many entries as classNames, because getView reads it at
	 * each row's position.
	 */
	public ClassListAdapter(Activity context, ArrayList<String> classNames, ArrayList<Integer> classColor) {
		super(context, R.layout.sidebarlistitem, classNames);
		this.context=context;
		this.itemname=classNames;
		this.classcolor=classColor;
	}
	
	public View getView(int position,View view,ViewGroup parent) {
		LayoutInflater inflater=context.getLayoutInflater();
		View rowView=inflater.inflate(R.layout.classlistitem, null,true);
		
		TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);

		txtTitle.setText(itemname.get(position));
		txtTitle.setBackgroundColor(adjustAlpha(classcolor.get(position), 0.5f));
		// The position is stored as a tag so the row index can be read back from the view.
		txtTitle.setTag(Integer.valueOf(position));
		
		// These are exact colour matches: black hides the icon, and each of the two argb values
		// below shows the chooserempty or the chooserselected image.
		if (classcolor.get(position) == Color.BLACK)
		{
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.lvicon);
		    txtTitle.setBackgroundColor(Color.BLACK);
		    txtTitle.setTextColor(Color.WHITE);
		    imageView.setVisibility(View.GONE);
		}
		else if (classcolor.get(position) == Color.argb(99,99,99,99))
		{
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.lvicon);
		    txtTitle.setBackgroundColor(Color.BLACK);
		    txtTitle.setTextColor(Color.WHITE);
		    imageView.setBackgroundColor(Color.BLACK);	
		    imageView.setImageResource(R.drawable.chooserempty);
		}
		else if (classcolor.get(position) == Color.argb(88,88,88,88))
		{
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.lvicon);
		    txtTitle.setBackgroundColor(Color.BLACK);
		    txtTitle.setTextColor(Color.WHITE);
		    imageView.setBackgroundColor(Color.BLACK);			   
		    imageView.setImageResource(R.drawable.chooserselected);

		}
		else
		{
			ImageView imageView = (ImageView) rowView.findViewById(R.id.lvicon);		
			imageView.setImageResource(R.drawable.buttonquickinfo);
			imageView.setBackgroundColor(adjustAlpha(classcolor.get(position), 0.5f));
		    imageView.setTag(Integer.valueOf(position));

		}		
		return rowView;
		
	};
}
