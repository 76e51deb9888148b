/*
 * Opens the collect screen. It takes a CollectActivityConfig from an intent extra, or keeps the
 * default, and sets the base activity's animation and swipe flags from it. It then inflates the
 * layout and hosts a CollectFragment that gets the same config object.
 */
package com.taltenia.GongMing.UI.Activity.CollectPage

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class CollectActivity : YYFragmentActivity() {

    var config = CollectActivityConfig()
    private var collectFragment: CollectFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val configFromExtra = IntentExtraManager.fetchExtra("CollectActivity")
        // Any other extra type, or no extra, leaves the default config in place.
        if (configFromExtra is CollectActivityConfig) {
            config = configFromExtra
        }
        swipeBackEnable = true
        useSlideActivityAnimation = config.useSlideActivityAnimation
        transparentStatusBar = false
        useFadeAnimation = config.useFadeAnimation

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)

        collectFragment = CollectFragment()
        collectFragment?.config = config
        addFragmentToView(R.id.yy_collect_root, collectFragment)
    }
}
