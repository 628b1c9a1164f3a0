/*
 * Builds the quick action chooser screen, a list of action labels each paired with an icon drawn
 * at runtime. onCreateView collects ten label strings and, in the same order, ten bitmaps that
 * HGSchoolStyleKit draws in the dark or light foreground colour. It then hands both lists to a
 * QuickActionAdapter on the actionList view. The screen background follows the same dark mode
 * setting as the icons.
 */
package ca.norrivan.hgschoolapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class ChooseQuickAction extends FragmentModule {
	
	ArrayList<StudentProfile> students;
	
	int appColor;
	int titleColor;
	
	int index;
	
	private StudentSelectorListAdapter adapter;

	private ListView listView;

	LinearLayout container;

	ArrayList<ListView> taskViews;

	String className;
	
	SharedPreferences defaults;
	
	String key;
	String key2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup _container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.choose_quickaction, _container, false);

		defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

    	listView = (ListView) view.findViewById(R.id.actionList);
    	    	
    	// Pixel scale is the display density rounded to a whole number: density 1.5 rounds to 2,
    	// giving 80 px square bitmaps and a 90 px tall drawing rect, while density 0.75 rounds to
    	// 1.
    	int scale = Math.round(getResources().getDisplayMetrics().density);
    	int size = 40 * scale;
    	int rectHeight = 45 * scale;

    	Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
        
        int buttonIndex = -1;
        
        // Reads the calendar module's current quick button only when both are present; the
        // button's tag must be an Integer or the cast throws.
        if (MySchoolDay.calendarModule != null)
        {
        	if (MySchoolDay.calendarModule.currentQuickButton != null)
        	{
        		buttonIndex = (Integer) MySchoolDay.calendarModule.currentQuickButton.getTag();
        	}
        }
        
        // The first seven labels come from this fixed array and three more are appended below,
        // each added next to its icon so that index i of valuesList matches index i of drawables.
        ArrayList<String> valuesList = new ArrayList<String>(Arrays.asList(new String[] { 
        		getString(R.string.str_qb_news), 
        		getString(R.string.str_qb_upcoming),
        		getString(R.string.str_qb_todos),
        		getString(R.string.str_qb_notifications),
        		getString(R.string.str_qb_website),
        		getString(R.string.str_qb_photo),
        		getString(R.string.str_qb_student)
        		}));
        
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        
        int iconColor;
        
        // Icons use the dark or light foreground constant according to the shared dark mode
        // setting, which is read again for the background below.
        if (AppSettings.sharedSettings().isDarkModeOn())
        	iconColor = MySchoolDay.DARKMODE_FOREGROUND;
        else
        	iconColor = MySchoolDay.LIGHTMODE_FOREGROUND;
        
        
        // Each icon gets its own bitmap and canvas, because every BitmapDrawable keeps the bitmap
        // it is given.
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFANewsButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFACalendarButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));


        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFATodoButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));


        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFANotificationsButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));


        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFAWebsiteButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));
        
        
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFAPhotoButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));


        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFAStudentsButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));
        
        // Weather, search and help come after the seven fixed actions, in this order.
        valuesList.add(getString(R.string.str_school_weather));
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFAWeatherButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));
        
        valuesList.add(getString(R.string.str_search));
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFASearchButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));
                
        valuesList.add(getString(R.string.str_help));
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawFAHelpButton(canvas, new RectF(0,0,size,rectHeight), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
        drawables.add(new BitmapDrawable(getResources(), bitmap));
     
        
        
        // Both lists go to the adapter in matching order, so labels and icons have to be added or
        // removed together.
        QuickActionAdapter adapter = new QuickActionAdapter(getActivity(), valuesList, drawables);
        listView.setAdapter(adapter);
		
    	// The background uses the same dark mode check as the icon colour, so the icons keep
    	// contrast with it.
    	view.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ?
    			MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
		
		return view;
	}	


	
	 /**
	  * Calls getView and ignores the returned view, so the list built in onCreateView stays as it
	  * is.
	  */
	 public void refresh()
	{
		getView();
	}

	/**
	 * Passes activity results to the base class without handling any of them here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
}
