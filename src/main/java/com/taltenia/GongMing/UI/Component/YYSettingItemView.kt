/*
 * A settings row with left text and, by style, either right text plus an image or a switch, with
 * optional top and bottom divider lines. Each property setter writes through to the child views
 * found in initView. Both constructors call initView first, so attribute values set afterwards
 * reach the views. Property initializers run while those views are still null, so their defaults
 * change no view until a setter is called again.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.taltenia.GongMing.R
import org.jetbrains.anko.sdk25.coroutines.onClick

class YYSettingItemView : FrameLayout {

    var leftText: String? = null
        set(value) {
            field = value
            leftTextView?.text = value
        }
    var rightText: String? = null
        set(value) {
            field = value
            rightTextView?.text = value
        }

    /**
     * Values other than the two constants change no visibility.
     */
    var style: Int = Style_TextAndImage
        set(value) {
            field = value
            if (value == Style_TextAndImage) {
                rightTextView?.visibility = View.VISIBLE
                rightImageView?.visibility = View.VISIBLE
                switchView?.visibility = View.GONE
            } else if (value == Style_Switch) {
                rightTextView?.visibility = View.GONE
                rightImageView?.visibility = View.GONE
                switchView?.visibility = View.VISIBLE
            }
        }


    var rightTextView: TextView? = null
    /**
     * Called from a click on the whole row.
     */
    var onSelect: (() -> Unit)? = null
    /**
     * Receives the switch's opened state as read just after it is clicked.
     */
    var onSwitchChanged: ((isOn: Boolean) -> Unit)? = null

    var showTopLine: Boolean = true
        set(value) {
            field = value
            topLine?.visibility = if (value) View.VISIBLE else View.GONE
        }
    var showBottomLine: Boolean = false
        set(value) {
            field = value
            bottomLine?.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * The getter reads the switch itself, not the stored field, and throws if no switch view was
     * found.
     */
    var switchIsOn: Boolean = false
        set(value) {
            field = value
            switchView?.setOpened(value)
        }
        get() {
            return switchView?.isOpened()!!
        }

    private var leftTextView: TextView? = null
    private var rightImageView: ImageView? = null
    private var switchView: SwitchView? = null

    private var topLine: View? = null
    private var bottomLine: View? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initView(context)
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.YYSettingItemView)
        leftText = array.getString(R.styleable.YYSettingItemView_yyst_1_leftText)
        rightText = array.getString(R.styleable.YYSettingItemView_yyst_2_rightText)
        style = array.getInt(R.styleable.YYSettingItemView_yyst_3_style, Style_TextAndImage)
        // The XML default here is false, while the property starts at true.
        showTopLine = array.getBoolean(R.styleable.YYSettingItemView_yyst_4_showTopLine, false)
        showBottomLine = array.getBoolean(R.styleable.YYSettingItemView_yyst_5_showBottomLine, false)
        array.recycle()
    }

    private fun initView(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.ui_setting_item, null)
        leftTextView = rootView?.findViewById<TextView>(R.id.yy_setting_item_left_textview)
        rightTextView = rootView?.findViewById<TextView>(R.id.yy_st_item_right_textview)
        rightImageView = rootView?.findViewById<ImageView>(R.id.yy_st_item_right_imageview)
        switchView = rootView?.findViewById<SwitchView>(R.id.yy_st_item_switch)
        topLine = rootView?.findViewById<View>(R.id.yy_settting_item_top_line)
        bottomLine = rootView?.findViewById<View>(R.id.yy_settting_item_bottom_line)
        // Anko's coroutine onClick runs the handler in a coroutine on the UI thread.
        onClick {
            onSelect?.invoke()
        }
        switchView?.onClick {
            // Reports false if the switch view is missing.
            onSwitchChanged?.invoke(switchView?.isOpened() ?: false)
        }
        // Row height comes from the dimension resource, truncated to whole pixels.
        addView(rootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimension(R.dimen.st_item_height).toInt()))
    }

    companion object {
        /**
         * These values match the integers read from the yyst_3_style attribute.
         */
        val Style_TextAndImage = 0
        val Style_Switch = 1
    }
}
