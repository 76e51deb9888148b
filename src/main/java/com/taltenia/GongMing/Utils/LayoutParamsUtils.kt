/*
 * Copies RelativeLayout params into a new object, so the copy can be changed or given to another
 * view while the source stays as it was.
 */
package com.taltenia.GongMing.Utils

import android.view.ViewGroup
import android.widget.RelativeLayout

object LayoutParamsUtils {

    // The copy constructor (API 19, the minSdk) keeps size, margins and rules.
    fun copy(source: RelativeLayout.LayoutParams): ViewGroup.LayoutParams {
        return RelativeLayout.LayoutParams(source)
    }
}
