/*
 * Base fragment that stacks other fragments, handles back presses, and ties itself to EventBus and
 * MobclickAgent page analytics. openFragment adds a fragment over a container in this fragment's
 * host manager and records it on the back stack. onBackPress later unwinds that stack, first the
 * child manager and then the host's. EventBus registration spans onCreate to onDestroy, and page
 * timing spans onResume to onPause. Subclasses override the open hooks to change back handling or
 * to report their top class.
 */
package com.taltenia.GongMing.UI.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.taltenia.GongMing.Beans.SampleMessage
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.SwipeBackFragment.SwipeBackFragment
import com.umeng.analytics.MobclickAgent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("DEPRECATION")
open class YYFragment : SwipeBackFragment() {


    fun openFragment(fragment: YYFragment,
                     parentId: Int,
                     animationType: YYFragmentAnimationType) {
        // Uses the host's manager, so the new fragment becomes a sibling of this one. While this
        // fragment is detached the manager is null, and the safe calls skip every later step.
        val fragmentTransaction = fragmentManager?.beginTransaction()

        when (animationType) {
            // The four ids are enter, exit, pop enter and pop exit, so popping the entry plays the
            // reverse slide.
            YYFragmentAnimationType.SLIDE -> fragmentTransaction?.setCustomAnimations(R.anim.yy_fragment_target_slide_in,
                    R.anim.yy_fragment_source_slide_out,
                    R.anim.yy_fragment_source_slide_in,
                    R.anim.yy_fragment_target_slide_out)
            YYFragmentAnimationType.FADE -> fragmentTransaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        }

        // The same identity-hash string, e.g. "123456789", is both the fragment tag and the
        // back-stack entry name, so the entry can be found or popped by that name.
        val tagId = fragment.hashCode().toString()
        fragmentTransaction?.add(parentId, fragment, tagId)
        fragmentTransaction?.addToBackStack(tagId)
        // Commits even after the host state is saved, and such a change can be lost if the
        // activity is later restored.
        fragmentTransaction?.commitAllowingStateLoss()

    }

    open fun removeAllChildFragment(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pairs with unregister in onDestroy. onMessage below gives every subclass a @Subscribe
        // method, which EventBus register requires.
        EventBus.getDefault().register(this)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The key is Class.toString, e.g. "class com.taltenia.GongMing.UI.base.YYFragment", and it
        // must match the onPageEnd key in onPause.
        MobclickAgent.onPageStart(this.javaClass.toString())
    }

    override fun onPause() {
        super.onPause()

        MobclickAgent.onPageEnd(this.javaClass.toString())
    }

    open fun viewDidAppear() {
    }

    open fun viewDidDisappear() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: SampleMessage) {
        val info = event.info
    }


    open fun onBackPress(): Boolean {

        // Hiding an open keyboard consumes the press, so the first back only dismisses the
        // keyboard and a second back navigates.
        if (closeKeyBoard()) {
            return true
        }


        val manager = childFragmentManager

        // Child fragments are unwound first. With two or more of them, popBackStack pops the
        // newest child entry asynchronously.
        if (manager.fragments.size > 1) {
            this.childFragmentManager.popBackStack()
            return true
        } else {
            // More than one host back-stack entry means this fragment sits over another opened
            // one, e.g. two openFragment calls give a count of 2 and one is popped. Returning
            // false lets the activity finish.
            if (fragmentManager != null && fragmentManager!!.backStackEntryCount > 1) {
                fragmentManager?.popBackStack()
                return true
            }
        }

        return false
    }

    open fun fragmentCanGoBack(): Boolean {


        val manager = childFragmentManager

        // Counts fragments rather than back-stack entries as onBackPress does, so the two methods
        // can disagree.
        if (manager.fragments.size > 1) {
            return true
        } else {
            if (fragmentManager != null && fragmentManager!!.fragments.size > 1) {
                return true
            }
        }

        return false
    }

    open fun topFragmentClass(): Class<*> {

        return this.javaClass
    }

    open fun closeKeyBoard(): Boolean {
        val imm: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        if (imm != null) {
            // Returns true only when the keyboard was shown and is now hidden. Requires this
            // fragment's view to exist.
            return imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }

        return false
    }
}
