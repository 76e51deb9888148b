/*
 * Both constructors run commonInit, so a view made in code and one inflated from XML get the same
 * settings. Copying of links on long press is off until the owner calls addLongPressGesture, which
 * installs a long-click listener that reads hitTestResult at the moment of the press.
 */
package com.taltenia.GongMing.UI.Component

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView set up for the web page and the card views: JavaScript and DOM storage on, file access for
 * the card template in the assets, no scroll bars.
 */
open class BaseWebView : WebView {

    constructor(context: Context) : super(context) {
        commonInit()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        commonInit()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun commonInit() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    /**
     * A long press on a link or an image copies its address; any other long press is left to the
     * WebView.
     */
    fun addLongPressGesture() {
        setOnLongClickListener {
            val result = hitTestResult
            val address = result.extra
            when (result.type) {
                HitTestResult.SRC_ANCHOR_TYPE, HitTestResult.IMAGE_TYPE, HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                    // A link or image hit with no address returns false, so the WebView's usual
                    // long press runs.
                    if (address == null) return@setOnLongClickListener false
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("url", address))
                    YYToast.makeText(context, "已复制链接", 1000).show()
                    // True consumes the long press, so no selection or context menu follows the
                    // copy.
                    true
                }
                else -> false
            }
        }
    }
}
