/*
 * Draws each named icon by calling drawShape with a shape number, so several methods share a
 * shape; the alerts, notifications and reminder icons, for instance, are all 9. drawShape fits a
 * 40 by 40 design box (40 by 45 for the notch) onto the target frame with resizingBehaviorApply,
 * moves and scales the canvas to it, builds one path, fills it and restores the canvas. Paint,
 * path and rectangles come from CacheForShape and are reset on each call. PaintCodeStaticLayout is
 * a separate one-entry cache for text layouts.
 */
package ca.norrivan.hgschoolapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * The app's icons, each one plain solid shape in the given colour, designed in a 40 by 40 box
 * and fitted into the target frame; the static caches make these methods not reentrant.
 */
public class HGSchoolStyleKit {

    /**
     * Says how a design box is fitted into a target frame; resizingBehaviorApply does the
     * arithmetic for each value.
     */
    public enum ResizingBehavior
    {
        AspectFit, AspectFill, Stretch, Center
    }

    /**
     * Each draw method below forwards to drawShape, and the shape number alone decides the
     * picture. drawButtonQuickSettings, drawButtonQuickSearch, drawFAGears and drawFASearchButton
     * therefore all draw the same diamond.
     */
    public static void drawButtonQuick(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 0); }
    public static void drawButtonQuickAlerts(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 9); }
    public static void drawButtonQuickHandbook(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 2); }
    public static void drawButtonQuickSettings(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 4); }
    public static void drawButtonQuickStudents(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 14); }
    public static void drawButtonQuickUpcoming(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 18); }
    public static void drawButtonQuickFeedback(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 3); }
    public static void drawButtonQuickLinks(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 13); }
    public static void drawButtonQuickLinks2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 12); }
    public static void drawButtonQuickInfo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 15); }
    public static void drawButtonQuickNews(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 6); }
    public static void drawButtonQuickNotifications(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 9); }
    public static void drawButtonQuickTodo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 8); }
    public static void drawButtonQuickCalendar(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 16); }
    public static void drawButtonQuickChannels(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 10); }
    public static void drawButtonQuickWebsite(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 5); }
    public static void drawButtonQuickHelp(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 7); }
    public static void drawButtonQuickPhoto(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 1); }
    public static void drawButtonQuickSearch(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 4); }
    public static void drawButtonClose(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 11); }
    public static void drawButtonWebBack(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 12); }
    public static void drawButtonWebReload(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 5); }
    /** Quick button background, 40 by 45, with a white notch under the button. */
    public static void drawButtonQuickNotch(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) { drawShape(canvas, targetFrame, resizing, Color.WHITE, 20); }
    /** Quick button background without the notch: nothing is drawn. */
    public static void drawButtonQuickNoNotch(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) { }
    /**
     * The selected and empty check boxes are a filled square (1) and a square outline (8); the
     * same shapes serve as the photo and to-do icons.
     */
    public static void drawCheckBoxSelected(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 1); }
    public static void drawCheckBoxEmpty(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 8); }
    public static void drawFAClasses(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 6); }
    public static void drawFAMorning(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 14); }
    public static void drawFALunch(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 0); }
    public static void drawFAAfternoon(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 5); }
    public static void drawFAGears(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 4); }
    public static void drawFATodo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 8); }
    public static void drawFANotes(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 6); }
    public static void drawFAPhoto(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 1); }
    public static void drawFAInfo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 15); }
    public static void drawFAReminder(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 9); }
    public static void drawFANewsButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 6); }
    public static void drawFACalendarButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 16); }
    public static void drawFATodoButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 8); }
    public static void drawFANotificationsButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 9); }
    public static void drawFAWebsiteButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 5); }
    public static void drawFAPhotoButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 1); }
    public static void drawFAStudentsButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 14); }
    public static void drawFAWeatherButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 3); }
    public static void drawFASearchButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 4); }
    public static void drawFAHelpButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 7); }
    public static void drawFAChannelsButton(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 10); }
    /**
     * The tab icons show the calendar span as columns: shapes 17, 18 and 19 draw one, five and
     * seven bars, and the month tab uses the 3 by 3 grid (16).
     */
    public static void drawTabCalendar1(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 17); }
    public static void drawTabCalendar5(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 18); }
    public static void drawTabCalendar7(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 19); }
    public static void drawTabCalendarMonth(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) { drawShape(canvas, targetFrame, resizing, color, 16); }

    /**
     * Fills shape number shape in color: 0 disc, 1 square, 2 rounded rect, 3 triangle up, 4 diamond,
     * 5 ring, 6 three bars, 7 plus, 8 square outline, 9 triangle down, 10 two columns, 11 cross,
     * 12 triangle left, 13 triangle right, 14 half disc, 15 "i", 16 grid, 17-19 one, five and seven
     * columns, 20 notch at the bottom of a 40 by 45 box.
     */
    private static void drawShape(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int shape)
    {
        // Shared objects from CacheForShape, so nothing is allocated per draw; each call resets
        // them before use.
        Paint paint = CacheForShape.paint;
        Path path = CacheForShape.path;
        RectF rect = CacheForShape.rect;

        // Paired with restore at the end, which undoes the translate, the scale and the rotation
        // of shape 11, so the caller's canvas state is left unchanged.
        canvas.save();

        // Resize to Target Frame
        RectF original_frame = CacheForShape.originalFrame;
        // Only the notch (20) uses the taller 40 by 45 box, since its triangle sits at y 38 to 45,
        // below the usual square.
        original_frame.set(0F, 0F, 40F, shape == 20 ? 45F : 40F);
        RectF resized_frame = CacheForShape.resizedFrame;
        resizingBehaviorApply(resizing, original_frame, targetFrame, resized_frame);

        // Worked example: AspectFit of the 40 by 40 box into (0, 0, 100, 60) gives the frame (20,
        // 0, 80, 60). The canvas is moved by (20, 0) and scaled by 60 / 40 = 1.5 on both axes, so
        // design point (40, 40) lands on (80, 60).
        canvas.translate(resized_frame.left, resized_frame.top);
        canvas.scale(resized_frame.width() / original_frame.width(), resized_frame.height() / original_frame.height());

        // Clears the previous call's contours, since the path object is shared.
        path.reset();
        switch (shape) {
            // A disc of radius 16 about the box centre, leaving a margin of 4 on each side.
            case 0: path.addCircle(20F, 20F, 16F, Path.Direction.CW); break;
            case 1: path.addRect(6F, 6F, 34F, 34F, Path.Direction.CW); break;
            case 2: rect.set(4F, 9F, 36F, 31F); path.addRoundRect(rect, 6F, 6F, Path.Direction.CW); break;
            case 3: polygon(path, 20F, 4F, 36F, 34F, 4F, 34F); break;
            case 4: polygon(path, 20F, 3F, 37F, 20F, 20F, 37F, 3F, 20F); break;
            // The inner circle runs counter-clockwise, so under the path's default winding fill
            // its area cancels and leaves a hole; case 8 uses the same trick.
            case 5: path.addCircle(20F, 20F, 16F, Path.Direction.CW); path.addCircle(20F, 20F, 10F, Path.Direction.CCW); break;
            // Bars at y 7 to 13, 17 to 23 and 27 to 33, each 6 high with a gap of 4 between them.
            case 6: for (int i = 0; i < 3; i++) path.addRect(4F, 7F + i * 10F, 36F, 13F + i * 10F, Path.Direction.CW); break;
            // The cross is the plus turned by 45 degrees: case 11 falls through to case 7.
            case 11: canvas.rotate(45F, 20F, 20F);
            // Two bars 8 wide crossing at the centre; for shape 11 they are drawn on the rotated
            // canvas, so they come out as an X.
            case 7: path.addRect(16F, 4F, 24F, 36F, Path.Direction.CW); path.addRect(4F, 16F, 36F, 24F, Path.Direction.CW); break;
            case 8: path.addRect(4F, 4F, 36F, 36F, Path.Direction.CW); path.addRect(9F, 9F, 31F, 31F, Path.Direction.CCW); break;
            case 9: polygon(path, 4F, 6F, 36F, 6F, 20F, 36F); break;
            case 10: path.addRect(8F, 4F, 16F, 36F, Path.Direction.CW); path.addRect(24F, 4F, 32F, 36F, Path.Direction.CW); break;
            case 12: polygon(path, 6F, 20F, 32F, 4F, 32F, 36F); break;
            case 13: polygon(path, 34F, 20F, 8F, 4F, 8F, 36F); break;
            // The upper half of the circle of radius 16 centred at (20, 28). The arc starts at
            // angle 180 on the left and sweeps 180 degrees clockwise over the top, and close draws
            // the flat base along y 28.
            case 14: rect.set(4F, 12F, 36F, 44F); path.arcTo(rect, 180F, 180F, true); path.close(); break;
            case 15: path.addCircle(20F, 8F, 4F, Path.Direction.CW); path.addRect(16F, 15F, 24F, 36F, Path.Direction.CW); break;
            // Cell i sits in column i % 3 and row i / 3, each cell 8 wide with a gap of 4: i = 4
            // gives (16, 16, 24, 24), the centre cell.
            case 16: for (int i = 0; i < 9; i++) path.addRect(4F + i % 3 * 12F, 4F + i / 3 * 12F, 12F + i % 3 * 12F, 12F + i / 3 * 12F, Path.Direction.CW); break;
            case 17: case 18: case 19:
                int n = shape == 17 ? 1 : shape == 18 ? 5 : 7;
                // Bars and gaps share the width w, and n bars with n - 1 gaps fill the 32 units
                // from x 4 to 36. For n = 5, w = 32 / 9, about 3.56, and the last bar ends at 4 +
                // 9w = 36; n = 1 gives one bar 32 wide.
                float w = 32F / (2 * n - 1);
                for (int i = 0; i < n; i++) path.addRect(4F + 2 * i * w, 6F, 4F + (2 * i + 1) * w, 34F, Path.Direction.CW);
                break;
            case 20: polygon(path, 13F, 45F, 20F, 38F, 27F, 45F); break;
        }

        // Clears whatever an earlier call left on the shared paint before the flags, style and
        // colour are set.
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(path, paint);

        canvas.restore();
    }

    /**
     * Takes x, y pairs: the first pair is the start point, each further pair adds an edge, and
     * close joins the last point back to the first. An odd count of values reads past the array
     * end.
     */
    private static void polygon(Path path, float... xy)
    {
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close();
    }

    /**
     * Writes into result the rectangle that rect takes when fitted into target: AspectFit and
     * AspectFill keep its aspect ratio, Stretch fills target, Center keeps its size; centred.
     */
    public static void resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target, RectF result)
    {
        // Stretch ignores the aspect ratio and copies target as it is.
        if (behavior == ResizingBehavior.Stretch) {
            result.set(target);
            return;
        }
        // Math.abs keeps the ratios positive for flipped rectangles with a negative width or
        // height.
        float xRatio = Math.abs(target.width() / rect.width());
        float yRatio = Math.abs(target.height() / rect.height());
        // Center keeps this scale of 1, so the design box is centred at its own size and may
        // overflow a small target.
        float scale = 1F;
        if (behavior == ResizingBehavior.AspectFit) {
            scale = Math.min(xRatio, yRatio);
        } else if (behavior == ResizingBehavior.AspectFill) {
            // AspectFill takes the larger ratio, so the box covers the target and overflows the
            // other axis. For 40 by 40 into 100 by 60 the scale is 2.5 and the result is (0, -20,
            // 100, 80).
            scale = Math.max(xRatio, yRatio);
        }
        float halfWidth = Math.abs(rect.width() * scale) / 2F;
        float halfHeight = Math.abs(rect.height() * scale) / 2F;
        // Whatever the scale, the result shares the centre of target.
        result.set(target.centerX() - halfWidth, target.centerY() - halfHeight, target.centerX() + halfWidth, target.centerY() + halfHeight);
    }

    /**
     * Keeps the StaticLayout of the last call and builds a new one only when an argument differs.
     */
    static class PaintCodeStaticLayout
    {
        /**
         * The cached layout and the arguments it was built from.
         */
        private StaticLayout layout;
        private int width;
        private Layout.Alignment alignment;
        private CharSequence source;
        private TextPaint paint;

        StaticLayout get(int width, Layout.Alignment alignment, CharSequence source, TextPaint paint)
        {
            // width and alignment compare by value, source by equals and paint by identity. A
            // different TextPaint with the same settings therefore still rebuilds, while a new
            // string with equal content reuses the layout. source must not be null.
            if (layout == null || width != this.width || alignment != this.alignment || !source.equals(this.source) || paint != this.paint) {
                layout = new StaticLayout(source, paint, width, alignment, 1F, 0F, false);
                this.width = width;
                this.alignment = alignment;
                this.source = source;
                this.paint = paint;
            }
            return layout;
        }
    }

    private static class CacheForShape
    {
        /**
         * Shared by every drawShape call; they are reset at each use and never reallocated.
         */
        private static Paint paint = new Paint();
        private static Path path = new Path();
        private static RectF rect = new RectF();
        private static RectF originalFrame = new RectF();
        private static RectF resizedFrame = new RectF();
    }
}
