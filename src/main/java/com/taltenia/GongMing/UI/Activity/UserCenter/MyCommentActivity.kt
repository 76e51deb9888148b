/*
 * Shows a user's comments: it takes a NoticeFragmentDataSource handed over through
 * IntentExtraManager under the "MyCommentActivity" key and passes it to a MyCommentFragment placed
 * in the detail page's root view.
 */
package com.taltenia.GongMing.UI.Activity.UserCenter

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragmentDataSource
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class MyCommentActivity: YYFragmentActivity() {

    private var myCommentFragment: MyCommentFragment? = null

    var dataSource: NoticeFragmentDataSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = true
        // The window flags are assigned before super.onCreate runs, so they already hold these
        // values while it runs.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_page)

        myCommentFragment = MyCommentFragment()
        addFragmentToView(R.id.yy_detail_root, myCommentFragment, false)

        val extra = IntentExtraManager.fetchExtra("MyCommentActivity")
        // A missing extra, or one of another type, leaves dataSource null, and the fragment then
        // gets null too; otherwise the activity and the fragment hold the same object.
        if (extra is NoticeFragmentDataSource) {
            dataSource = extra
        }
        myCommentFragment?.dataSource = dataSource
    }
}
