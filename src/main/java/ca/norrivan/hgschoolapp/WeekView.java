package ca.norrivan.hgschoolapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Week screen fragment: one column per weekday, each holding zonesMax period labels, plus a header
 * and an events line per day. It reads and moves the shared PCoreFlexCalendar, so every
 * theCalendar.date(...) call changes what that object reports afterwards.
 */
public class WeekView extends FragmentModule implements AdapterView.OnItemSelectedListener {

    //the shared calendar
    PCoreFlexCalendar theCalendar;

    // viewing date
    Calendar	currentDate, displayStartDate;
    
    // keep a copy of the date in use for actions
    Calendar	actionDate;
    
	TextView	currentDay, currentZ1, currentZ2,currentZ3,currentZ4,currentZ5,currentZ6,currentZ7,currentZ8,currentZ9;
	
	/**
	 * Indexed by day (0 = Sunday ... 6 = Saturday). Each inner list holds that day's period labels
	 * in zone order, so index k shows zone "Z"+(k+1).
	 */
	ArrayList<ArrayList<TextView>>	zoneDays;
	/**
	 * Only refers to the list being filled for the current day while the columns are built; after
	 * onCreateView it holds Saturday's labels.
	 */
	ArrayList<TextView>				zoneLabels;
	
	//store button IDs in an array so we can iterate easily and get the LLs we create for the zones
	int	dayLayoutIds[] = new int[8];
	
	//the main backing view
	View mView;
	
	// store colors here
    int			titleColor, appColor;
    
    // how many days to show
    int daysToShow = 5;

    // event color
    String localEventColor = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v;

        // daysToShow is fixed at 5 before this runs, so the five-day layout is the one inflated
        // unless the field is changed first.
        if (daysToShow == 5) {
            v = inflater.inflate(R.layout.week_view_5, container, false);
        } else {
            v = inflater.inflate(R.layout.week_view_7, container, false);
        }

        // store
        mView = v;
    	
        //put-in today's date
        currentDate = Calendar.getInstance();
		// Formatting to yyyy-MM-dd and parsing back gives midnight of today, e.g. 14:37 becomes
		// 00:00, so whole-day comparisons and day arithmetic line up.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		String text = dayFormat.format(currentDate.getTime());
		
    	try {// strip the time of day from the current date
    		currentDate.setTime(dayFormat.parse(text));
    	} catch (ParseException e) {
    		// On a parse failure this falls back to the current time, time of day included.
    		currentDate = Calendar.getInstance();
    	}  

		//instantiate a calendar (note this is static, so we can always have one!)
		theCalendar = PCoreFlexCalendar.sharedCalendar();
		
		//setup the calendar
		currentDate = theCalendar.currentDate;
		
		//create array to hold zone labels
		zoneDays = new ArrayList<ArrayList<TextView>>(7);

        // setup the IDs for days
        dayLayoutIds[0] = R.id.weekSunday;
        // Index order must match zoneDays and the dayNum switch in showInfoForDate: 0 is Sunday, 1
        // Monday, through 6 Saturday.
        dayLayoutIds[1] = R.id.weekMonday;
        dayLayoutIds[2] = R.id.weekTuesday;
        dayLayoutIds[3] = R.id.weekWednesday;
        dayLayoutIds[4] = R.id.weekThursday;
        dayLayoutIds[5] = R.id.weekFriday;
        dayLayoutIds[6] = R.id.weekSaturday;

		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();

		//create table to display information on the weekday screen
		
		TextView label;
		
		// All seven columns are filled even for the five-day layout. Each dayLayoutIds[i], header
		// and event view is looked up and used directly, so each must exist in both layouts or
		// this loop fails on a null.
		for (int i=0;i<7;i++) {
			
			// A fresh list per day, so each day owns its own labels instead of sharing one list.
			zoneLabels = new ArrayList<TextView>(theCalendar.zonesMax);
			
			//which column
			LinearLayout col = (LinearLayout)v.findViewById(dayLayoutIds[i]);
			
   	    	//fill in the periods
			for (int j=0;j < theCalendar.zonesMax;j++) {
		
				//Label text
				String labelStr = "CLASS"+(j+1);
				
				//actually create the label
   	    		label = new TextView(getActivity());
   	    		
   	    		//set its text
   	    		label.setText(labelStr);
   	    	    
   	    		//Set the ellipsizing for the label
   	    		label.setEllipsize(TextUtils.TruncateAt.END);
				label.setMaxLines(1);
	    		label.setTextColor(Color.BLACK);
	    		
	    		//text settings 
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX,14*metrics.density);
                // Text size is given in pixels scaled by density, e.g. 14 * 2.0 = 28 px on a
                // density-2.0 screen.
                label.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

				//create the layout params for the label
				label.setLayoutParams(new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.MATCH_PARENT,
	                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
   	    		
   	    		zoneLabels.add(label);
				
				//add the label we just created to the zone column for day i
   	    		col.addView( label );
   	    		
		    }

			zoneDays.add(zoneLabels);
			
			// setup click listeners for each day header
			TextView curDayTV = (TextView)mView.findViewById(R.id.Sunday);
			// Overwritten in the switch below for every i from 0 to 6; this default only keeps the
			// variables assigned.
			TextView curEvTV = (TextView)mView.findViewById(R.id.SundayEv);
			
			switch (i) {
				case 0:
					curDayTV = (TextView)mView.findViewById(R.id.Sunday);
					curEvTV = (TextView)mView.findViewById(R.id.SundayEv);
					break;
				case 1:
					curDayTV = (TextView)mView.findViewById(R.id.Monday);
					curEvTV = (TextView)mView.findViewById(R.id.MondayEv);
					break;
				case 2:
					curDayTV = (TextView)mView.findViewById(R.id.Tuesday);
					curEvTV = (TextView)mView.findViewById(R.id.TuesdayEv);
					break;
				case 3:
					curDayTV = (TextView)mView.findViewById(R.id.Wednesday);
					curEvTV = (TextView)mView.findViewById(R.id.WednesdayEv);
					break;
				case 4:
					curDayTV = (TextView)mView.findViewById(R.id.Thursday);
					curEvTV = (TextView)mView.findViewById(R.id.ThursdayEv);
					break;
				case 5:
					curDayTV = (TextView)mView.findViewById(R.id.Friday);
					curEvTV = (TextView)mView.findViewById(R.id.FridayEv);
					break;
				case 6:
					curDayTV = (TextView)mView.findViewById(R.id.Saturday);
					curEvTV = (TextView)mView.findViewById(R.id.SaturdayEv);
					break;
			}

			// add the listeners
			curDayTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The header and the events line lead to the same handler, which works out the
					// day by comparing view identity.
					showWeekdayInfo(v);
				}
			});
			
			// add the listeners
			curEvTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWeekdayInfo(v);
				}
			});

		}

        //set the left-swipe and right-swipe listeners so we can navigate from the main view
        mView.setOnTouchListener(new OnFlingGestureListener() {

            @Override
            public boolean handleTap(MotionEvent event) {
                // Taps are reported as not handled.
                return false;
            }

            @Override
            public void handleLongPress(MotionEvent event) {

            }

            @Override
            public void onRightToLeft() {
                // Each swipe moves a whole week, not a single day, despite the method names.
                nextDay(null);
            }

            @Override
            public void onLeftToRight() {
                prevDay(null);
            }

            @Override
            public void onTopToBottom() {

            }

            @Override
            public void onBottomToTop() {

            }
        });
        
        // try to show the appropriate logo
        if (AgendaApplication.appname.length() > 0) {
            AssetManager	assetManager = getActivity().getAssets();
            InputStream		istr;
            Bitmap			bitmap = null;
            
            try {
                // The watermark asset name depends on the app's filePrefix(). A missing asset only
                // logs the IOException and leaves the logo empty.
                istr = assetManager.open(MySchoolDay.app.filePrefix()+"watermark.png");
                bitmap = BitmapFactory.decodeStream(istr);
                istr.close();

                //find the imageview for the logo
                ImageView logoBox = (ImageView)mView.findViewById(R.id.WeekLogoView);
                
                //put the bitmap into the logo spot
                logoBox.setImageBitmap(bitmap);
                
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }
        }

        return v;
    }

    /**
     * Takes the date from the shared calendar every time, so the default date set just above is
     * replaced by theCalendar.currentDate.
     */
    @Override
    public void refresh() {

        //Initialize with today's date
		if (currentDate == null ) {
			currentDate = Calendar.getInstance();
		}

		//Initialize the calendar object
		if (theCalendar == null) {
			theCalendar = PCoreFlexCalendar.sharedCalendar();
		}          
	
		//setup the calendar
		currentDate = theCalendar.currentDate;

		showWeek();
	    
    }

    @Override
    public void refreshLogo() {
    	
        // try to show the appropriate logo
        if (AgendaApplication.appname.length() > 0) {
            AssetManager	assetManager = getActivity().getAssets();
            InputStream		istr;
            Bitmap			bitmap = null;
            
            try {
                istr = assetManager.open(MySchoolDay.app.filePrefix()+"watermark.png");
                bitmap = BitmapFactory.decodeStream(istr);
                istr.close();

                //find the imageview for the logo
                ImageView logoBox = (ImageView)mView.findViewById(R.id.WeekLogoView);
                
                //put the bitmap into the logo spot
                logoBox.setImageBitmap(bitmap);
                // Only this path sets FIT_CENTER; the logo set in onCreateView keeps the
                // ImageView's own scale type.
                logoBox.setScaleType(ImageView.ScaleType.FIT_CENTER);
                
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	
    	// Redraws every time the fragment becomes visible again, so changes made elsewhere to the
    	// shared calendar show up.
    	if (!hidden) {
    		refresh();
    	}
    }

	public void showWeek() {
		appColor = MySchoolDay.app.currentSchoolProfile.appColor;
		titleColor = PCoreFlexCalendar.isLightColor(appColor) ? Color.BLACK : Color.WHITE;

		// displayStartDate is the Monday of the shown week. Sunday dates move forward to the next
		// Monday, and so do Saturday dates on the five-day page.
		displayStartDate = adjustToMonday(currentDate);
		
		if (MySchoolDay.calendarModule != null) {
			MySchoolDay.calendarModule.updateHeader(currentDate);
		}

		Calendar startOfWeek = (Calendar) displayStartDate.clone();

		// The first column is Sunday, one day before the Monday, matching dayNum 0.
		startOfWeek.add(Calendar.DATE, -1);
		
		// update all our fields
		if (mView != null) {
			// show the basic info for each day
			for (int i=0;i<7;i++) {
				showInfoForDate(startOfWeek, i);
				startOfWeek.add(Calendar.DATE, 1);
			}

			// Puts the shared calendar back on currentDate, since showInfoForDate moved it to each
			// of the seven days in turn.
			theCalendar.date(this.currentDate);
		}
	}
	
	/**
	 * Returns a copy and never changes v. Mon stays, Tue to Fri go back 1 to 4 days, and Sun (+1)
	 * goes forward to the following Monday. Sat goes back 5 days on the seven-day page, whose
	 * week ends on that Saturday, and forward 2 on the five-day page.
	 */
	public Calendar adjustToMonday(Calendar v) {
		//retrieve the date currently displayed--could have been from flinging
		Calendar nowDate = (Calendar) v.clone();

		//get current day of the week
		int dayID = nowDate.get(Calendar.DAY_OF_WEEK);
		
		//if weekend, advance to the next school week (the seven-day page keeps its Saturday)
		
		switch (dayID) {
			case Calendar.SUNDAY:
				nowDate.add(Calendar.DATE, 1);
				break;
			case Calendar.TUESDAY:
				nowDate.add(Calendar.DATE, -1);
				break;
			case Calendar.WEDNESDAY:
				nowDate.add(Calendar.DATE, -2);
				break;
			case Calendar.THURSDAY:
				nowDate.add(Calendar.DATE, -3);
				break;
			case Calendar.FRIDAY:
				nowDate.add(Calendar.DATE, -4);
				break;
			case Calendar.SATURDAY:
				nowDate.add(Calendar.DATE, daysToShow == 7 ? -5 : 2);
				break;
		}

		
		//return the date that's a monday
		return nowDate;
	}
	
	/**
	 * Points the shared calendar at theDay, so allEvents, blocks, colors, typeString and
	 * currentDate below all describe that day. dayNum picks the column using the same 0 = Sunday
	 * order as zoneDays.
	 */
	private void showInfoForDate(Calendar theDay, int	dayNum) { 
		
		//fill in the date for the day
		theCalendar.date(theDay);
		
		// all our textviews
		TextView curDayTV = (TextView)mView.findViewById(R.id.Monday);	// the current date	
		TextView curEvTV = (TextView)mView.findViewById(R.id.MondayEv);	// the current events

		// store the day name
		String dayStr = "";
		
		switch (dayNum) {
		case 0:
			curDayTV = (TextView)mView.findViewById(R.id.Sunday);
			dayStr = getResources().getString(R.string.Sun);
			curEvTV = (TextView)mView.findViewById(R.id.SundayEv);
			break;
		case 1:
			curDayTV = (TextView)mView.findViewById(R.id.Monday);
			dayStr = getResources().getString(R.string.Mon);
			curEvTV = (TextView)mView.findViewById(R.id.MondayEv);
			break;
		case 2:
			curDayTV = (TextView)mView.findViewById(R.id.Tuesday);
			dayStr = getResources().getString(R.string.Tue);
			curEvTV = (TextView)mView.findViewById(R.id.TuesdayEv);
			break;
		case 3:
			curDayTV = (TextView)mView.findViewById(R.id.Wednesday);
			dayStr = getResources().getString(R.string.Wed);
			curEvTV = (TextView)mView.findViewById(R.id.WednesdayEv);
			break;
		case 4:
			curDayTV = (TextView)mView.findViewById(R.id.Thursday);
			dayStr = getResources().getString(R.string.Thu);
			curEvTV = (TextView)mView.findViewById(R.id.ThursdayEv);
			break;
		case 5:
			curDayTV = (TextView)mView.findViewById(R.id.Friday);
			dayStr = getResources().getString(R.string.Fri);
			curEvTV = (TextView)mView.findViewById(R.id.FridayEv);
			break;
		case 6:
			curDayTV = (TextView)mView.findViewById(R.id.Saturday);
			dayStr = getResources().getString(R.string.Sat);
			curEvTV = (TextView)mView.findViewById(R.id.SaturdayEv);
			break;
		}
		
		
		
		// The events line shows the first event's title plus a count of the others. For 3 events
		// that is the title, then "+2" and the str_plusother text. For 2 events the str_plus1other
		// text is used, and none gives an empty line.
		SpannableString eventText = new SpannableString("");
		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
		
		//add big texts to the weekday
		//allEvents
		if (theCalendar.allEvents.size() > 2) {
			eventText = new SpannableString(theCalendar.allEvents.get(0).title + "\n+"+String.valueOf(theCalendar.allEvents.size()-1)+
					getString(R.string.str_plusother));
		} else if (theCalendar.allEvents.size() > 1) {
			eventText = new SpannableString(theCalendar.allEvents.get(0).title + "\n" + getString(R.string.str_plus1other));
		} else if (theCalendar.allEvents.size() == 1) {
			eventText = new SpannableString(theCalendar.allEvents.get(0).title);
		} else {
			eventText = new SpannableString("");
		}
	
		//set text size to small
	    eventText.setSpan(new RelativeSizeSpan(0.8f), 0, eventText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		curEvTV.setText(eventText);
		curEvTV.setTextColor(Color.BLUE);
		curEvTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,15*metrics.density);
        ViewGroup.LayoutParams params = curEvTV.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        curEvTV.setLayoutParams(params);


		
		// Header text is the day name, a dash and the day of the month, e.g. "Mon-14".
		SpannableString dayText = new SpannableString(dayStr+"-"+theCalendar.currentDate.get(Calendar.DATE));
	
		//keep text at normal size
	    dayText.setSpan(new RelativeSizeSpan(1.0f), 0, dayText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

	    //set text color
	    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
	    dayText.setSpan(fcs, 0, dayText.length(), 0);
	    
	    
		SpannableString dayTypeText = new SpannableString(" ("+theCalendar.typeString+")");
	    dayTypeText.setSpan(new RelativeSizeSpan(0.8f), 0, dayTypeText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

	    //set text color
	    ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.GRAY);
	    dayTypeText.setSpan(fcs2, 0, dayTypeText.length(), 0);
		
		curDayTV.setText(TextUtils.concat(dayText,dayTypeText));

		///////////////////////////////////////////////////////////
		//     TODAY HIGHLIGHT
		///////////////////////////////////////////////////////////

    	Calendar	now = Calendar.getInstance();
		
		//compare the days by date only
	    SimpleDateFormat dtFormatter = new SimpleDateFormat ("yyyy-MM-dd");
	    
	    // Compares calendar days as yyyy-MM-dd strings, so the time of day on either side cannot
	    // change the result.
	    String todayStart = dtFormatter.format (now.getTime());
	    String dayStart = dtFormatter.format(theDay.getTime());
		
		if ( todayStart.equals(dayStart) ) {
			//highlight today with the app colors
			curDayTV.setTextColor(titleColor);
			curDayTV.setBackgroundColor(appColor);
		} else {
			//plain header for other days
			curDayTV.setTextColor(Color.BLACK);
			curDayTV.setBackgroundColor(Color.TRANSPARENT);
		}
		
		///////////////////////////////////////////////////////////
		//     THE ZONE TITLES
		///////////////////////////////////////////////////////////

		int	zoneColor;
		
		ArrayList<TextView> dayLabels = zoneDays.get(dayNum);

		
		int	k;
		String zoneKey;
		
    	// Every zone key "Z1".."Zn" up to the label count is unboxed from colors, so a missing key
    	// there throws a NullPointerException.
    	for ( k = 0; k < dayLabels.size();++k ) {
	    	
    		zoneKey = "Z"+(k+1);
    		
    		
            //set the zone text
	    	dayLabels.get(k).setText(theCalendar.blocks.get(zoneKey));
	    	
	    	//find current zone color
	    	zoneColor = theCalendar.colors.get(zoneKey);
	    	
	    	//put the bg as the zone color
	        dayLabels.get(k).setBackgroundColor(zoneColor);
	    	
	    	//force the font size to be legible
	        dayLabels.get(k).setTextSize(TypedValue.COMPLEX_UNIT_PX,12*metrics.density);
        }


    }
  
	/**
	 * Checks the point against the view's on-screen bounds, edges included.
	 */
	private boolean isViewContains(View view, float rawX, float rawY) {
	    int[] location = new int[2];
	    view.getLocationOnScreen(location);
	    int x = location[0];
	    int y = location[1];
	    int w = view.getWidth();
	    int h = view.getHeight();
	    
	    if (rawX < x || rawX > (x + w) || rawY < y || rawY > (y + h)) {
	        return false; 
	    }
	    return true;
	}
    
	public void showToday(View v) { 
		//set current date
		currentDate = Calendar.getInstance();

		//show the week window which displays the correct 7 days based on currentDate
		showWeek();
    }
	
	/**
	 * Shows the schedule and details of the clicked weekday in the calendar overlay.
	 *   
	 * @param clicked the day header or event view that was clicked
	 */
	public void showWeekdayInfo(View clicked) {

		// The clicked day is found by counting from the Monday of the current week. Sunday is one
		// day before it, matching the Sunday column.
		Calendar	mondayCopy = adjustToMonday(currentDate);
		
		Log.d("monday adjusted: ",mondayCopy.toString());

		//we are on the monday of the week - first, determine which day was clicked
		if (clicked == mView.findViewById(R.id.Monday)) {
		
		} else if (clicked == mView.findViewById(R.id.Tuesday)) {
			mondayCopy.add(Calendar.DATE, 1);

		} else if (clicked == mView.findViewById(R.id.Wednesday)) {
			mondayCopy.add(Calendar.DATE, 2);

		} else if (clicked == mView.findViewById(R.id.Thursday)) {
			mondayCopy.add(Calendar.DATE, 3);

		} else if (clicked == mView.findViewById(R.id.Friday)) {
			mondayCopy.add(Calendar.DATE, 4);

		} else if (clicked == mView.findViewById(R.id.Saturday)) {
			mondayCopy.add(Calendar.DATE, 5);

		} else if (clicked == mView.findViewById(R.id.Sunday)) {
			mondayCopy.add(Calendar.DATE, -1);

		}

		// A second chain for the event views. A header click matches the first chain only and an
		// event click the second, so the offset is added just once.
		if (clicked == mView.findViewById(R.id.MondayEv)) {
		
		} else if (clicked == mView.findViewById(R.id.TuesdayEv)) {
			mondayCopy.add(Calendar.DATE, 1);

		} else if (clicked == mView.findViewById(R.id.WednesdayEv)) {
			mondayCopy.add(Calendar.DATE, 2);

		} else if (clicked == mView.findViewById(R.id.ThursdayEv)) {
			mondayCopy.add(Calendar.DATE, 3);

		} else if (clicked == mView.findViewById(R.id.FridayEv)) {
			mondayCopy.add(Calendar.DATE, 4);

		} else if (clicked == mView.findViewById(R.id.SaturdayEv)) {
			mondayCopy.add(Calendar.DATE, 5);

		} else if (clicked == mView.findViewById(R.id.SundayEv)) {
			mondayCopy.add(Calendar.DATE, -1);

		}

		Log.d("final: ",mondayCopy.toString());
		

		//store the date that fired this action for event adding
		actionDate = (Calendar) mondayCopy.clone();
		
		//show info for this date in overlay
		theCalendar.date(actionDate);
		
		//show this day as current
		currentDate = mondayCopy;
		if (MySchoolDay.calendarModule != null) {
			MySchoolDay.calendarModule.updateHeader(currentDate);
		}
		
		// Every branch is empty, so the day type does not change the output.
		if (theCalendar.dayType.equals("X")) {
			
		} else if (theCalendar.dayType.equals("NIS")) {
			
		} else if (theCalendar.dayType.equals("PD")) {
			
		} else if (theCalendar.dayType.equals("EX")) {
			
		} else if (theCalendar.dayType.equals("DA")) {
			
		} else if (theCalendar.dayType.equals("RC")) {
			
		} else {
			
		}
       
		// These builders are never used, and no dialog is shown from here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		else
			new AlertDialog.Builder(getActivity());



		String themeString = PCoreSchoolProfile.htmlBodySmaller();

    	// The widths are written as '100%%', which stays literally doubled because this string is
    	// concatenated, not passed through String.format.
    	themeString += "<table width='100%%'><tr><td width='30%%' background='#ffffff' style='background: #fff; background-color: #fff;'>";
    	
		//create the key box
		int	zoneColor;
		long	k;
		String zoneKey;
    	for ( k = 0;  k < theCalendar.zonesMax;  ++k ) {
	    	
    		zoneKey = "Z"+(k+1);
    		
	    	//find current zone color
	    	zoneColor = theCalendar.colors.get(zoneKey);
	    	
	    	//need to make this color 0.5 alpha
	    	int		red = Color.red(zoneColor);
	    	int		green = Color.green(zoneColor);
	    	int		blue = Color.blue(zoneColor);
	    	
	    	themeString += "<div style='display: block; width: 100%%; color: #000; background-color: rgba("+red+","+green+","+blue+",0.5); "+
	                            " padding-right: 20px; padding-left: 20px; border-bottom: 1px dotted #000;'>&nbsp;"+
	                            theCalendar.blocks.get(zoneKey)+"</div>";
	    	
    	}
		
		themeString += "</td><td width='65%%' valign='top'>";
		
		// right hand column about notes
		
		themeString += this.theCalendar.dayDetailHTML();
		
		themeString += "</td></tr></table></body></html>";

        if (MySchoolDay.calendarModule != null) {

        	MySchoolDay.calendarModule.showOverlay(theCalendar.dateString, themeString, false);
        }
		
		// Redraws the week around the clicked day, which is now currentDate.
		showWeek();
        
    }

    public void nextDay(View v) {
        // Changes currentDate in place. After refresh it is the same object as
        // theCalendar.currentDate, so the shared calendar's field moves too.
        this.currentDate.add(Calendar.DATE, 7);
        
        theCalendar.date(this.currentDate);

        showWeek();
    }
    
    public void prevDay(View v) {
         this.currentDate.add(Calendar.DATE, -7);
        
         theCalendar.date(this.currentDate);

        showWeek();

    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        //if the user picks a color besides the first (none selected), store it as a hex string

        if (position > 0) {
            //build a hex
            this.localEventColor = String.format("#%06X", (0xFFFFFF & HGACoreUtils.colorArray[position]));

        } else {
            this.localEventColor = "";
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Needs actionDate from an earlier showWeekdayInfo; if it is null, the calls below fail.
     */
    public void addLocalEvent() {
        //set date to custom
        theCalendar.date(actionDate);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		View view = inflater.inflate(R.layout.localeventadder, null);
		

		Spinner 		colorPicker = (Spinner)view.findViewById(R.id.eventColor);
		final EditText	eventText = (EditText)view.findViewById(R.id.localEvent);
		final TimePicker timePick = (TimePicker)view.findViewById(R.id.timePickerLE);

        ArrayList<String> colorStringArray = new ArrayList<String>();
		String[] colorNames = getResources().getStringArray(R.array.colorNames);
		colorStringArray.addAll(Arrays.asList(colorNames));

		ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(this.getActivity(), R.layout.color_spinner_rows, colorStringArray, getResources());
		colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		colorPicker.setAdapter(colorAdapter);
		colorPicker.setSelection(0);
		// This fragment handles the spinner, so the chosen color goes into localEventColor, which
		// the save button reads.
		colorPicker.setOnItemSelectedListener(this);

		ListView	lv = (ListView)view.findViewById(R.id.event_list);
		
		// The list shows theCalendar.localEvents for actionDate, loaded by the date() call above.
		LocalEventAdapter adapter = new LocalEventAdapter(getActivity(), theCalendar.localEvents, theCalendar);
		
		lv.setAdapter(adapter);

        // build the dialog
        AlertDialog alertDialog;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            alertDialog = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        else
            alertDialog = new AlertDialog.Builder(getActivity()).create();


		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_done), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_saveevent), new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {

						
				//if android version is marshmallow or later, use getHour() and getMinute()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(),"",localEventColor,"",
                            String.format("%02d:%02d", timePick.getHour(),timePick.getMinute())));
                } else {
                    theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(),"",localEventColor,"",
                            String.format("%02d:%02d", timePick.getCurrentHour(),timePick.getCurrentMinute())));
				}
				
				// Saved right after adding, then the week is redrawn so the event counts update.
				theCalendar.saveLocalEvents();

                showWeek();
				
			}
		});


		
		//show it
		alertDialog.setView(view);
		alertDialog.show();
        }
}
