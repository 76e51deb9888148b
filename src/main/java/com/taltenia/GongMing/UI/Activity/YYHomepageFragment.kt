/*
 * Hosts four tab pages as child fragments beneath a toolbar fragment. Each page is created the
 * first time its tab is selected and is only shown or hidden afterwards. The toolbar drives the
 * switch through two callbacks set in onCreateView: tabWillBeHide hides the outgoing page, and
 * tabWillBeShow records the new position and shows the incoming one. mCurrentTabPosition is shared
 * by those callbacks and by onBackPress, which uses it to choose the page whose child back stack
 * it pops. A received JumpToHomePageEvent asks the toolbar to select the user-center tab.
 */
package com.taltenia.GongMing.UI.Activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.JumpToHomePageEvent
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Find.WrapFindFragment
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragment
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragmentDataSource
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeListType
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterFragment
import com.taltenia.GongMing.UI.Activity.fragments.YYToolbarFragment
import com.taltenia.GongMing.UI.base.YYFragment

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class YYHomepageFragment : YYFragment() {
    /**
     * Index of the selected tab, 0 to 3. The show callback overwrites it only after saving the old
     * value, so a repeated tap on the same tab can be detected.
     */
    private var mCurrentTabPosition = 0
    private var mRootView: RelativeLayout? = null
    private var mToolbarFragment: YYToolbarFragment? = null
    private var mHomeFragment: HomeFragment? = null
    private var mWrapFindFragment: WrapFindFragment? = null
    private var mMessageFragment: NoticeFragment? = null
    private var mUserCenterFragment: UserCenterFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_homepage, container, false) as? RelativeLayout

        mToolbarFragment = YYToolbarFragment()
        // Example: tapping tab 0 while on tab 0 gives oldPosition == position, so the home page is
        // force-refreshed when needForceRefresh is true and scrolled back to position 0 otherwise.
        // Switching from tab 2 to tab 0 only shows the home page.
        mToolbarFragment?.tabWillBeShow = { position, needForceRefresh ->
            val oldPosition = mCurrentTabPosition
            mCurrentTabPosition = position
            when(position) {
                0->{
                    showHomeFragment()
                    if (needForceRefresh && oldPosition == position) {
                        mHomeFragment?.forceRefresh()
                    } else if(oldPosition == position) {
                        mHomeFragment?.scrollToPosition(0)
                    }
                }
                1->{
                    showFindFragment()
                }
                2->{
                    showMessageFragment()
                    // Unlike the home branch, the message page refreshes whenever asked, even when
                    // it was not already the selected tab.
                    if (needForceRefresh) {
                        mMessageFragment?.forceRefresh()
                    }
                }
                3->{
                    showUserCenterFragment()
                }
            }
        }
        // Positions outside 0 to 3 match no branch, so nothing is hidden for them.
        mToolbarFragment?.tabWillBeHide = { position ->
            when(position) {
                0->{
                    hideFragment(mHomeFragment)
                }
                1->{
                    hideFragment(mWrapFindFragment)
                }
                2->{
                    hideFragment(mMessageFragment)
                }
                3->{
                    hideFragment(mUserCenterFragment)
                }
            }
        }
        //先展示首页
        showHomeFragment()
        // The home page is added before the toolbar, so it is in the container when the toolbar
        // first appears.
        addToolbarFragment()

        // Keeps the recorded position in line with the home page shown just above.
        mCurrentTabPosition = 0
        return mRootView
    }

    /**
     * Returns true when it consumes the back press by popping the current page's child back stack.
     * It returns false when that page is null or holds at most one child fragment, which leaves
     * the activity to handle the press. It counts child fragments, not back-stack entries.
     */
    override fun onBackPress(): Boolean {
        val childFragments = getTopFragment()?.childFragmentManager?.fragments
        if (childFragments == null || childFragments.size <= 1) {
            return false
        } else {
            getTopFragment()?.childFragmentManager?.popBackStack()
            return true
        }
    }

    /**
     * Any position outside 0 to 3 falls back to the home page.
     */
    private fun getTopFragment(): YYFragment? {
        return when(mCurrentTabPosition) {
            0 -> mHomeFragment
            1 -> mWrapFindFragment
            2 -> mMessageFragment
            3 -> mUserCenterFragment
            else -> mHomeFragment
        }
    }

    /**
     * All four show methods follow one pattern: create the page once, add it on first use, show it
     * on later uses, then tell the chosen page it appeared and the other pages they disappeared.
     */
    private fun showHomeFragment() {
        if (mHomeFragment == null) {
            mHomeFragment = HomeFragment()
        }
        // isAdded separates the first display, which adds the fragment to the container, from
        // later ones, which show a fragment that was hidden, so one instance is not added twice.
        if (mHomeFragment?.isAdded == true) {
            showFragment(mHomeFragment)
        } else {
            addFragment(mHomeFragment)
        }
        mHomeFragment?.viewDidAppear()
        mWrapFindFragment?.viewDidDisappear()
        mMessageFragment?.viewDidDisappear()
        mUserCenterFragment?.viewDidDisappear()
    }

    private fun showFindFragment() {
        if (mWrapFindFragment == null) {
            mWrapFindFragment = WrapFindFragment()
        }
        if (mWrapFindFragment?.isAdded == true) {
            showFragment(mWrapFindFragment)
        } else {
            addFragment(mWrapFindFragment)
        }
        mWrapFindFragment?.viewDidAppear()
        mHomeFragment?.viewDidDisappear()
        mMessageFragment?.viewDidDisappear()
        mUserCenterFragment?.viewDidDisappear()
    }

    private fun showMessageFragment() {
        if (mMessageFragment == null) {
            mMessageFragment = NoticeFragment()
            // The notice list source is configured only when the page is first created. Later tab
            // switches reuse the same source.
            val datasource = NoticeFragmentDataSource()
            datasource.listType = NoticeListType.Notice
            datasource.autoRefresh = false
            mMessageFragment?.dataSource = datasource
        }
        if (mMessageFragment?.isAdded == true) {
            showFragment(mMessageFragment)
        } else {
            addFragment(mMessageFragment)
        }
        mMessageFragment?.viewDidAppear()
        mWrapFindFragment?.viewDidDisappear()
        mHomeFragment?.viewDidDisappear()
        mUserCenterFragment?.viewDidDisappear()
    }

    private fun showUserCenterFragment() {
        if (mUserCenterFragment == null) {
            mUserCenterFragment = UserCenterFragment()
            mUserCenterFragment?.isMyUserCenter = true
            // The user and book list are copied from AccountManager only once, at creation. Later
            // changes there are not passed on by this class.
            mUserCenterFragment?.user = AccountManager.getSharedInstance().user
            mUserCenterFragment?.booklist = AccountManager.getSharedInstance().booklist
        }
        if (mUserCenterFragment?.isAdded == true) {
            showFragment(mUserCenterFragment)
        } else {
            addFragment(mUserCenterFragment)
        }
        // Unlike the other show methods, this one notifies the pages that disappear before the
        // page that appears.
        mHomeFragment?.viewDidDisappear()
        mWrapFindFragment?.viewDidDisappear()
        mMessageFragment?.viewDidDisappear()
        mUserCenterFragment?.viewDidAppear()
    }

    private fun showFragment(mFragment: YYFragment?) {
        if (mFragment == null) return
        // Running pending transactions first makes sure earlier adds or hides have taken effect
        // before this one. commitAllowingStateLoss still commits after the state has been saved,
        // though such a change may not survive a restore.
        childFragmentManager.executePendingTransactions()
        childFragmentManager.beginTransaction().run {
            show(mFragment)
            commitAllowingStateLoss()
        }
    }

    private fun hideFragment(fragment: YYFragment?) {
        // Skips pages that were never created or never added. Unlike show, this method sends the
        // page its viewDidDisappear itself.
        if (fragment == null || !fragment.isAdded()) {
            return
        }
        childFragmentManager.executePendingTransactions()
        childFragmentManager.beginTransaction().run {
            hide(fragment)
            commitAllowingStateLoss()
        }
        fragment.viewDidDisappear()
    }

    private fun addFragment(mFragment: YYFragment?) {
        if (mFragment == null) return
        childFragmentManager.executePendingTransactions()
        childFragmentManager.beginTransaction().run {
            // The tag is the instance's hash code as a string, so each page gets its own tag.
            add(R.id.yy_homepage_fl_container, mFragment, mFragment.hashCode().toString())
            commitAllowingStateLoss()
        }
    }

    private fun addToolbarFragment() {
        if (mToolbarFragment == null) return
        childFragmentManager.executePendingTransactions()
        childFragmentManager.beginTransaction().run {
            add(R.id.yy_homepage_fl_toolbar, mToolbarFragment!!, mToolbarFragment.hashCode().toString())
            commitAllowingStateLoss()
        }
    }

    /**
     * Runs on the main thread because selecting a tab triggers fragment transactions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveJumpHomePageEvent(jumpToHomePageEvent: JumpToHomePageEvent) {
        mToolbarFragment?.selectUserCenter()
    }
}
