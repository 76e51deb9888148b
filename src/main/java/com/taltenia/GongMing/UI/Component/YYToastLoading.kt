package com.taltenia.GongMing.UI.Component

import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation

class YYToastLoading private constructor() {

    companion object {
        val instance: YYToastLoading by lazy { YYToastLoading() }
    }

    private var contentView: LinearLayout? = null
    private var titleView: TextView? = null
    private var animator: ObjectAnimator? = null

    private fun removeFromSuperView() {
        animator?.cancel()
        contentView?.parent?.let { (it as ViewGroup).removeView(contentView) }
    }

    fun show(context: Context, text: String, viewGroup: ViewGroup) {
        if (contentView == null) {
            contentView =
                LayoutInflater.from(context).inflate(R.layout.ui_toast, viewGroup, false) as LinearLayout
        }
        titleView = contentView?.findViewById(R.id.tv_toast_text)
        titleView?.text = text

        // A view can have only one parent, and addView throws if it is still attached, so detach
        // it first; this also lets show move the toast to another container.
        // The finish fade is cancelled there too, and the alpha it left is reset.
        removeFromSuperView()
        contentView?.alpha = 1f
        viewGroup.addView(contentView)
        if (contentView?.layoutParams is ViewGroup.MarginLayoutParams) {
            val margin = (contentView?.layoutParams as ViewGroup.MarginLayoutParams)
            // Keeps the toast a sixth of the screen above the bottom, e.g. 1920 px display gives
            // 320 px.
            margin.bottomMargin = UIUtils.getDisplayHeight() / 6
            contentView?.layoutParams = margin
        }

        // Cancel the old pulse so only one animator drives the title.
        animator?.cancel()
        animator = titleView.fadeAnimation(1f, 0.4f, duration = 800, repeatCount = ObjectAnimator.INFINITE, repeatMode = ObjectAnimator.REVERSE) {}
    }

    fun finish() {
        // The fade takes the pulse's place, so a show during the fade cancels it.
        animator?.cancel()
        animator = contentView.fadeAnimation(1f, 0f, duration = 300) { removeFromSuperView() }
    }
}
