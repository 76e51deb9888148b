/*
 * Options that CollectActivity reads and hands to its fragment; by default a Collect screen with
 * fade animation rather than slide.
 */
package com.taltenia.GongMing.UI.Activity.CollectPage

import com.taltenia.GongMing.Beans.BaseTextCard

class CollectActivityConfig {
    var textCard: BaseTextCard? = null
    var activityType = CollectActivityType.Collect
    var fragmentSwipeBackEnable = false
    var useSlideActivityAnimation = false
    var useFadeAnimation = true
    var title: String? = null
    var selectedBookId: String? = null
}
