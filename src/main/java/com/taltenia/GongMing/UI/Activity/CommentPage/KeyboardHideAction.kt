/*
 * Hides the fragment's background mask view when invoked, skipping a null mask.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.view.View

class KeyboardHideAction(private val fragment: CommentFragment) : () -> Unit {
    override fun invoke() {
        fragment.bgMaskView?.visibility = View.GONE;
    }
}
