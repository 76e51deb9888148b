package com.taltenia.GongMing.Utils

/**
 *  防抖
 */
object FastClickUtils {

    var lastClickTime: Long = 0
    val DEFAULT_DELAY_TIME = 500

    // Returns true when called again within the delay; only a non-fast click updates lastClickTime
    fun isFastClick(delay:Int = DEFAULT_DELAY_TIME): Boolean {
        val flag: Boolean
        val currentClickTime = System.currentTimeMillis()
        // Shared by all callers. A gap of exactly delay ms counts as a normal click. Fast clicks
        // never move lastClickTime forward.
        if (currentClickTime - lastClickTime >= delay) {
            flag = false
            lastClickTime = currentClickTime
        } else {
            flag = true
        }
        return flag
    }
}
