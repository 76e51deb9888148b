/*
 * A shared do-nothing callback for places needing a keyboard-hide action.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

object KeyboardHideNoop : () -> Unit {

    override fun invoke() {
    }
}
