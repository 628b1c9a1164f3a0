package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The icon beside the day view's "calendar options" text, drawn in iconColor, which DayView sets
 * to suit the school colour behind it.
 */
public class HGSCalendarOptionsIcon extends View {

    /**
     * A new value shows only at the next redraw; setting the field does not start one.
     */
    int iconColor = Color.WHITE;

    public HGSCalendarOptionsIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // AspectFit keeps the gear square and centres it in the view.
        HGSchoolStyleKit.drawFAGears(canvas, new RectF(0, 0, getWidth(), getHeight()), HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
    }
}
