/*
 * Opens a screen that hosts one NewBookFragment: onCreate takes a NewBookDataSource stored under
 * the key "NewBookActivity", sets the base class's display flags before super.onCreate, then hands
 * that data source to a new fragment attached to the root view.
 */
package com.taltenia.GongMing.UI.Activity.NewBook

import android.os.Bundle
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class NewBookActivity : YYFragmentActivity() {

    private var dataSource: NewBookDataSource? = null
    private var newBookFragment: NewBookFragment? = null

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {

        // A null extra passes the nullable cast and leaves dataSource null; an extra of another
        // type throws ClassCastException.
        dataSource = IntentExtraManager.fetchExtra("NewBookActivity") as NewBookDataSource?

        swipeBackEnable = true
        useSlideActivityAnimation = false
        transparentStatusBar = false

        useFadeAnimation = true

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_book)

        newBookFragment = NewBookFragment()
        newBookFragment?.dataSource = dataSource
        addFragmentToView(R.id.yy_new_book_root, newBookFragment!!)
    }

    // endregion

}
