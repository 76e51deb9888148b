/*
 * Hosts a single settings fragment inside the activity_userlist layout's yy_ul_activity_root
 * container, with swipe-back and push transitions turned on.
 */
package com.taltenia.GongMing.UI.Activity.Setting

import android.os.Bundle

import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class YYSettingActivity : YYFragmentActivity() {
    private lateinit var settingFragment: YYSettingFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // These flags come before super.onCreate, so the base class's onCreate already sees them.
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = false
        usePushAnimation = true
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_userlist)
        settingFragment = YYSettingFragment()
        addFragmentToView(R.id.yy_ul_activity_root, settingFragment)
    }
}
