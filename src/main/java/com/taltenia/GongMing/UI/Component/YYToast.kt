/*
 * Builds toasts with a custom layout, placed at the bottom of the screen, and keeps the latest one
 * so it can be cancelled. The caller must still call show on the result.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.UIUtils

object YYToast {

    private var curToast: Toast? = null
    fun makeText(context: Context, text: String, duration: Int): Toast {
        // Cancelling first means a new toast replaces the one on screen instead of queueing behind
        // it.
        curToast?.cancel()
        val toast = Toast(context)
        val layout = LayoutInflater.from(context).inflate(R.layout.ui_toast, null)
        val toastTextView = layout.findViewById<TextView>(R.id.tv_toast_text)
        toastTextView?.text = text
        // The toast sits a sixth of the display height up from the bottom: 1920 pixels gives 320.
        toast.setGravity(Gravity.BOTTOM, 0, UIUtils.getDisplayHeight() / 6)
        toast.view = layout
        toast.duration = duration;
        curToast = toast
        return toast
    }
}
