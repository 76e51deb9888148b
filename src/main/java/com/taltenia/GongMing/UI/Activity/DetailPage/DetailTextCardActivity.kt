/*
 * Shows a text card detail screen by adding a DetailTextCardFragment into the activity's layout
 * and handing it a TagTextCardListDataSource. The source comes from IntentExtraManager under this
 * activity's key when present; otherwise a new empty source is kept.
 */
package com.taltenia.GongMing.UI.Activity.DetailPage

import android.os.Bundle
import android.support.v4.app.Fragment

import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class DetailTextCardActivity : YYFragmentActivity() {

    private var detailTextCardFragment: DetailTextCardFragment? = null
    var dataSource: TagTextCardListDataSource = TagTextCardListDataSource()

    /**
     * The four flags are set before super.onCreate, so they already hold these values when the
     * base class's onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = true
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detail_page)
        detailTextCardFragment = DetailTextCardFragment()
        this.addFragmentToView(R.id.yy_detail_root, detailTextCardFragment as Fragment, false)

        (IntentExtraManager.fetchExtra("DetailTextCardActivity") as? TagTextCardListDataSource)?.let {
            dataSource = it
        }
        // The fragment gets the source only after it has been added to the view.
        detailTextCardFragment?.dataSource = dataSource
    }

}
