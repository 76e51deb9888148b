/*
 * A frame view that inflates the red-dot layout once and is then inserted as a sibling of a target
 * view, inside the target's parent, with a copy of the target's layout params so it takes the same
 * place. attachToView hides it as it attaches, so show must follow. setDotMargin needs margin
 * params, which it gets only once attached, so call it after attachToView.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.LayoutParamsUtils

class YYRedDotView : FrameLayout {

    /**
     * Set once by commonInit; in this class it is read only as the guard against inflating twice.
     */
    private var dotView: View? = null

    constructor(context: Context) : super(context) {
        commonInit(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        commonInit(context)
    }

    private fun commonInit(context: Context) {
        if (this.dotView != null) {
            return
        }
        // Inflated with no parent, so the layout's root params are dropped and replaced by the
        // full-size params passed to addView.
        val rootView = LayoutInflater.from(context).inflate(R.layout.ui_red_dot, null)
        this.dotView = rootView.findViewById(R.id.red_dot_view_dot)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(rootView, params)
    }

    fun hide() {
        visibility = View.GONE
    }

    fun show() {
        visibility = View.VISIBLE
    }

    val isShowing: Boolean
        get() = visibility == View.VISIBLE

    fun setDotMargin(rightMargin: Int, topMargin: Int) {
        // Before attachment layoutParams is null and fails this check, so the call does nothing.
        if (layoutParams !is ViewGroup.MarginLayoutParams) {
            return
        }
        val marginParams = layoutParams as ViewGroup.MarginLayoutParams
        // With an existing right margin of 10 and rightMargin 5, the margin becomes 15; with no
        // right margin, a width of 40 becomes 35 instead. The height is always reduced by
        // topMargin.
        if (marginParams.rightMargin > 0) {
            marginParams.rightMargin += rightMargin
        } else {
            marginParams.width -= rightMargin
        }
        marginParams.height -= topMargin
        // Reassigning the params makes the view lay itself out again.
        layoutParams = marginParams
    }

    fun attachToView(view: View?) {
        if (view == null) {
            return
        }
        // A view that already has a parent is never added again, since ViewGroup.addView rejects a
        // child that already has a parent.
        if (parent != null) {
            return
        }
        val targetParentView = view.parent
        if (targetParentView == null || targetParentView !is ViewGroup) {
            return
        }

        this.hide()
        var params: ViewGroup.LayoutParams? = view.layoutParams
        // RelativeLayout params go through LayoutParamsUtils.copy, other margin params are copied
        // too, so setDotMargin never changes the target's own params object.
        if (params is RelativeLayout.LayoutParams) {
            params = LayoutParamsUtils.copy(params)
        } else if (params is ViewGroup.MarginLayoutParams) {
            params = ViewGroup.MarginLayoutParams(params)
        }

        targetParentView.addView(this, params)
    }

}
