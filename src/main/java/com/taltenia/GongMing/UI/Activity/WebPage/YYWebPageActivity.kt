/*
 * Hosts a YYWebPageFragment in the root container of the activity_userlist layout and hands it the
 * YYWebPageDataSource stored under the "YYWebPageActivity" key in IntentExtraManager.
 */
package com.taltenia.GongMing.UI.Activity.WebPage

import android.os.Bundle

import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class YYWebPageActivity : YYFragmentActivity() {


    private var yyWebPageFragment: YYWebPageFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // These flags are assigned before super.onCreate, so they already hold these values while
        // the base class's onCreate runs.
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = false
        usePushAnimation = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userlist)

        yyWebPageFragment = YYWebPageFragment()
        addFragmentToView(R.id.yy_ul_activity_root, yyWebPageFragment)

        val data = IntentExtraManager.fetchExtra("YYWebPageActivity")
        // A missing extra, or one of another type, leaves the fragment's dataSource null.
        if (data is YYWebPageDataSource) {
            yyWebPageFragment?.dataSource = data
        }
    }
}
