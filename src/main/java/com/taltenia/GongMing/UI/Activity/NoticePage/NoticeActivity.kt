/*
 * Hosts one NoticeFragment: onCreate sets swipe-back and fade flags before super.onCreate,
 * inflates the layout and attaches a new fragment, then reads the extra stored under
 * "NoticeActivity" and passes it on as the fragment's data source.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class NoticeActivity : YYFragmentActivity() {

    var dataSource: NoticeFragmentDataSource? = null

    private var noticeFragment: NoticeFragment? = null

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {

        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = true

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_page)

        noticeFragment = NoticeFragment()
        addFragmentToView(R.id.yy_detail_root, noticeFragment!!)

        val extra = IntentExtraManager.fetchExtra("NoticeActivity")
        // Unlike the cast in NewBookActivity, this type check leaves dataSource null when the
        // extra is missing or of another type, rather than throwing.
        if (extra is NoticeFragmentDataSource) {
            dataSource = extra
        }

        noticeFragment?.dataSource = dataSource
    }

    // endregion
}
