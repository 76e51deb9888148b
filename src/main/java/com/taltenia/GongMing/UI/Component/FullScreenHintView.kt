/*
 * Shows a full-screen overlay with a hint message and a button over a target ViewGroup, and
 * removes it again. Both constructors run the same setup, which inflates the layout, finds its
 * text view and button, and wires the button to finish. showInViewGroup sets the text, attaches
 * the overlay at full size and fades it in. finish fades it out over 250 ms and detaches it from
 * its parent.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.fadeAnimation
import org.jetbrains.anko.sdk25.coroutines.onClick

class FullScreenHintView: FrameLayout {
    private var hintView: ViewGroup?=null
    private var button: Button?=null
    private var textView: TextView?=null

    constructor(context: Context): super(context){
        commonInit(context)
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet){
        commonInit(context)
    }

    private fun commonInit(context: Context){
        // The layout is inflated with a null root, so its own root layout params are dropped; the
        // addView below supplies MATCH_PARENT instead.
        hintView = LayoutInflater.from(context).inflate(R.layout.ui_fullscreen_hint, null) as ViewGroup

        textView = hintView?.findViewById(R.id.fullscreen_hint_textview)

        button = hintView?.findViewById(R.id.fullscreen_hint_btn)

        addView(hintView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))

        setEnabled(true)
        // swallow touches so views underneath stay untouchable
        setOnTouchListener { v, event -> true }

        button?.onClick {
            finish()
        }
    }



    fun showInViewGroup(viewGroup: ViewGroup, text: String){
        textView?.text = text

        // MATCH_PARENT both ways, so the overlay covers the whole target group.
        viewGroup.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        //渐显动画
        alpha = 0f
        // Alpha is set to 0 just above, so the overlay does not flash at full opacity before the
        // 250 ms fade-in starts.
        fadeAnimation(this, 0f, 1f, 250){


        }
    }

    fun finish(){
        fadeAnimation(this, 1f, 0f, 250){
            // The parent is checked inside the fade-out callback, so calling finish when the
            // overlay is already detached does not try to remove it.
            if(parent != null){
                (parent as ViewGroup?)?.removeView(this)
            }

        }
    }
}
