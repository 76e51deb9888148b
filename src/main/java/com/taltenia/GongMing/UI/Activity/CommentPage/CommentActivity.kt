/*
 * Opens the comment screen: a CommentActivityDataSource is fetched by the "CommentActivity" key,
 * transition and swipe-back flags are set, the layout is inflated, and a new CommentFragment
 * holding that data source is added to the root view.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class CommentActivity : YYFragmentActivity() {

    private var commentFragment: CommentFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra casts to null here, so the fragment then receives a null dataSource.
        val dataSource = IntentExtraManager.fetchExtra("CommentActivity") as CommentActivityDataSource?

        swipeBackEnable = true
        transparentStatusBar = false
        useFadeAnimation = false
        useSlideActivityAnimation = true
        usePushAnimation = true

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        commentFragment = CommentFragment()
        commentFragment?.dataSource = dataSource
        addFragmentToView(R.id.yy_cm_activity_root, commentFragment)
    }
}
