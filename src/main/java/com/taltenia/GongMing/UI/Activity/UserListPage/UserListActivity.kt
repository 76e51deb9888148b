/*
 * Shows a single UserListFragment as the page content and gives it the UserListDataSource fetched
 * from IntentExtraManager under the key "UserListActivity". If that extra is missing or of another
 * type, the fragment receives null.
 */
package com.taltenia.GongMing.UI.Activity.UserListPage

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class UserListActivity : YYFragmentActivity() {
    private lateinit var userListFragment: UserListFragment
    var dataSource: UserListDataSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userlist)
        userListFragment = UserListFragment()
        addFragmentToView(R.id.yy_ul_activity_root, userListFragment)

        val d = IntentExtraManager.fetchExtra("UserListActivity")
        if (d is UserListDataSource) {
            this.dataSource = d
        }

        // The fragment is created and added before this assignment, so it only gets its data
        // source afterwards, and the value may be null.
        this.userListFragment.dataSource = this.dataSource
    }

}
