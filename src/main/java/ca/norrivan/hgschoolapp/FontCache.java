/*
 * Loads a bundled font the first time its name is asked for and returns the same Typeface after
 * that; "nunito-medium" is read from "fonts/nunito-medium.ttf".
 */
package ca.norrivan.hgschoolapp;

import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces of the bundled fonts (assets fonts/<name>.ttf), each loaded once.
 */
class FontCache {

    private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    static Typeface getFont(String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(AgendaApplication.getInstance().getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, typeface);
        }
        return typeface;
    }
}
