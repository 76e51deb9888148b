/*
 * Fragment that inflates a navigation bar and fills it from overridable hooks. addTitleViewToRoot
 * looks up the bar's views and asks getTitleContent, getLeftIconDrawable, getRightIconDrawable and
 * getRightTextViewContent for content. It shows only the parts that have content, then attaches
 * the bar to the given root. Left clicks go to onLeftIconClick, which by default passes a back
 * press to the activity, and both right icon and right text clicks go to onRightIconClick.
 * setTitleContent and updateTitle change the title later and do nothing before the bar exists.
 */
package com.taltenia.GongMing.UI.base

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.Utils.UIUtils

/**
 * @brief: 带有标题栏的Fragment
 */
@Suppress("NAME_SHADOWING", "CAST_NEVER_SUCCEEDS", "DEPRECATION")
open class YYTitleFragment : YYFragment() {

    /**
     * Read both when the bar is built and when the left icon is clicked, so it must be set before
     * addTitleViewToRoot for the back arrow to show.
     */
    var addBackButton: Boolean = false

    private var mRlLeft: RelativeLayout? = null
    var mRlRight: RelativeLayout? = null
    var mIvRightWrapper: RelativeLayout? = null
    private var mIvLeft: ImageView? = null
    var mIvRight: ImageView? = null

    private var mTvTitle: TextView? = null
    private var mTvRight: TextView? = null

    override fun onDestroy() {
        super.onDestroy()
        // Drops the drawable references held by the bar's image views once the fragment is
        // destroyed.
        mIvRight?.setImageDrawable(null)
        mIvLeft?.setImageDrawable(null)
    }

    fun addTitleViewToRoot(rootView: ViewGroup) {
        // Needs an attached activity. attachToRoot is false, so rootView only supplies layout
        // params and the bar is added at the end of this method.
        val titleView = LayoutInflater.from(activity!!).inflate(R.layout.ui_navbar, rootView, false)


        mIvLeft = titleView?.findViewById(R.id.iv_left_icon) as ImageView?
        mRlLeft = titleView?.findViewById(R.id.rl_left_tv_wrapper) as RelativeLayout?
        mIvRight = titleView?.findViewById(R.id.iv_right_icon) as ImageView?
        mTvRight = titleView?.findViewById(R.id.tv_right_text) as TextView?
        mTvTitle = titleView?.findViewById(R.id.tv_title) as TextView?
        mRlRight = titleView?.findViewById(R.id.rl_right_tv_wrapper) as RelativeLayout?
        mIvRightWrapper = titleView?.findViewById(R.id.rl_right_iv_wrapper) as RelativeLayout?

        mTvTitle?.text = getTitleContent()



        mIvLeft = titleView?.findViewById(R.id.iv_left_icon) as ImageView?
        mIvRight = titleView?.findViewById(R.id.iv_right_icon) as ImageView?

        val leftIcon = getLeftIconDrawable()
        // With no drawable, the left icon keeps the visibility the layout gives it and gets no
        // click listener. By default that is the case unless addBackButton is set.
        if (leftIcon != null) {
            mIvLeft?.setImageDrawable(leftIcon)
            mRlLeft?.setOnClickListener { onLeftIconClick() }
            mIvLeft?.visibility = View.VISIBLE
        }

        val rightIconDrawable = getRightIconDrawable()
        // A right icon takes precedence, and the right text is only considered when
        // getRightIconDrawable returns null.
        if (rightIconDrawable != null) {
            mIvRight?.setImageDrawable(rightIconDrawable)
            mIvRightWrapper?.setOnClickListener({
                // When FastClickUtils.isFastClick() returns true the click is dropped. The text
                // button below has no such check.
                if (FastClickUtils.isFastClick()) {
                    return@setOnClickListener
                }

                onRightIconClick()

            })
            mIvRightWrapper?.visibility = View.VISIBLE
        } else {
            val rightTextContent = getRightTextViewContent()
            // The default empty string keeps the right text and its wrapper hidden.
            if (!TextUtils.isEmpty(rightTextContent)) {
                mTvRight?.text = rightTextContent
                mTvRight?.setTextColor(getRightTextColor())
                mTvRight?.visibility = View.VISIBLE
                mRlRight?.visibility = View.VISIBLE
                mRlRight?.setOnClickListener {
                    onRightIconClick()
                }
            }
        }


        // Appended as the last child of rootView, so the caller's root layout decides where the
        // bar sits.
        rootView.addView(titleView)

    }


    open fun onRightIconClick() {}

    fun setTitleContent(title: String) {
        mTvTitle?.text = title
    }

    open fun getLeftIconDrawable(): Drawable? {
        if (addBackButton) {
            // Requires an attached context.
            return context!!.resources.getDrawable(R.mipmap.arrow_left_60_gray)
        }
        return null
    }

    open fun onLeftIconClick() {
        if (addBackButton) {
            // When hosted by YYFragmentActivity, its onBackPressed lets the top YYFragment's
            // onBackPress handle the press first.
            activity?.onBackPressed()
        }
    }

    open fun getRightTextColor(): Int {
        return UIUtils.getColor(R.color.basicBlue)
    }

    open fun getTitleContent(): String {
        return ""
    }

    open fun getRightIconDrawable(): Drawable? {
        return null
    }

    open fun getRightTextViewContent(): String {
        return ""
    }

    /**
     * Re-reads getTitleContent, for subclasses whose title depends on state that changed after the
     * bar was built.
     */
    fun updateTitle() {
        mTvTitle?.text = getTitleContent()
    }

}
