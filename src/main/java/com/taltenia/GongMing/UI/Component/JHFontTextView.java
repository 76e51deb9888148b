/*
 * A TextView that picks its typeface from the android:fontFamily value in its XML attributes and
 * looks it up through FontCache. It does this once, during construction. Both constructors take an
 * AttributeSet, so the view is meant to be inflated from a layout.
 */
package com.taltenia.GongMing.UI.Component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taltenia.GongMing.Utils.FontCache;

public class JHFontTextView extends TextView {

    /**
     * Namespace used to read the standard android: attributes instead of app-defined ones.
     */
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
    
    public JHFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public JHFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {

        int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle",
                Typeface.NORMAL);

        // Returns the raw string written in the layout, or null when the attribute is absent.
        String fontFamily = attrs.getAttributeValue(ANDROID_SCHEMA, "fontFamily");

        Typeface customFont = selectTypeface(context, fontFamily);
        setTypeface(customFont);
    }

    private Typeface selectTypeface(Context context, String fontFamily) {
        return  FontCache.getTypeface(fontFamily, context);
    }
}
