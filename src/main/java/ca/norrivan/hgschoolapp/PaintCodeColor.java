/*
 * Colour helpers over packed ARGB ints. Hue, saturation and brightness are read or replaced
 * through an HSV round trip that keeps the original alpha. Blending, highlight and shadow mix the
 * channels linearly toward a second colour.
 */
package ca.norrivan.hgschoolapp;

import android.graphics.Color;

class PaintCodeColor extends Color {

    /**
     * Converts only the RGB channels and drops alpha here, so the callers that rebuild a colour
     * put alpha back themselves.
     */
    private static float[] ColorToHSV(int color)
    {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        return hsv;
    }

    /**
     * Follows Android's HSV convention: hue runs from 0 to 360, and saturation and value from 0 to
     * 1.
     */
    public static int colorByChangingHue(int color, float value)
    {
        float[] hsv = ColorToHSV(color);
        hsv[0] = value;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int colorByChangingSaturation(int color, float value)
    {
        float[] hsv = ColorToHSV(color);
        hsv[1] = value;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int colorByChangingValue(int color, float value)
    {
        float[] hsv = ColorToHSV(color);
        hsv[2] = value;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static float hue(int color)
    {
        float[] hsv = ColorToHSV(color);
        return hsv[0];
    }

    public static float saturation(int color)
    {
        float[] hsv = ColorToHSV(color);
        return hsv[1];
    }

    public static float brightness(int color)
    {
        float[] hsv = ColorToHSV(color);
        return hsv[2];
    }

    public static int colorByChangingAlpha(int color, int alpha)
    {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Each channel is color*(1-amount)+color2*amount, truncated to an int, so amount 0 returns
     * color and 1 returns color2. Example: a red channel of 200 blended 0.25 toward 0 gives 150.
     */
    public static int colorByBlendingColors(int color, float amount, int color2)
    {
        return Color.argb((int)(Color.alpha(color) * (1 - amount) + Color.alpha(color2) * amount),
                (int)(Color.red(color) * (1 - amount) + Color.red(color2) * amount),
                (int)(Color.green(color) * (1 - amount) + Color.green(color2) * amount),
                (int)(Color.blue(color) * (1 - amount) + Color.blue(color2) * amount));
    }

    public static int colorByApplyingHighlight(int color, float amount)
    {
        // White is given the source alpha, so the alpha term mixes a value with itself and only
        // the RGB channels move toward white.
        int color2 = colorByChangingAlpha(Color.WHITE, Color.alpha(color));

        color = colorByBlendingColors(color, amount, color2);
        return color;
    }

    public static int colorByApplyingShadow(int color, float amount)
    {
        // Works like the highlight, but blends toward black.
        int color2 = colorByChangingAlpha(Color.BLACK, Color.alpha(color));

        color = colorByBlendingColors(color, amount, color2);
        return color;
    }
}
