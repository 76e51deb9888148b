/*
 * Forwards error messages to Android's Log.e under the given tag.
 */
package com.taltenia.GongMing.Utils

import android.util.Log

object LogUtils {

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
