/*
 * Memoises Typeface.createFromAsset by family name in a static map, with every lookup behind one
 * class-wide lock.
 */
package com.taltenia.GongMing.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/** Typefaces loaded from assets/fonts/<fontFamily>.ttf, created once per family. */
public class FontCache {

    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * The context is used only for the first load of each family.
     */
    public static synchronized Typeface getTypeface(String fontFamily, Context context) {
        if (fontFamily == null) {
            return null;
        }
        Typeface typeface = fontCache.get(fontFamily);
        // A failed load returns null and is not cached, so a missing font is tried again on every
        // call.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFamily + ".ttf");
            } catch (Exception e) {
                return null;
            }
            fontCache.put(fontFamily, typeface);
        }
        return typeface;
    }
}
