/*
 * Stand-in for Anko's sdk25 listener helpers, which no registry serves here: onClick,
 * onLongClick and onEditorAction as the app calls them, with a plain lambda that runs on the
 * main thread (no coroutines). Each call replaces the view's earlier listener.
 */
package org.jetbrains.anko.sdk25.coroutines

import android.view.KeyEvent
import android.view.View
import android.widget.TextView

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

fun View.onLongClick(handler: (v: View?) -> Unit) {
    setOnLongClickListener { v ->
        handler(v)
        // Always false here; Anko takes this as a returnValue argument, false by default.
        false
    }
}

fun TextView.onEditorAction(handler: (v: TextView?, actionId: Int, event: KeyEvent?) -> Unit) {
    setOnEditorActionListener { v, actionId, event ->
        handler(v, actionId, event)
        false
    }
}
