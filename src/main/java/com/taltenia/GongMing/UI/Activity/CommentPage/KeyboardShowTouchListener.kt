/*
 * Closes the keyboard when a touch lifts, and returns true for every event, consuming all touches
 * on the view.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.view.MotionEvent
import android.view.View

/**
 * 键盘掩码层
 */
class KeyboardShowTouchListener(private val fragment: CommentFragment) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_UP) {
            fragment.closeKeyBoard();
        }
        return true;
    }
}
