/*
 * Draws letter icons onto a Canvas in four looks: a letter with two strokes under it on a 25-unit
 * design square, and on a 40-unit square a letter with an outlined circle, the same letter without
 * the circle, or a letter inside a filled ring. Each drawing saves the canvas and has
 * resizingBehaviorApply map its cache's originalFrame onto the caller's frame. It then translates
 * and scales so the design units fill that result, draws, and restores the canvas to where it
 * started. Every Paint, Path, RectF and layout used comes from the static fields of a nested cache
 * class. Calls for one icon therefore reuse and reset the same objects rather than allocating new
 * ones.
 */
package ca.norrivan.hgschoolapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Builds on HGSchoolStyleKit; the ResizingBehavior and resizingBehaviorApply calls here work from
 * the design frames kept in the cache classes below.
 */
class MyStyleKit extends HGSchoolStyleKit {

    /**
     * Centres letter in the 25-unit square. It adds two black 1-unit strokes at y 26.19 and about
     * 30.5, which fall past the square's bottom edge, so after scaling they land below the resized
     * frame.
     */
    public static void drawModuleIcon2Letter (Canvas canvas, Context context, RectF frame, ResizingBehavior resizing_behavior, String letter)
    {
        Paint paint = CacheForModuleIcon2Letter.paint;

        //// CacheForModuleIcon2Letter Drawing
        canvas.save();

        // Resize to Target Frame
        RectF resized_frame = CacheForModuleIcon2Letter.resizedFrame;
        // resized_frame is filled in place, and its size divided by 25 gives the scale below, so
        // originalFrame and that divisor must stay equal.
        resizingBehaviorApply(resizing_behavior, CacheForModuleIcon2Letter.originalFrame, frame, resized_frame);

        canvas.translate(resized_frame.left, resized_frame.top);
        // Example: if the resized frame comes out 50 by 50, both factors are 2, so the 16-unit
        // text draws at 32 pixels and the 1-unit strokes at 2.
        canvas.scale(resized_frame.width() / 25F, resized_frame.height() / 25F);

        // Bezier 5 Drawing
        RectF bezier5_rect = CacheForModuleIcon2Letter.bezier5Rect;
        bezier5_rect.set(4.88F, 26.19F, 25.13F, 26.19F);
        Path bezier5_path = CacheForModuleIcon2Letter.bezier5Path;
        // reset clears the segments left by the previous call, because this Path object is shared
        // by every call.
        bezier5_path.reset();
        bezier5_path.moveTo(4.88F, 26.19F);
        // Every point sits at y 26.19, so the curve is a flat horizontal stroke from x 4.88 across
        // to about x 25.
        bezier5_path.cubicTo(29.88F, 26.19F, 24.68F, 26.19F, 24.68F, 26.19F);

        // The shared paint is reset before each shape so no setting from an earlier shape or call
        // carries over.
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1F);
        paint.setStrokeMiter(10F);

        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(bezier5_path, paint);
        canvas.restore();

        // Bezier 6 Drawing
        RectF bezier6_rect = CacheForModuleIcon2Letter.bezier6Rect;
        bezier6_rect.set(4.95F, 30.51F, 27.21F, 30.59F);
        Path bezier6_path = CacheForModuleIcon2Letter.bezier6Path;
        bezier6_path.reset();
        bezier6_path.moveTo(4.95F, 30.51F);
        // The second stroke starts at y 30.51 and drifts to 30.59, so it is nearly flat and sits
        // about 4.3 units under the first.
        bezier6_path.cubicTo(32.44F, 30.51F, 26.72F, 30.59F, 26.72F, 30.59F);

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1F);
        paint.setStrokeMiter(10F);

        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(bezier6_path, paint);
        canvas.restore();

        // Text Drawing
        RectF text_rect = CacheForModuleIcon2Letter.textRect;
        // The text box covers the whole 25-unit square, nudged 0.1 right and 0.06 up.
        text_rect.set(0.1F, -0.06F, 25.1F, 24.81F);
        TextPaint text_text_paint = CacheForModuleIcon2Letter.textTextPaint;
        text_text_paint.reset();
        text_text_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        text_text_paint.setColor(Color.BLACK);
        text_text_paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Text size is in design units, so it grows and shrinks with the canvas scale.
        text_text_paint.setTextSize(16F);

        // The box width is truncated to an int (25 here) before the layout is requested, and the
        // text is centred horizontally within that width.
        StaticLayout text_static_layout = CacheForModuleIcon2Letter.textStaticLayout.get((int)text_rect.width(), Layout.Alignment.ALIGN_CENTER, letter, text_text_paint);
        canvas.save();
        // Clipping to the box cuts off anything the layout puts outside it, such as extra wrapped
        // lines.
        canvas.clipRect(text_rect);
        // The vertical offset is half of the box height minus the layout height. For example, a
        // box 24.87 high and a 19-unit layout put the text 2.94 units below the box top.
        canvas.translate(text_rect.left, text_rect.top + (text_rect.height() - text_static_layout.getHeight()) / 2F);
        text_static_layout.draw(canvas);
        canvas.restore();

        // Balances the opening save, so the caller's canvas matrix and clip are back as they were.
        canvas.restore();
    }


    /**
     * Uses a default 40 by 40 frame at the origin with AspectFit.
     */
    public static void drawModuleIcon2LetterSelected(Canvas canvas, Context context, String letter)
    {
        drawModuleIcon2LetterSelected(canvas, context, new RectF(0, 0, 40, 40), ResizingBehavior.AspectFit, letter);
    }

    public static void drawModuleIcon2LetterSelected(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing_behavior, String letter)
    {
        // Draws the circled form; the Context argument is not passed on.
        drawModuleIcon2LetterSelected(canvas, frame, resizing_behavior, letter, true);
    }

    /**
     * The letter of the selected form, placed the same way, without its circle.
     */
    public static void drawModuleIcon2LetterUnSelected(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing_behavior, String letter)
    {
        // Shares the selected form's cache objects and text placement, so both forms keep the
        // letter in the same spot.
        drawModuleIcon2LetterSelected(canvas, frame, resizing_behavior, letter, false);
    }

    /**
     * Common body for both forms. The design square is 40 units, the text box is a 25-unit square
     * inset 7.75 from the left and 7.5 from the top, and circled decides whether the outline
     * follows.
     */
    private static void drawModuleIcon2LetterSelected(Canvas canvas, RectF frame, ResizingBehavior resizing_behavior, String letter, boolean circled)
    {
        Paint paint = CacheForModuleIcon2LetterSelected.paint;

        //// CacheForModuleIcon2LetterSelected Drawing
        canvas.save();

        // Resize to Target Frame
        RectF resized_frame = CacheForModuleIcon2LetterSelected.resizedFrame;
        resizingBehaviorApply(resizing_behavior, CacheForModuleIcon2LetterSelected.originalFrame, frame, resized_frame);

        canvas.translate(resized_frame.left, resized_frame.top);
        canvas.scale(resized_frame.width() / 40F, resized_frame.height() / 40F);

        // Text Drawing
        RectF text_rect = CacheForModuleIcon2LetterSelected.textRect;
        text_rect.set(7.75F, 7.5F, 32.75F, 32.36F);
        TextPaint text_text_paint = CacheForModuleIcon2LetterSelected.textTextPaint;
        text_text_paint.reset();
        text_text_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        text_text_paint.setColor(Color.BLACK);
        text_text_paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        text_text_paint.setTextSize(16F);

        StaticLayout text_static_layout = CacheForModuleIcon2LetterSelected.textStaticLayout.get((int)text_rect.width(), Layout.Alignment.ALIGN_CENTER, letter, text_text_paint);
        canvas.save();
        canvas.clipRect(text_rect);
        canvas.translate(text_rect.left, text_rect.top + (text_rect.height() - text_static_layout.getHeight()) / 2F);
        text_static_layout.draw(canvas);
        canvas.restore();

        // The unselected form leaves here, so it must undo the opening save itself, or the
        // caller's canvas would keep the translate and scale.
        if (!circled) {
            canvas.restore();
            return;
        }

        // Oval Drawing
        RectF oval_rect = CacheForModuleIcon2LetterSelected.ovalRect;
        // The circle has radius 17 and is centred at 20,20, leaving 3 units of margin; with the
        // 1-unit stroke its outer edge reaches 37.5.
        oval_rect.set(3F, 3F, 37F, 37F);
        Path oval_path = CacheForModuleIcon2LetterSelected.ovalPath;
        oval_path.reset();
        oval_path.addOval(oval_rect, Path.Direction.CW);
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1F);
        paint.setStrokeMiter(10F);

        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(oval_path, paint);
        canvas.restore();

        canvas.restore();
    }

    public static void drawModuleIcon2LetterSelectedSolid(Canvas canvas, Context context, String letter)
    {
        // Uses a default 40 by 40 frame at the origin with AspectFit.
        drawModuleIcon2LetterSelectedSolid(canvas, context, new RectF(0, 0, 40, 40), ResizingBehavior.AspectFit, letter);
    }

    /**
     * Puts the letter inside a thick black ring on the 40-unit square; the text box is 29 units
     * wide, wider than the selected form's 25.
     */
    public static void drawModuleIcon2LetterSelectedSolid(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing_behavior, String letter)
    {
        Paint paint = CacheForModuleIcon2LetterSelectedSolid.paint;

        //// CacheForModuleIcon2LetterSelectedSolid Drawing
        canvas.save();

        // Resize to Target Frame
        RectF resized_frame = CacheForModuleIcon2LetterSelectedSolid.resizedFrame;
        resizingBehaviorApply(resizing_behavior, CacheForModuleIcon2LetterSelectedSolid.originalFrame, frame, resized_frame);

        canvas.translate(resized_frame.left, resized_frame.top);
        canvas.scale(resized_frame.width() / 40F, resized_frame.height() / 40F);

        // Text Drawing
        RectF text_rect = CacheForModuleIcon2LetterSelectedSolid.textRect;
        text_rect.set(5.75F, 5.5F, 34.75F, 34.36F);
        TextPaint text_text_paint = CacheForModuleIcon2LetterSelectedSolid.textTextPaint;
        text_text_paint.reset();
        text_text_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        text_text_paint.setColor(Color.BLACK);
        text_text_paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        text_text_paint.setTextSize(16F);

        StaticLayout text_static_layout = CacheForModuleIcon2LetterSelectedSolid.textStaticLayout.get((int)text_rect.width(), Layout.Alignment.ALIGN_CENTER, letter, text_text_paint);
        canvas.save();
        canvas.clipRect(text_rect);
        canvas.translate(text_rect.left, text_rect.top + (text_rect.height() - text_static_layout.getHeight()) / 2F);
        text_static_layout.draw(canvas);
        canvas.restore();

        // Bezier Drawing
        RectF bezier_rect = CacheForModuleIcon2LetterSelectedSolid.bezierRect;
        bezier_rect.set(1F, 1F, 39F, 39F);
        Path bezier_path = CacheForModuleIcon2LetterSelectedSolid.bezierPath;
        bezier_path.reset();
        // The path holds two near-circles around 20,20. The inner one has a radius of about 15.34
        // and runs counterclockwise on screen, from top to left to bottom to right.
        bezier_path.moveTo(20F, 4.66F);
        bezier_path.cubicTo(17.28F, 4.66F, 14.72F, 5.37F, 12.51F, 6.62F);
        bezier_path.cubicTo(7.83F, 9.24F, 4.66F, 14.25F, 4.66F, 20F);
        bezier_path.cubicTo(4.66F, 28.47F, 11.53F, 35.34F, 20F, 35.34F);
        bezier_path.cubicTo(28.47F, 35.34F, 35.34F, 28.47F, 35.34F, 20F);
        bezier_path.cubicTo(35.34F, 11.53F, 28.47F, 4.66F, 20F, 4.66F);
        bezier_path.close();
        // The outer loop has radius 19 and runs the other way, from right to bottom to left to
        // top.
        bezier_path.moveTo(39F, 20F);
        bezier_path.cubicTo(39F, 30.49F, 30.49F, 39F, 20F, 39F);
        bezier_path.cubicTo(9.51F, 39F, 1F, 30.49F, 1F, 20F);
        bezier_path.cubicTo(1F, 13.4F, 4.37F, 7.59F, 9.47F, 4.18F);
        bezier_path.cubicTo(12.49F, 2.17F, 16.11F, 1F, 20F, 1F);
        bezier_path.cubicTo(30.49F, 1F, 39F, 9.51F, 39F, 20F);
        bezier_path.close();

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Under the default non-zero winding fill, the two loops run opposite ways, so the inner
        // disc stays empty. Only the band between radius 15.34 and 19, about 3.7 units wide, is
        // painted.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawPath(bezier_path, paint);

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1F);
        paint.setStrokeMiter(10F);

        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // Stroking the same path afterwards adds half a unit on each side of both circle edges, so
        // the ring spans radius 14.84 through 19.5.
        canvas.drawPath(bezier_path, paint);
        canvas.restore();

        canvas.restore();
    }

    /**
     * Holds the reusable objects for the two-stroke letter icon; originalFrame is the 25-unit
     * design square handed to resizingBehaviorApply.
     */
    private static class CacheForModuleIcon2Letter
    {
        private static Paint paint = new Paint();
        private static RectF originalFrame = new RectF(0, 0, 25, 25);
        private static RectF resizedFrame = new RectF();
        private static RectF bezier5Rect = new RectF();
        private static Path bezier5Path = new Path();
        private static RectF bezier6Rect = new RectF();
        private static Path bezier6Path = new Path();
        private static RectF textRect = new RectF();
        private static TextPaint textTextPaint = new TextPaint();
        private static PaintCodeStaticLayout textStaticLayout = new PaintCodeStaticLayout();
    }

    /**
     * Shared by the selected and unselected forms; originalFrame must match the 40 used as the
     * scale divisor.
     */
    private static class CacheForModuleIcon2LetterSelected
    {
        private static Paint paint = new Paint();
        private static RectF originalFrame = new RectF(0, 0, 40, 40);
        private static RectF resizedFrame = new RectF();
        private static RectF textRect = new RectF();
        private static TextPaint textTextPaint = new TextPaint();
        private static PaintCodeStaticLayout textStaticLayout = new PaintCodeStaticLayout();
        private static RectF ovalRect = new RectF();
        private static Path ovalPath = new Path();
    }

    /**
     * Holds the objects for the ring icon, which uses the same 40-unit design square.
     */
    private static class CacheForModuleIcon2LetterSelectedSolid
    {
        private static Paint paint = new Paint();
        private static RectF originalFrame = new RectF(0, 0, 40, 40);
        private static RectF resizedFrame = new RectF();
        private static RectF textRect = new RectF();
        private static TextPaint textTextPaint = new TextPaint();
        private static PaintCodeStaticLayout textStaticLayout = new PaintCodeStaticLayout();
        private static RectF bezierRect = new RectF();
        private static Path bezierPath = new Path();
    }
}
