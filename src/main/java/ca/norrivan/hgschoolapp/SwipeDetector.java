/*
 * Classifies a touch gesture on a view as a horizontal or vertical swipe, from the distance
 * between the down point and the latest move point. The result is kept in mSwipeDetected, reset on
 * each touch down, and read through swipeDetected, getAction and getSwipePercentageX.
 */
package ca.norrivan.hgschoolapp;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
    public static enum Action
    {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }
    private static final String logTag = "SwipeDetector";
    private static final int MIN_DISTANCE = 300;
    private float downX, downY, upX, upY;
    private float oldDeltaX,oldDeltaY;
    private Action mSwipeDetected = Action.None;
    /**
     * Horizontal threshold, recomputed on each touch as 40% of the view width; for example, a 1000
     * px wide view needs a move of more than 400 px.
     */
    int min_swipe_dist = MIN_DISTANCE;


    public boolean swipeDetected()
    {
        return mSwipeDetected != Action.None;
    }

    public Action getAction()
    {
        return mSwipeDetected;
    }

    /**
     * Fraction of the horizontal threshold covered, capped at 1; with a 400 px threshold, a 200 px
     * move gives 0.5.
     */
    public float getSwipePercentageX()
    {
        float deltaX = Math.abs(downX - upX);

        if(deltaX > min_swipe_dist) {
            return 1.0f;
        }
        return deltaX / min_swipe_dist;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        min_swipe_dist = (int)(v.getWidth() * 0.4);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are the down point minus the current point, so a negative deltaX means
                // the finger moved right.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                // horizontal swipe detection
                if (Math.abs(deltaX) > min_swipe_dist )
                {
                    // left or right
                    if (deltaX < 0) {
                        mSwipeDetected = Action.LR;
                        return true;
                    }
                    if (deltaX > 0) {
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                }
                else

                    // vertical swipe detection
                    if (Math.abs(deltaY) > MIN_DISTANCE)
                    {
                        // top or down
                        if (deltaY < 0) {
                            // Vertical swipes use the fixed 300 px limit and return false, leaving
                            // the event to other handlers. Horizontal swipes return true and
                            // consume it.
                            mSwipeDetected = Action.TB;
                            return false;
                        }
                        if (deltaY > 0) {
                            mSwipeDetected = Action.BT;
                            return false;
                        }
                    }


                        // A move below both limits also returns true.
                        return true;
                }
            default:
                return false;
            }

        }
    }
