/*
 * Shows a list of text cards by adding a list fragment and giving it a data source. The data
 * source is an empty default unless an extra stored under the key "TagTextCardListActivity" holds
 * one. The fragment is added first and receives its data source afterwards.
 */
package com.taltenia.GongMing.UI.Activity.TagCardListPage

import android.os.Bundle

import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class TagTextCardListActivity : YYFragmentActivity() {

    private var dataSource: TagTextCardListDataSource
    private lateinit var mTagTextCardListFragment: TagTextCardListFragment

    init {
        // Set in init so dataSource is never null; it stays this blank instance when no matching
        // extra exists.
        dataSource = TagTextCardListDataSource()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false
        useFadeAnimation = true
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tag_card_list)
        mTagTextCardListFragment = TagTextCardListFragment()
        addFragmentToView(R.id.cardlist_rootview, mTagTextCardListFragment)

        // The data source is handed over by the launching screen
        val extra = IntentExtraManager.fetchExtra("TagTextCardListActivity")
        // A null extra or one of any other type is ignored, keeping the default.
        if(extra is TagTextCardListDataSource) {
            dataSource = extra
        }

        mTagTextCardListFragment?.dataSource = dataSource
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
