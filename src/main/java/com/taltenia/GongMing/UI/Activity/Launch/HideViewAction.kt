/*
 * Lets hiding one view be handed around and run later as a () -> Unit.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.view.View

/**
 * Hides the given view with GONE, so it frees layout space. A null view does nothing.
 */
internal class HideViewAction(private val hideView: View?) : () -> Unit {

    override fun invoke() {
        hideView?.visibility = View.GONE
    }
}
