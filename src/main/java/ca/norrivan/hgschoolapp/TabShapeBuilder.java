/*
 * Static helpers that build drawables for tabs, icons and backgrounds. generateShape makes a
 * rounded gradient with a border from colour strings, and buildSelectorShapeFromColors pairs an
 * active shape with a normal one. The selector methods place drawables in a StateListDrawable that
 * shows the normal one only when none of pressed, focused, selected or checked is set.
 * generateBackgroundSelectorFromColor reads the current school's app colour to pick its shadow
 * tint.
 */
package ca.norrivan.hgschoolapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.ColorUtils;

public class TabShapeBuilder {



    /**
     * StateListDrawable picks the first state set that matches, in the order added. The normal
     * entry requires not focused, not pressed, not selected and not checked, so it never masks the
     * later active entries, and any of those states shows the pressed drawable.
     */
    public static Drawable generateSelectorFromDrawables(Drawable pressed, Drawable normal)
    {
        StateListDrawable tabSelector = new StateListDrawable();

        int[]normalState = {-android.R.attr.state_focused,-android.R.attr.state_pressed, -android.R.attr.state_selected,-android.R.attr.state_checked};
        tabSelector.addState(normalState, normal); //default setting

        int[]pressedState= {android.R.attr.state_pressed};
        tabSelector.addState(pressedState, pressed); //pressed

        int[]focuseState = {android.R.attr.state_focused};
        tabSelector.addState(focuseState, pressed); //focused

        int[] selectedState = {android.R.attr.state_selected};
        tabSelector.addState(selectedState, pressed); //selected

        int[] checkedState = {android.R.attr.state_checked};
        tabSelector.addState(checkedState, pressed); //checked

        return tabSelector;
    }

    /**
     * Colour strings go through Color.parseColor, which throws IllegalArgumentException on an
     * unrecognised string.
     */
    public static Drawable generateShape(String activeStart,String activeEnd,String StrokeColor,int strokeSize,float cornerRadius)
    {

        int startColor = Color.parseColor(activeStart);
        int endColor = Color.parseColor(activeEnd);
        int borderColor = Color.parseColor(StrokeColor);

        // BOTTOM_TOP puts activeStart at the bottom edge and activeEnd at the top.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{startColor,endColor});
        // Stroke width and corner radius are in pixels.
        shape.setStroke(strokeSize,borderColor);

        shape.setCornerRadius(cornerRadius);

        return shape;
    }

    /**
     * Active colours become the selector's pressed drawable and normal colours its default, with
     * stroke width and radius shared by both.
     */
    public static Drawable buildSelectorShapeFromColors(String normalStroke,String normalStart,String normalEnd,String activeStroke,String activeStart,String activeEnd,int strokeSize,float cornerRadius)
    {
        Drawable activeShape = generateShape(activeStart,activeEnd,activeStroke,strokeSize,cornerRadius);
        Drawable normalShape = generateShape(normalStart,normalEnd,normalStroke,strokeSize,cornerRadius);

        return generateSelectorFromDrawables(activeShape,normalShape);
    }

    /**
     * Same order of states as generateSelectorFromDrawables, applied to icon drawables.
     */
    public static Drawable generateIconSelectorFromDrawables(Drawable pressed, Drawable normal)
    {
        StateListDrawable iconSelector = new StateListDrawable();

        // As in the tab selector, the normal state excludes checked, so checked icons reach the
        // checked entry and show the pressed drawable.
        int[]normalState = {-android.R.attr.state_focused,-android.R.attr.state_pressed, -android.R.attr.state_selected,-android.R.attr.state_selected,-android.R.attr.state_checked};
        iconSelector.addState(normalState, normal); //default setting

        int[]pressedState= {android.R.attr.state_pressed};
        iconSelector.addState(pressedState, pressed); //pressed

        int[]focuseState = {android.R.attr.state_focused};
        iconSelector.addState(focuseState, pressed); //focused

        int[] selectedState = {android.R.attr.state_selected};
        iconSelector.addState(selectedState, pressed); //selected

        int[] checkedState = {android.R.attr.state_checked};
        iconSelector.addState(checkedState, pressed); //checked

        return iconSelector;
    }



    public static Drawable generateBackgroundSelectorFromColor(int color)
    {
        // The tint depends on the current school's app colour, not on the color argument: black
        // for a light app colour, white otherwise.
        int shadowColor = PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor) ? Color.BLACK : Color.WHITE;

        ColorDrawable normalBackground = new ColorDrawable(color);
        // A ratio of 0.8 takes 80% of the tint; for white with a black tint, each channel becomes
        // 255 × 0.2 = 51, giving #333333.
        ColorDrawable shadowBackground = new ColorDrawable(ColorUtils.blendARGB(color, shadowColor, 0.80f) );

        // Each call creates its own ColorDrawables, so every returned selector has separate
        // drawable instances.
        StateListDrawable d = new StateListDrawable();

        int[]normalState = {-android.R.attr.state_focused,-android.R.attr.state_pressed, -android.R.attr.state_selected,-android.R.attr.state_checked};
        d.addState(normalState, normalBackground); //default setting

        int[]pressedState= {android.R.attr.state_pressed};
        d.addState(pressedState, shadowBackground); //pressed

        int[]focuseState = {android.R.attr.state_focused};
        d.addState(focuseState, shadowBackground); //focused

        int[] selectedState = {android.R.attr.state_selected};
        d.addState(selectedState, shadowBackground); //selected

        int[] checkedState = {android.R.attr.state_checked};
        d.addState(checkedState, shadowBackground); //checked

        return d;
    }



}
