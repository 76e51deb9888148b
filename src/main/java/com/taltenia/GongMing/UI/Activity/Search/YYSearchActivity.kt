/*
 * Hosts a single search fragment in the activity_search layout, with swipe-back and push
 * transitions turned on and the slide and fade animations turned off.
 */
package com.taltenia.GongMing.UI.Activity.Search

import android.os.Bundle

import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class YYSearchActivity : YYFragmentActivity() {

    private lateinit var searchFragment: YYSearchFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // All flags are assigned before super.onCreate, so they are already set when the base
        // class's onCreate runs.
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = false
        usePushAnimation = true
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)
        searchFragment = YYSearchFragment()
        addFragmentToView(R.id.yy_search_activity_root, searchFragment)
    }
}
