/*
 * Clickable span that runs the given callback on tap; updateDrawState skips the base link styling,
 * so no underline or link color is applied.
 */
package com.taltenia.GongMing.UI.Component

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class YYClickSpan (private var onClickFunc:() -> Unit):ClickableSpan(){
    override fun updateDrawState(ds: TextPaint?) {
        ds?.isUnderlineText = false
    }
    override fun onClick(widget: View?) {
        this.onClickFunc()
    }
}
