/*
 * Image button that, on each draw, paints one HGSchoolStyleKit quick icon, chosen by image, into a
 * fresh bitmap and sets that bitmap as its image. color and iconColor hold the tints; Upcoming is
 * drawn in color and every other icon in iconColor. No field is set in this class, so callers
 * assign image and the colours before the first draw; switching on a null image throws.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

class HGQuickButton extends AppCompatImageButton {

    /**
     * Each value has its own drawing call except None, which falls to the default branch and gets
     * the generic drawButtonQuick icon.
     */
    public enum IconImage {
        Alerts,
        Handbook,
        Settings,
        Students,
        Upcoming,
        Feedback,
        Links,
        Links2,
        Info,
        Close,
        News,
        Notifications,
        ToDo,
        Calendar,
        Channels,
        Website,
        Help,
        Photo,
        None
    }

    /**
     * Tint used only for the Upcoming icon.
     */
    int color;
    /**
     * Tint for every icon other than Upcoming, including the default one.
     */
    int iconColor;
    /**
     * Selects the icon; must be non-null whenever onDraw runs.
     */
    HGQuickButton.IconImage image;

    public HGQuickButton(Context context) {
        super(context);
        init(null, 0);
    }

    public HGQuickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HGQuickButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The icon frame is the canvas clip bounds, passed unchanged to the style kit, so the icon
        // is laid out in those coordinates inside the new bitmap.
        RectF frame = new RectF(canvas.getClipBounds());

        float density = getResources().getDisplayMetrics().density;
        int scale = Math.round(density);
        // The bitmap side is 40 times the rounded density: density 2.75 rounds to 3, giving
        // 120x120 px.
        int size = 40 * scale;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvasNew = new Canvas(bitmap);

        switch (image) {
            case Alerts:
                HGSchoolStyleKit.drawButtonQuickAlerts(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Handbook:
                HGSchoolStyleKit.drawButtonQuickHandbook(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Settings:
                HGSchoolStyleKit.drawButtonQuickSettings(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Students:
                HGSchoolStyleKit.drawButtonQuickStudents(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Upcoming:
                HGSchoolStyleKit.drawButtonQuickUpcoming(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, color);
                break;
            case Feedback:
                HGSchoolStyleKit.drawButtonQuickFeedback(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Links:
                HGSchoolStyleKit.drawButtonQuickLinks(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Links2:
                HGSchoolStyleKit.drawButtonQuickLinks2(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Info:
                HGSchoolStyleKit.drawButtonQuickInfo(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Close:
                HGSchoolStyleKit.drawButtonClose(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case News:
                HGSchoolStyleKit.drawButtonQuickNews(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Notifications:
                HGSchoolStyleKit.drawButtonQuickNotifications(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case ToDo:
                HGSchoolStyleKit.drawButtonQuickTodo(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Calendar:
                HGSchoolStyleKit.drawButtonQuickCalendar(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Channels:
                HGSchoolStyleKit.drawButtonQuickChannels(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Website:
                HGSchoolStyleKit.drawButtonQuickWebsite(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Help:
                HGSchoolStyleKit.drawButtonQuickHelp(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            case Photo:
                HGSchoolStyleKit.drawButtonQuickPhoto(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
            default:
                HGSchoolStyleKit.drawButtonQuick(canvasNew, frame, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
                break;
        }

        // The new bitmap becomes the button's image, which super.onDraw paints on a later draw
        // pass.
        setImageBitmap(bitmap);
    }

    /**
     * Receives attrs and defStyle from each constructor but reads neither, so XML attributes do
     * not set the icon or its colours.
     */
    private void init(AttributeSet attrs, int defStyle) {
    }


}
