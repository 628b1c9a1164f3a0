/*
 * Draws a month grid of day cells for the shared PCoreFlexCalendar and lets the user move between
 * months and open a day's detail. onCreateView creates forty reusable cells through
 * buildMonthView. showMonth later places, labels and colours them for the month of currentDate. It
 * points the shared calendar at each day in turn to read that day's type and events, then points
 * it back at currentDate. Horizontal swipes change the month, a tap selects a day and updates the
 * calendar module's header, and a long press also opens an overlay with that day's periods and
 * details. addLocalEvent edits the local events of the day last opened by showDetail and then
 * redraws the month.
 */
package ca.norrivan.hgschoolapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MonthView extends FragmentModule implements AdapterView.OnItemSelectedListener {
	View mView;

	PCoreFlexCalendar theCalendar;
	Calendar currentDate;
	
	/**
	 * The array has fifty slots, but only indices 0 to 39 are filled. Day n of the shown month
	 * lives at index dayOffset + n.
	 */
	BorderedTextView daysOfMonthViews[] = new BorderedTextView[50];
	
	int appColor;
	int titleColor;
	/**
	 * showMonth keeps this between 0 and 6, so day cells use indices 1 to 37.
	 */
	int dayOffset = 0;
	int daysInMonth = 31;
	
	Calendar actionDate;
	String localEventColor = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		mView = inflater.inflate(R.layout.month_view, container,false);

		theCalendar = PCoreFlexCalendar.sharedCalendar();
		currentDate = theCalendar.currentDate;

		mView.setOnTouchListener(new OnFlingGestureListener() {
			// no action on bottom to top and top to bottom swipe
			@Override
			public void onBottomToTop() {
			}

			@Override
			public void onTopToBottom() {
			}

			@Override
			public void onRightToLeft() {

				nextMonth();
			}

			@Override
			public void onLeftToRight() {

				prevMonth();
			}

			@Override
			public void handleLongPress(MotionEvent event) {
				// The clone lets the day field change without touching currentDate, which is then
				// re-read from the shared calendar.
				Calendar calendar = (Calendar)MonthView.this.currentDate.clone();

				// Only cells that hold a day of this month are hit-tested, using each cell's
				// rectangle in its parent's coordinates. A press on an empty cell matches nothing.
				for(int i=1; i <= MonthView.this.daysInMonth; i++) {
					Rect rect = new Rect();
					BorderedTextView view = MonthView.this.daysOfMonthViews[dayOffset+i];
					view.getHitRect(rect);
					if(rect.contains((int) event.getX(), (int) event.getY())) {
						calendar.set(calendar.DAY_OF_MONTH, i);
						theCalendar.date(calendar);
						currentDate = theCalendar.currentDate;
						MySchoolDay.calendarModule.updateHeader(currentDate);
						showDetail();
					}
				}
			}

			@Override
			public boolean handleTap(MotionEvent event) {
				Calendar calendar = (Calendar)MonthView.this.currentDate.clone();

				for(int i=1; i <= MonthView.this.daysInMonth; i++) {
					Rect rect = new Rect();
					BorderedTextView view = MonthView.this.daysOfMonthViews[dayOffset+i];
					view.getHitRect(rect);
					if(rect.contains((int) event.getX(), (int) event.getY())) {
						calendar.set(calendar.DAY_OF_MONTH, i);
						theCalendar.date(calendar);
						currentDate = theCalendar.currentDate;
						MySchoolDay.calendarModule.updateHeader(currentDate);
						// Returns true once a day matched; a tap outside every day cell returns
						// false.
						return true;
					}
				}
				return false;
			}
		});

		buildMonthView(mView, container);

		return mView;
    }

	public void buildMonthView(View parent_view, ViewGroup container){

		//Actual calendar view
		FrameLayout cal_layout = (FrameLayout) parent_view.findViewById(R.id.MonthViewLayout);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//Padding for system bars on top
		int status_bar_id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(status_bar_id>0){
			int pad_top = getResources().getDimensionPixelSize(status_bar_id);
		}

		// These starting sizes come from the container and hold back 50 px of height. showMonth
		// sizes and places the cells again once a month is drawn.
		int cell_width = container.getWidth() / 7;
		int cell_height = (container.getHeight()-50) / 6;

		for(int i = 0; i <=39; i++) {
			BorderedTextView textView = new BorderedTextView(getActivity());
			textView.setText(String.valueOf(i));
			textView.setTag(i);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cell_width, cell_height);
			// Cell i goes to column (i+3)%7 and row (i+3)/7; for example, i = 4 lands at column 0,
			// row 1.
			params.setMargins(((i + 3) % 7) * (cell_width), ((i + 3) / 7) * cell_height, (((i + 3) % 7) + 1) * (cell_width), (((i + 3) / 7) + 1) * cell_height);
			textView.setLayoutParams(params);

			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setMaxLines(4);

			//Create a "border" t make a grid
			textView.setBackgroundColor(Color.parseColor("#eeeeee"));
			// Cells with i%7 equal to 3 or 4 fall in columns 6 and 0, which are shaded darker.
			if ((i % 7 == 3) || (i % 7 == 4)) {
				textView.setBackgroundColor(Color.parseColor("#bbbbbb"));
			}
			textView.borderWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
			textView.setGravity(Gravity.CENTER);

			cal_layout.addView(textView);

			daysOfMonthViews[i] = textView;
		}
	}
	
	@Override
	public void refresh() {
		if(currentDate == null)
			currentDate = Calendar.getInstance();
		if(theCalendar == null)
			theCalendar = PCoreFlexCalendar.sharedCalendar();
		
		currentDate = theCalendar.currentDate;
		
		// The cells only exist after buildMonthView has run, so earlier refreshes skip drawing.
		if(daysOfMonthViews[10] != null)
			showMonth();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			// The timetable is reloaded each time the fragment becomes visible, before the grid is
			// redrawn.
			theCalendar.loadTimetable();
			refresh();
		}
	}

	/**
	 * Moves the HSV brightness toward full by V' = 1 - f(1 - V). For example, V = 0.4 with f = 0.5
	 * gives 0.7; f = 0 gives full brightness and f = 1 leaves the colour unchanged.
	 */
	public int lightenColor(int color, float f) {
		float[] hsvColor = new float[3];
		Color.colorToHSV(color, hsvColor);
		hsvColor[2] = 1 - (f * (1 - hsvColor[2]));
		return Color.HSVToColor(hsvColor);
	}
	
	public int adjustAlpha(int color, float factor) {
	    // The alpha is scaled and rounded; for example, 255 times 0.7 is 178.5, which becomes 179.
	    int alpha = Math.round(Color.alpha(color) * factor);
	    int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    return Color.argb(alpha, red, green, blue);
	}
	
	public void nextMonth() {
		// Calendar.add carries into the year, so one month after December is January of the next
		// year.
		currentDate.add(currentDate.MONTH, 1);
		showMonth();
	}
	
	public void prevMonth() {
		currentDate.add(currentDate.MONTH, -1);
		showMonth();
	}
	
	public void showMonth() {
		appColor = MySchoolDay.app.currentSchoolProfile.appColor;
		titleColor = PCoreFlexCalendar.isLightColor(appColor) ? Color.BLACK : Color.WHITE;
		Calendar monthStartDate = (Calendar) currentDate.clone();	//always pull first day of month
		monthStartDate.set(monthStartDate.DAY_OF_MONTH, 1);
	    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
	    int weekOfFirstDay = monthStartDate.get(Calendar.DAY_OF_WEEK);
	    daysInMonth = monthStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();

	    // All forty cells are blanked and hidden first, so days left over from a longer month
	    // never remain.
	    for(int i = 0; i<40; i++) {
	    	daysOfMonthViews[i].setVisibility(View.INVISIBLE);
	    	daysOfMonthViews[i].setText("");
	    	daysOfMonthViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * metrics.density);
	    	
	    	//Create a border to make a grid
	    	daysOfMonthViews[i].setBackgroundColor(Color.parseColor("#eeeeee"));
	    	if((i%7 == 3) || (i%7 == 4))
	    		daysOfMonthViews[i].setBackgroundColor(Color.parseColor("#bbbbbb"));
	    	
	    	daysOfMonthViews[i].setTextColor(Color.BLACK);
	    }
	    
	    // Traced: a first day of Sunday (1) gives 3, Monday gives 4, Thursday gives 0 and Saturday
	    // gives 2. Day 1 then lands in column (1+dayOffset+3)%7, which is 0 for Sunday, 1 for
	    // Monday and 6 for Saturday.
	    dayOffset = ((weekOfFirstDay + 2) % 7);	//add for week starting Monday
	    
        Calendar cal = Calendar.getInstance();

	    // figure out the fixed width and height for our squares
	    int frameWidth = MySchoolDay.calendarModule.getView().findViewById(R.id.calendar_page_container).getWidth();
	    int frameHeight = MySchoolDay.calendarModule.getView().findViewById(R.id.calendar_page_container).getHeight();
	    // Seven columns share the width. In portrait, height is taken from width minus 70, then
	    // 120 more is held back for headers.
	    int DayWidth = frameWidth / 7;
		if (frameWidth <= frameHeight) {
			frameHeight = frameWidth - 70;
		}
	    frameHeight -= 120;
	    // The rows are the number of weeks Calendar reports for the month. For example, a 700 by
	    // 1000 frame gives a height of 630, minus 120 is 510, and five weeks make cells 102 px
	    // tall and 100 px wide.
	    int DayHeight = frameHeight / (monthStartDate.getActualMaximum(Calendar.WEEK_OF_MONTH));
	    // shift the grid up one row when the first week row is empty
	    int topShift = dayOffset > 2 ? DayHeight : 0;
	    
	    for(int n=1; n <= daysInMonth; n++) {
	    	daysOfMonthViews[dayOffset+n].setVisibility(View.VISIBLE);
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DayWidth, DayHeight);
	    	params.setMargins(((n+dayOffset+3)%7) * (DayWidth), ((n+dayOffset+3)/7) * DayHeight - topShift, (((n+dayOffset+3)%7)+1) * (DayWidth), (((n+dayOffset+3)/7)+1) * DayHeight);
	    	daysOfMonthViews[dayOffset+n].setLayoutParams(params);
	    	
	    	monthStartDate.set(monthStartDate.DAY_OF_MONTH, n);
	    	// After the shared calendar moves to day n, its allEvents and dayType are read for
	    	// that day.
	    	theCalendar.date(monthStartDate);
	    	
	    	// A day with at least one event gets a border in the app colour; other days get a
	    	// white border.
	    	if(theCalendar.allEvents.size() > 0)
				daysOfMonthViews[dayOffset+n].borderColor = appColor;
	    	else
	    		daysOfMonthViews[dayOffset+n].borderColor = Color.WHITE;
	    	
	    	Spannable boldSpannable = new SpannableString(String.valueOf(n));
	    	Spannable grayDayType = new SpannableString(" "+theCalendar.dayType);
	    	Spannable localEvents = new SpannableString("\n");
	    	
	    	// The "OT" day type shows no type label.
	    	if(theCalendar.dayType.equals("OT"))
	    		grayDayType = new SpannableString(" ");
	    	
	    	// With four events, the cell shows the first title, then "+3" followed by the
	    	// plus-other text. With two events it uses the plus-one text instead, and with one it
	    	// shows only the title.
	    	if(theCalendar.allEvents.size() > 2)
	    		localEvents = new SpannableString("\n"+theCalendar.allEvents.get(0).title+"\n+"+String.valueOf(theCalendar.allEvents.size()-1)+getString(R.string.str_plusother));
	    	else if(theCalendar.allEvents.size() > 1)
		    	localEvents = new SpannableString("\n"+theCalendar.allEvents.get(0).title+"\n"+getString(R.string.str_plus1other));
			else if(theCalendar.allEvents.size() == 1)
		    	localEvents = new SpannableString("\n"+theCalendar.allEvents.get(0).title);
	    	
	    	boldSpannable.setSpan(new RelativeSizeSpan(1.1f), 0, boldSpannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	    	boldSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, boldSpannable.length(), 0);
	    	
	    	grayDayType.setSpan(new RelativeSizeSpan(1.0f), 0, grayDayType.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	    	grayDayType.setSpan(new ForegroundColorSpan(Color.GRAY), 0, grayDayType.length(), 0);	//gray text
	    	
			localEvents.setSpan(new RelativeSizeSpan(0.75f), 0, localEvents.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);	//smaller font
			localEvents.setSpan(new ForegroundColorSpan(Color.BLUE), 0, localEvents.length(), 0);
	    	
	    	//Set the text
	    	daysOfMonthViews[dayOffset+n].setText(TextUtils.concat(boldSpannable, grayDayType, localEvents));
	    	
	    	// Only the cell matching today's date on the device gets the translucent app colour
	    	// and the title text colour.
	    	if((monthStartDate.get(Calendar.MONTH)==cal.get(Calendar.MONTH)) && (monthStartDate.get(Calendar.DAY_OF_MONTH)==cal.get(Calendar.DAY_OF_MONTH)) && (monthStartDate.get(Calendar.YEAR)==cal.get(Calendar.YEAR))) {
	    		daysOfMonthViews[dayOffset+n].setBackgroundColor(adjustAlpha(appColor, 0.7f));
	    		daysOfMonthViews[dayOffset+n].setTextColor(titleColor);
	    	}
	    }
	    // The loop left the shared calendar on the last day of the month, so it is pointed back at
	    // currentDate before the header updates.
	    theCalendar.date(currentDate);
	    MySchoolDay.calendarModule.updateHeader(currentDate);
	}
	
	/**
	 * Checks a point against the view's bounds in screen coordinates, counting the edges as
	 * inside.
	 */
	private boolean isViewContains(View view, float rx, float ry) {
	    int[] location = new int[2];
	    view.getLocationOnScreen(location);
	    int x = location[0];
	    int y = location[1];

	    int w = view.getWidth();
	    int h = view.getHeight();

	    if (rx < x || rx > x + w || ry < y || ry > y + h) {
	        return false;
	    }
	    return true;

	    }
	
	public void showDetail() {
	    boolean realDay = true;
	    
	    if(theCalendar.dayType.equals("X")) {
	    	realDay = false;
	    }
	    
	    if(theCalendar.dayType.equals("NIS")) {
	    	realDay = false;
	    }
	    
	    if(theCalendar.dayType.equals("PD")) {
	    	realDay = false;
	    }
	    
	    if(theCalendar.dayType.equals("EX")) {
	    	realDay = false;
	    }
	    
	    if(theCalendar.dayType.equals("DA")) {
	    	realDay = true;
	    }
	    
	    if(theCalendar.dayType.equals("RC")) {
	    	realDay = false;
	    }
	    
	    // This day is remembered so that addLocalEvent works on the day whose detail was opened.
	    actionDate = (Calendar) theCalendar.currentDate.clone();

	    String dayInfoHTML = PCoreSchoolProfile.htmlBodySmaller() + "<table width='100%%'><tr><td width='30%%' background='#ffffff' style='background: #fff; background-color: #fff;'>";
	    long period = 0;
	    // period is incremented before use, so the keys read run from Z1 to Z followed by
	    // zonesMax.
	    for (period = 0;period < theCalendar.zonesMax;) {
	    	period++;
	    	String periodString = "Z" + period;
	    	
	    int thisPeriodTypeColor = (theCalendar.colors.get(periodString));
	    String name = theCalendar.blocks.get(periodString);
		    // Each period is shown as a band in its type colour at half opacity.
		    String periodHTML = "<div style='display: block; width: 100%%; color: #000; background-color: rgba("+Color.red(thisPeriodTypeColor)+","+Color.green(thisPeriodTypeColor)+","+Color.blue(thisPeriodTypeColor)+",0.5);  padding-right: 20px; padding-left: 20px; border-bottom: 1px dotted #000;'>&nbsp;"+name+"</div>";
			dayInfoHTML = dayInfoHTML + periodHTML;
	    }
	    dayInfoHTML = dayInfoHTML + "</td><td width='65%%' valign='top'>";
	    dayInfoHTML = dayInfoHTML + theCalendar.dayDetailHTML() + "</td></tr></table></body></html>";

		// The left column lists the day's periods and the right column holds the calendar's own
		// detail markup for the day.
		MySchoolDay.calendarModule.showOverlay(theCalendar.dateString, dayInfoHTML, false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 means no colour and stores an empty string. Other positions keep only the RGB
		// part as six hex digits; for example, 0xFF2255CC becomes "#2255CC".
		if(pos > 0)
			this.localEventColor = String.format("#%06X", 0xFFFFFF & HGACoreUtils.colorArray[pos]);
		else
			this.localEventColor = "";
	}
	
	public void addLocalEvent() {
		// The shared calendar is pointed at the remembered day first, so the local event list
		// shown and added to is read for that day.
		theCalendar.date(actionDate);
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.localeventadder, null);
		
		Spinner colorSelector = (Spinner) view.findViewById(R.id.eventColor);
		final EditText eventText = (EditText) view.findViewById(R.id.localEvent);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePickerLE);
		
		String colorNames[] = getResources().getStringArray(R.array.colorNames);
		 ArrayList<String> colorsList = new ArrayList<String>();  
         // Create an ArrayAdapter from List  
         colorsList.addAll(Arrays.asList(colorNames));
         
         
         ColorSpinnerAdapter dataAdapter = new ColorSpinnerAdapter(getActivity(),R.layout.color_spinner_rows, colorsList, this.getResources());
         
         // DropDown layout style - list view with radio button  
         dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
         // attaching data adapter to spinner  
         colorSelector.setAdapter(dataAdapter);
         colorSelector.setSelection(0);
         colorSelector.setOnItemSelectedListener(this);
		
		ListView listView = (ListView) view.findViewById(R.id.event_list);
		listView.setAdapter(new LocalEventAdapter(getActivity(), theCalendar.localEvents, theCalendar));
		
		AlertDialog alertDialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			//android 3.0 +
			alertDialog = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			//below android 3.0
			alertDialog = new AlertDialog.Builder(getActivity()).create();
		}
		
		// The Done button only closes the dialog.
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.str_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,  getString(R.string.str_saveevent), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	// API level 23 and later read the time with getHour/getMinute, older versions with
		    	// the getCurrent forms. Either way, 9:05 is stored as "09:05".
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(), "", localEventColor, "", String.format("%02d:%02d", timePicker.getHour(), timePicker.getMinute())));
				} else {
					theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(), "", localEventColor, "", String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute())));
				}
				// The events are saved and then the month is redrawn, so the day's cell summary
				// includes the new event.
				theCalendar.saveLocalEvents();
				showMonth();
			}
		});
		
		alertDialog.setView(view);
    	
    	alertDialog.show();
	}

	@Override
	public void refreshLogo() {

	}

	@Override
	public void onNothingSelected(AdapterView<?> p) {
	}
}
