/*
 * Draws one vector icon for a sidebar row by passing the view's full bounds, the kit's AspectFit
 * resizing and the chosen colour to one of the style kit's quick-button drawing methods. Callers
 * set the public image and iconColor fields, and onDraw reads both on every draw. Changing either
 * field does not by itself trigger a redraw here.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Icon of a sidebar row: draws the style kit's quick-button icon for image in iconColor. A plain
 * View, neither clickable nor focusable, so the list row keeps its item clicks.
 */
public class HGSidebarIcon extends View {

    public enum IconImage {
        Handbook,
        Links,
        Links2,
        Help,
        Info,
        Calendar,
        Photo,
        Website,
        Feedback,
        Students,
        News,
        Notifications,
        Settings,
        Channels,
        ID,
        Absence
    }

    /**
     * Must be set before the view is first drawn, because the switch in onDraw reads it on every
     * draw.
     */
    public IconImage image;
    /**
     * Colour passed unchanged to whichever kit drawing method the switch picks.
     */
    public int iconColor;

    public HGSidebarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The frame is the whole view in its own coordinates, starting at 0,0. So the kit fits the
        // icon to the view's current size, not to its position in the parent.
        RectF frame = new RectF(0, 0, getWidth(), getHeight());
        HGSchoolStyleKit.ResizingBehavior fit = HGSchoolStyleKit.ResizingBehavior.AspectFit;

        // Each enum value with a case maps to its own kit method. Any value without a case,
        // including ID and Absence, reaches the default branch.
        switch (image) {
            case Handbook: HGSchoolStyleKit.drawButtonQuickHandbook(canvas, frame, fit, iconColor); break;
            case Links: HGSchoolStyleKit.drawButtonQuickLinks(canvas, frame, fit, iconColor); break;
            case Links2: HGSchoolStyleKit.drawButtonQuickLinks2(canvas, frame, fit, iconColor); break;
            case Help: HGSchoolStyleKit.drawButtonQuickHelp(canvas, frame, fit, iconColor); break;
            case Info: HGSchoolStyleKit.drawButtonQuickInfo(canvas, frame, fit, iconColor); break;
            case Calendar: HGSchoolStyleKit.drawButtonQuickCalendar(canvas, frame, fit, iconColor); break;
            case Photo: HGSchoolStyleKit.drawButtonQuickPhoto(canvas, frame, fit, iconColor); break;
            case Website: HGSchoolStyleKit.drawButtonQuickWebsite(canvas, frame, fit, iconColor); break;
            case Feedback: HGSchoolStyleKit.drawButtonQuickFeedback(canvas, frame, fit, iconColor); break;
            case Students: HGSchoolStyleKit.drawButtonQuickStudents(canvas, frame, fit, iconColor); break;
            case News: HGSchoolStyleKit.drawButtonQuickNews(canvas, frame, fit, iconColor); break;
            case Notifications: HGSchoolStyleKit.drawButtonQuickNotifications(canvas, frame, fit, iconColor); break;
            case Settings: HGSchoolStyleKit.drawButtonQuickSettings(canvas, frame, fit, iconColor); break;
            case Channels: HGSchoolStyleKit.drawButtonQuickChannels(canvas, frame, fit, iconColor); break;
            // ID and Absence have no icon of their own in the kit: the generic quick icon.
            default: HGSchoolStyleKit.drawButtonQuick(canvas, frame, fit, iconColor); break;
        }
    }
}
