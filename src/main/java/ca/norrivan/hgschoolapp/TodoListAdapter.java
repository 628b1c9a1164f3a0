package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class TodoListAdapter extends ArrayAdapter<String> {
	
	private ListView listView;
	private final Activity context;
	/**
	 * Marker that getView checks in a row's course field to tell header rows from item rows.
	 */
	static final String SECTION_HEADER = "SECTION_HEADER";
	private ArrayList<String> courseList;
	private ArrayList<TodoItem> rawlist;
	/**
	 * Flattened rows in display order; getCount and getView index into this list, not rawlist.
	 */
	private ArrayList<TodoItem> itemlist;
	public int deleting = -1;
	private LayoutInflater inflater;
	public TodoProvider provider;
	
	public TodoListAdapter(Activity context, ArrayList<TodoItem> list) {
		super(context, R.layout.todolistitem);
		this.context = context;

		rawlist = list;
		inflater = context.getLayoutInflater();
		
       courseList = new ArrayList<String>();
       // Collects distinct non-empty course names, so items whose course is empty never reach
       // itemlist.
       for (TodoItem item : rawlist)
		{
			if (!courseList.contains(item.course)  && item.course.length() > 0)
			{
				courseList.add(item.course);
			}
		}
       
       itemlist = new ArrayList<TodoItem>();
       Collections.sort(courseList, String.CASE_INSENSITIVE_ORDER);
       // Example: courses "math" and "Art" give header Art, the Art items, then header math and
       // the math items.
       for (String course : courseList) {
    	   itemlist.add(new TodoItem(course, false, 0, SECTION_HEADER)); // course name as header
    	   for (TodoItem item : rawlist) {
    		 if (item.course.equals(course)) {
    			 itemlist.add(item); // course item
    		 }
    	   }
       }
	}
	
	 /**
	  * Groups items by course the same way but adds no header rows. If anything throws, the error
	  * is logged and itemlist keeps whatever was built so far.
	  */
	 public TodoListAdapter(Fragment fragment, ArrayList<TodoItem> list) {
		super(MySchoolDay.appContext, R.layout.todolistitem);	
		context = fragment.getActivity();
		rawlist = new ArrayList<TodoItem>();	
		itemlist = new ArrayList<TodoItem>();
		
		try {
			rawlist = list;
			inflater = fragment.getActivity().getLayoutInflater();
			courseList = new ArrayList<String>();
			for (TodoItem item : rawlist)
			{
				if (!courseList.contains(item.course) && item.course.length() > 0)
				{
					courseList.add(item.course);
				}
			}			
			itemlist = new ArrayList<TodoItem>();
			Collections.sort(courseList, String.CASE_INSENSITIVE_ORDER);
			for (String course : courseList) {
				for (TodoItem item : rawlist) {
					if (item.course.equals(course)) {
						itemlist.add(item); // course item
					}
				}
			}			
		}
		catch(Exception ex) {
			Log.e("ToDoAdapter",ex.toString());
		}		
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View rowView = null;
		// Header rows get their own layout and show only the header text.
		if (itemlist.get(position).course.equals(SECTION_HEADER)) {
			rowView= inflater.inflate(R.layout.todolistheader, null, true);
			TodoObjectHolder holder = getTodoObjectHolder(rowView);
			TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
			txtTitle.setText(itemlist.get(position).title);

			// Gives header rows an empty click handler, so tapping one does nothing.
			rowView.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
				 }
				});
		}
		else {
			rowView= inflater.inflate(R.layout.todolistitem, null, true);
			
			TodoObjectHolder holder = getTodoObjectHolder(rowView);
			
			TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
			ImageView imageIcon = (ImageView) rowView.findViewById(R.id.lvicon);
			
			txtTitle.setText(itemlist.get(position).title);
			
		    // Screen density is rounded to a whole multiplier; density 2.625 gives 3, so the
		    // bitmap is 120 by 135 pixels.
		    int scale = Math.round(context.getResources().getDisplayMetrics().density);  
			int width = scale * 40;
			int height = scale * 45;	

			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(b);
		    if (itemlist.get(position).checked == true) {
		    	HGSchoolStyleKit.drawCheckBoxSelected(c, 
		    		                                  new RectF(0, 0, width, height), 
		    		                                  HGSchoolStyleKit.ResizingBehavior.AspectFit, 
		    		                                  Color.BLACK);
			    imageIcon.setImageDrawable(new BitmapDrawable(context.getResources(), b));
			} else {
				HGSchoolStyleKit.drawCheckBoxEmpty(c, 
			                                       new RectF(0, 0, width, height), 
			                                       HGSchoolStyleKit.ResizingBehavior.AspectFit, 
			                                       Color.BLACK);
				imageIcon.setImageDrawable(new BitmapDrawable(context.getResources(), b));
			}

		    
			
			// Zeroes the margins so each new row starts unshifted, because swipe() moves the row
			// by changing these same margins.
			RelativeLayout.LayoutParams rl = (android.widget.RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
			rl.rightMargin = 0;
			rl.leftMargin = 0;
			holder.mainView.setLayoutParams(rl);
			
			// The detector holds this row's position and uses it later to find the item in
			// itemlist.
			TodoSwipeDetector detector = new TodoSwipeDetector(holder, position);
			rowView.setOnTouchListener(detector);
		    rowView.setOnClickListener(detector);
		}
       
		return rowView;
	};
	
	  public class TodoSwipeDetector implements View.OnTouchListener, View.OnClickListener {
		private TodoObjectHolder holder;
		private int position;
		private float downX, upX;
		/**
		 * Horizontal travel in pixels needed on release to count as a delete or toggle swipe.
		 */
		private static final int MIN_DISTANCE = 300;
		private static final int MIN_LOCK_DISTANCE = 30; //disallow motion intercept
		private boolean motionInterceptDisallowed = false;

		public TodoSwipeDetector(TodoObjectHolder holder, int position) {
			this.holder = holder;
			this.position = position;
		}		
		
		@Override
		public void onClick(View v) {
			// Flips the flag in memory, stores it by id, and redraws the rows so the checkbox
			// image changes.
			itemlist.get(position).checked = !itemlist.get(position).checked;
	    	provider.updateTask(itemlist.get(position).title, itemlist.get(position).checked, itemlist.get(position).todo_id, itemlist.get(position).course);
	    	notifyDataSetChanged();			
		}		

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Returning true on the press makes the view receive the following move and up events.
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				return true;
			}
			case MotionEvent.ACTION_CANCEL: {
				holder.deleteView.setVisibility(View.VISIBLE);
				return false;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				// Positive means the finger moved left. A press at 500 and release at 150 gives
				// 350, which is over 300, so the delete dialog opens.
				float deltaX = downX - upX;
				
				if(deltaX > MIN_DISTANCE) {
					swipeRemove();
				}
				else if ((deltaX < 0) && (Math.abs(deltaX) > MIN_DISTANCE)) {
					itemlist.get(position).checked = !itemlist.get(position).checked;
			    	provider.updateTask(itemlist.get(position).title, itemlist.get(position).checked, itemlist.get(position).todo_id, itemlist.get(position).course);
			    	notifyDataSetChanged();	
				}
				else if(Math.abs(deltaX) < MIN_LOCK_DISTANCE) {
					itemlist.get(position).checked = !itemlist.get(position).checked;
			    	provider.updateTask(itemlist.get(position).title, itemlist.get(position).checked, itemlist.get(position).todo_id, itemlist.get(position).course);
			    	notifyDataSetChanged();
				}
				else {
					// Any other travel is too short to act on, so the row slides back into place.
					swipe(0);
				}				
				
				// Lets the list intercept touches again once the gesture is over.
				if(listView != null) {
					listView.requestDisallowInterceptTouchEvent(false);
					motionInterceptDisallowed = false;
				}
				
				holder.deleteView.setVisibility(View.VISIBLE);
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				upX = event.getX();
				float deltaX = downX - upX;
				
				// After 30 pixels of travel, stops the ListView from taking the gesture as a
				// scroll; the flag keeps this from being requested on every move.
				if(Math.abs(deltaX) > MIN_LOCK_DISTANCE && listView != null && motionInterceptDisallowed == false) {
					listView.requestDisallowInterceptTouchEvent(true);	
					motionInterceptDisallowed = true;
				}
				// Hides the delete view while dragging right and shows it while dragging left.
				if (deltaX < 0) {
					holder.deleteView.setVisibility(View.GONE);
				} else {
					holder.deleteView.setVisibility(View.VISIBLE);
				}
				swipe((int) -deltaX);
				return true;
			}
			}
			return true;
		}		
		
		
		/**
		 * Moving the left margin by the distance and the right margin by its negative shifts the
		 * row sideways without changing its width.
		 */
		private void swipe(int distance) {		
			View view = holder.mainView;
			RelativeLayout.LayoutParams rl = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
			rl.rightMargin = -distance;
			rl.leftMargin = distance;
			view.setLayoutParams(rl);
		}
		
		/**
		 * Asks for confirmation before deleting; the dialog shows the item title.
		 */
		private void swipeRemove() {
			
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.str_deletetask));
			builder.setMessage(itemlist.get(position).title);
			builder.setPositiveButton(context.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by numeric id, then removes the row from itemlist; rawlist is left
					// unchanged.
					provider.deleteTask(itemlist.get(position).todo_id);
				    itemlist.remove(position);
				    notifyDataSetChanged();
				}
			});
			
			builder.setNegativeButton(context.getString(R.string.str_no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 notifyDataSetChanged();
				}
			});			
			builder.show();
			
			// Redraws the rows straight away so the swiped row goes back to zero margins while the
			// dialog is open.
			notifyDataSetChanged();

			
		}
	}

	@Override
	public int getCount() {
		// Counts header rows as well as items.
		return itemlist.size();
	}

    /**
     * Returns the holder cached in the view's tag, or looks up the main and delete views once and
     * caches them in the tag.
     */
    private TodoObjectHolder getTodoObjectHolder(View view) {
        Object tag = view.getTag();
        TodoObjectHolder holder = null;

        if( null != tag && tag instanceof TodoObjectHolder ) {
            holder = (TodoObjectHolder) tag;
        }
        else {
        	holder = new TodoObjectHolder();
            holder.mainView = (LinearLayout) view.findViewById( R.id.todo_mainview );
            holder.deleteView = (RelativeLayout) view.findViewById(R.id.todo_deleteview);
            view.setTag( holder );
        }
        return holder;
    }

	
    public static class TodoObjectHolder {
        
        public LinearLayout mainView;
        public RelativeLayout deleteView;
        public RelativeLayout shareView;     
        
    }

}
