/*
 * Moves the comment input area with the soft keyboard and dims the page behind it. On show, the
 * mask gets a tap handler that closes the keyboard and clears the typed text, fades in over 200
 * ms, and the bottom view slides up by the keyboard height over 250 ms. On hide, both animations
 * run in reverse.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.view.MotionEvent
import android.view.View
import android.view.View.VISIBLE
import com.taltenia.GongMing.Utils.SoftKeyBoardListener
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation
import com.taltenia.GongMing.Utils.translateAnimation

class CommentKeyboardListener(private val fragment: CommentFragment) : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    override fun keyBoardShow(height: Int) {

        // The handler is set again on each show. Returning false leaves the tap unconsumed by this
        // listener, so the mask's own touch handling still runs.
        fragment.bgMaskView?.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                UIUtils.hideInputMethod(fragment.commentInputView)
                fragment.commentInputView?.text = null
            }
            false
        }
        fragment.bgMaskView?.visibility = VISIBLE

        fragment.bgMaskView.fadeAnimation(0f, 1f, 200, null)

        // The view moves from 0 to -height so it sits just above the keyboard; keyBoardHide
        // animates back from -height to 0.
        fragment.bottomView.translateAnimation(0f, 0f, 0f, -height.toFloat(), 250, {

        })
    }

    override fun keyBoardHide(height: Int) {
        // The mask is set to GONE once the fade ends.
        fragment.bgMaskView.fadeAnimation(1f, 0f, 200, KeyboardHideAction(fragment))
        fragment.bottomView.translateAnimation(0f, 0f, -height.toFloat(), 0f, 250, KeyboardHideNoop)
    }

}
