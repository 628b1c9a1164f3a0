/*
 * Backs a ListView of a calendar's local events, showing each event's title and letting a row be
 * dragged sideways. Every bound row gets a fresh swipe detector, which moves the row's main view
 * by changing its margins as the finger moves. On release the detector either deletes the event or
 * resets the row. A delete goes through the calendar: its list loses the item and is saved,
 * becomes the adapter's list, and the day view is refreshed. setListView must be called for the
 * detector to stop the list scrolling during a drag.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the local events of a calendar; swiping a row to the left deletes the event.
 */
public class LocalEventAdapter extends ArrayAdapter<String> {
	/**
	 * Events shown, indexed by row position; after a delete it is replaced by the calendar's own
	 * list.
	 */
	public ArrayList<SchoolEvent> itemlist;
	public int deleting = -1;
	private final Activity context;

    public PCoreFlexCalendar calender;
	private LayoutInflater inflater;
    private ListView listView;

    public LocalEventAdapter(Activity context, ArrayList<SchoolEvent> itemlist, PCoreFlexCalendar calender) {
		// Only the layout id goes to the superclass, and getCount and getView are overridden to
		// read itemlist rather than ArrayAdapter's own backing list.
		super(context, R.layout.localevent_item);
		this.context = context;

		this.itemlist = itemlist;
        this.calender = calender;
		inflater = context.getLayoutInflater();
	}

	public static class LocalEventHolder {
		public LinearLayout mainView;
		public RelativeLayout shareView;
		public RelativeLayout deleteView;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if (view == null) {

			// Inflated only when no recycled row is supplied; a recycled row keeps its holder in
			// its tag.
			view = inflater.inflate(R.layout.localevent_item, null, true);	
		}
        LocalEventHolder holder = getLocalEventHolder(view);

        // Runs on every bind, because a recycled row may still be shifted from an earlier drag and
        // its old detector holds an old position.
        view = getSlidingView(view, position, holder);

		TextView text = (TextView) view.findViewById(R.id.tv);
		text.setText(itemlist.get(position).title);

		return view;
	}
	
	@Override
	public int getCount() {
		return itemlist.size();
	}

    /**
     * Caches the looked-up child views in the row's tag, so findViewById runs once per inflated
     * row.
     */
    private LocalEventHolder getLocalEventHolder(View row) {
        Object tag = row.getTag();
        LocalEventHolder holder = null;

        if (tag == null || !(tag instanceof LocalEventHolder)) {
            holder = new LocalEventHolder();
            holder.mainView = (LinearLayout) row.findViewById(R.id.le_mainview);
            holder.deleteView = (RelativeLayout) row.findViewById(R.id.le_deleteview);
            row.setTag(holder);
        } else {
            holder = (LocalEventHolder) tag;
        }
        return holder;
    }

    private View getSlidingView(View row, int position, LocalEventHolder holder) {
        RelativeLayout.LayoutParams dp = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
        // Zero margins put the main view back in place, undoing any offset left on this recycled
        // row.
        dp.leftMargin = 0;
        dp.rightMargin = 0;
        holder.mainView.setLayoutParams(dp);

        // A new detector per bind ties touch handling to this row's current position.
        LocalEventSwipeDetector swipeDetector = new LocalEventSwipeDetector(holder,
                position);
        row.setOnTouchListener(swipeDetector);
        row.setOnClickListener(swipeDetector);
        return row;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public class LocalEventSwipeDetector implements
            View.OnTouchListener, View.OnClickListener {
        /**
         * Thresholds are raw pixels from MotionEvent.getX: a release more than 300 to the left
         * deletes, and movement past 30 locks out list scrolling.
         */
        private static final int MIN_DISTANCE = 300;
        private static final int MIN_LOCK_DISTANCE = 30;
        private boolean motionInterceptDisallowed = false;
        private float downX, upX;
        private LocalEventHolder holder;
        private int position;

        public LocalEventSwipeDetector(LocalEventHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // A tap only redraws the list, which resets every row's margins.
            LocalEventAdapter.this.notifyDataSetChanged();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    // Returning true claims the gesture, so the MOVE and UP events reach this
                    // listener.
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture only restores the delete view; the row keeps its offset
                    // until the next redraw.
                    holder.deleteView.setVisibility(View.VISIBLE);
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    // deltaX is positive for a leftward drag. Down at 500 and up at 120 gives 380,
                    // over 300, so the event is deleted; up at 400 gives 100, which snaps the row
                    // back via swipe(0); up at 650 gives -150, under 30, so the list is redrawn.
                    float deltaX = downX - upX;

                    if (deltaX > MIN_DISTANCE) {
                        swipeRemove();
                    } else if (deltaX < 0 && Math.abs(deltaX) > MIN_DISTANCE) {
                        LocalEventAdapter.this.notifyDataSetChanged();
                    } else if (deltaX < MIN_LOCK_DISTANCE) {
                        LocalEventAdapter.this.notifyDataSetChanged();
                    } else {
                        swipe(0);
                    }

                    // Re enable listview scrolling
                    if (listView != null) {
                        // Hands the ListView back the intercept rights taken in ACTION_MOVE.
                        listView.requestDisallowInterceptTouchEvent(false);
                        motionInterceptDisallowed = false;
                    }

                    holder.deleteView.setVisibility(View.VISIBLE);

                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    upX = event.getX();
                    float deltaX = downX - upX;

                    // Start scrolling with the active page
                    // Disable the listview when we are swiping.
                    if (Math.abs(deltaX) > MIN_LOCK_DISTANCE && listView != null && !motionInterceptDisallowed) {
                        listView.requestDisallowInterceptTouchEvent(true);
                        motionInterceptDisallowed = true;
                    }

                    // A rightward drag hides the delete view behind the row, and a leftward drag
                    // reveals it.
                    if (deltaX < 0) {
                        holder.deleteView.setVisibility(View.GONE);
                    } else {
                        holder.deleteView.setVisibility(View.VISIBLE);
                    }
                    // Negated so the row follows the finger: dragging left by 50 sets leftMargin
                    // to -50 and rightMargin to 50.
                    swipe((int) -deltaX);
                    return true;
                }
            }
            return true;
        }

        // change the margins of mainview
        private void swipe(int distance) {
            View animationView = holder.mainView;
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) animationView
                    .getLayoutParams();
            // Opposite margins shift the view sideways without changing its width.
            rlParams.rightMargin = -distance;
            rlParams.leftMargin = distance;
            animationView.setLayoutParams(rlParams);
        }

        // Remove the item from the list
        private void swipeRemove() {
            // position is the row index at bind time, so itemlist and calender.localEvents must
            // share the same order for the right event to go.
            calender.localEvents.remove(position);
            calender.saveLocalEvents();
            itemlist = calender.localEvents;
            LocalEventAdapter.this.notifyDataSetChanged();
            // The day view shows the same local events, so it is refreshed to drop the deleted
            // one.
            MySchoolDay.dayView.refresh();
        }
    }
}
