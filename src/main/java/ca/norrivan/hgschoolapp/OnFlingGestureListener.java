package ca.norrivan.hgschoolapp;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

//Gesture detection class
public abstract class OnFlingGestureListener implements View.OnTouchListener {

    /**
     * The detector is built from the static app context, so MySchoolDay.appContext must be set
     * before any subclass is created.
     */
    private final GestureDetector gdt = new GestureDetector(MySchoolDay.appContext, new GestureListener());

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (gdt != null) {
            return gdt.onTouchEvent(event);
        }
        return false;

    }

    /**
     * Turns detector callbacks into the four swipe directions plus tap and long press.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Velocity is in pixels per second and distance in pixels, so 10 accepts almost any fling
         * that travels more than 60 pixels.
         */
        private static final int SWIPE_THRESHOLD_VELOCITY = 10;
        private static final int SWIPE_MIN_DISTANCE = 60;


        // important method which you have to override for gesture detection
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed, or the detector will not report the later
            // fling, tap or long press.
            return true;
        }

        // implement the method onLongPress and here call your defined function
        @Override
        public void onLongPress(MotionEvent event) {
            handleLongPress(event);
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleTap(e);
        }


        // Method for detecting type of fling
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal swipes are tested first, so a diagonal swipe that moves more than 60
            // pixels on both axes counts as horizontal only.
            boolean result = false;
                // for swipe right to left gesture detection
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onRightToLeft();
                    result = true;
                }

                // for swipe left to right gesture detection
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(
                        velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onLeftToRight();
                    result = true;
                }

                // for swipe bottom to top gesture detection
                else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(
                        velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    onBottomToTop();
                    result = true;
                }

                // for swipe top to bottom gesture detection
                else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(
                        velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    onTopToBottom();
                    result = true;
                }

                return result;
        }
    }

    public abstract void onBottomToTop();
    public abstract void onLeftToRight();
    public abstract void onRightToLeft();
    public abstract void onTopToBottom();
    public abstract boolean handleTap(MotionEvent e);
    public abstract void handleLongPress(MotionEvent e);


}
