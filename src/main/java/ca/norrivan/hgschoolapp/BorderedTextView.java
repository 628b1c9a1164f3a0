/*
 * TextView that paints a thin white frame and, unless borderColor is white, a thick bar near the
 * bottom. borderWidth controls both: at 0 nothing extra is drawn, so the view looks like a plain
 * TextView.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderedTextView extends TextView {

    private Paint paint = new Paint();
    public int borderColor = Color.BLACK;
    public static final int BORDER_TOP = 1;
    public static final int BORDER_RIGHT = 2;
    public static final int BORDER_BOTTOM = 4;
    public static final int BORDER_LEFT = 8;
    public int borderWidth = 0;

    public BorderedTextView(Context context) {
        super(context);
        init();
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // The paint strokes lines rather than filling shapes. onDraw later sets its colour and
        // width again, so the values set here are overwritten before each border is drawn.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Exits after the normal text is drawn, so at zero width there is no frame and no bar.
        if (borderWidth == 0) return;

        paint.setColor(Color.WHITE);
        // Integer division: borderWidth 1 gives stroke width 0, which Android paints as a
        // one-pixel hairline.
        paint.setStrokeWidth(borderWidth/2);

        canvas.drawLine(0, 0, this.getWidth(), 0, paint);
        canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), paint);
        canvas.drawLine(0, 0, 0, this.getHeight(), paint);
        canvas.drawLine(0, this.getHeight(), this.getWidth(), this.getHeight(), paint);

        if (borderColor != Color.WHITE) {
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth * 2);

            // The bar centre sits borderWidth above the bottom edge and is inset by borderWidth/2
            // at each end. Example: borderWidth 4 draws an 8px bar at height-4, from x=2 to
            // width-2, over a 2px white frame.
            canvas.drawLine(0+(borderWidth/2), this.getHeight()-borderWidth, this.getWidth()-(borderWidth/2), this.getHeight()-borderWidth, paint);
        }
    }
}
