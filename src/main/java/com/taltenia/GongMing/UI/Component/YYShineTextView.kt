/*
 * A fade-animated text view that takes its typeface from the android:fontFamily attribute written
 * in XML. Both constructors look the name up in FontCache and apply the result.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import com.hanks.htextview.fade.FadeTextView
import com.taltenia.GongMing.Utils.FontCache

/**
 * 统一设置字体
 */
class YYShineTextView : FadeTextView {
    val ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android"

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyCustomFont(context, attrs)
    }

    private fun applyCustomFont(context: Context, attrs: AttributeSet) {
        // The textStyle value is read but dropped, so the style never affects which typeface is
        // chosen.
        attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL)
        // The attribute text is read as written, without resolving it through the theme.
        val fontFamily = attrs.getAttributeValue(ANDROID_SCHEMA, "fontFamily");
        val tf = selectTypeface(context, fontFamily)
        setTypeface(tf)
    }

    private fun selectTypeface(context: Context, fontFamily: String): Typeface? {
        return FontCache.getTypeface(fontFamily, context)
    }

}
