/*
 * Hosts the Find tab's own fragment stack. onCreate places FindFragment, built with two null
 * arguments, in yy_wrap_find_fl_root of the child fragment manager, and onCreateView only inflates
 * fragment_wrap_find, the layout holding that container.
 */
package com.taltenia.GongMing.UI.Activity.Find

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragment

/**
 * The Find tab. FindFragment comes first, and the pages it opens are stacked over it in the same
 * container of the child fragment manager, so back pops them.
 */
class WrapFindFragment : YYFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored child fragment manager brings its fragments back itself.
        if (savedInstanceState == null) {
            // Added before this fragment has a view; the child manager creates FindFragment's view
            // once the container exists.
            childFragmentManager.beginTransaction()
                    .add(R.id.yy_wrap_find_fl_root, FindFragment.newInstance(null, null))
                    .commit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wrap_find, container, false)
    }
}
