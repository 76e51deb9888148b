/*
 * An EditText that exposes its layout width and height as getter/setter pairs, so its size can be
 * read and changed like a property. The setters write the value into the current LayoutParams,
 * assign them back and request a layout.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class AnimatableEditText : EditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

    fun getYYWidth(): Int {
        // Throws if the view has no layout params yet. The result may be the MATCH_PARENT or
        // WRAP_CONTENT constant rather than pixels.
        return layoutParams.width
    }

    fun setYYWidth(width: Int) {
        val params = layoutParams
        params.width = width
        layoutParams = params
        requestLayout()
    }

    fun getYYHeight(): Int {
        return layoutParams.height
    }

    fun setYYHeight(height: Int) {
        val params = layoutParams
        params.height = height
        layoutParams = params
        requestLayout()
    }

}
