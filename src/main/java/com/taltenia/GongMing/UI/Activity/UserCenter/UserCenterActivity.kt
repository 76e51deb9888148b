/*
 * Opens a user's center page: it reads the User handed over through IntentExtraManager and hosts a
 * UserCenterFragment given that user, a back button and autoRefresh.
 */
package com.taltenia.GongMing.UI.Activity.UserCenter

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class UserCenterActivity: YYFragmentActivity() {
    private var user: User? = null

    private var userCenterFragment: UserCenterFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        super.onCreate(savedInstanceState)

        // The as User? cast turns a missing extra into null but throws ClassCastException when the
        // extra has another type.
        this.user = IntentExtraManager.fetchExtra("UserCenterActivity") as User?
        setContentView(R.layout.activity_user_center)

        userCenterFragment = UserCenterFragment()
        userCenterFragment?.addBackButton = true
        userCenterFragment?.user = user
        userCenterFragment?.autoRefresh = true
        addFragmentToView(R.id.usercenter_activity_root, userCenterFragment)

    }
}
