/*
 * Shows a CheckInviteCodeFragment inside a single activity. It sets the base activity's display
 * flags, loads the shared new-text-card layout, then adds the fragment into that layout's
 * container.
 */
package com.taltenia.GongMing.UI.Activity.CreateCardPage

import android.os.Bundle
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class CheckInviteCodeActivity : YYFragmentActivity() {

    // MARK: - properties

    private lateinit var codeFragment: CheckInviteCodeFragment

    // MARK: - override functions

    override fun onCreate(savedInstanceState: Bundle?) {
        // These flags are assigned before super.onCreate, so they already hold whatever the base
        // class does during its own onCreate.
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_textcard)

        codeFragment = CheckInviteCodeFragment()
        addFragmentToView(R.id.yy_nt_fragment_container, codeFragment)
    }

}
