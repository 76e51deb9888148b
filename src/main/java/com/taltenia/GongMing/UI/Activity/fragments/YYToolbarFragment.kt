/*
 * Runs a bottom toolbar with four tabs and a create button. Each tab tap goes through
 * onTabSelected. It reports the chosen tab and its red-dot state to tabWillBeShow, and reports the
 * old tab to tabWillBeHide when the selection changes. It then records the new position and
 * redraws the icons. The home and message red dots follow the current counts in FeedManager and
 * NoticeManager. They are refreshed from EventBus events on the main thread, and once about 100 ms
 * after the view is created. The create button opens either the text-card screen or an invite-code
 * check.
 */
package com.taltenia.GongMing.UI.Activity.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.CodeManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.GotNewNoticeEvent
import com.taltenia.GongMing.Beans.NewFeedsCountEvent
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.CreateCardPage.CheckInviteCodeActivity
import com.taltenia.GongMing.UI.Activity.CreateCardPage.NewTextCardActivity
import com.taltenia.GongMing.UI.Component.YYRedDotView
import com.taltenia.GongMing.UI.base.YYFragment
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.scaleAnimation

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick

class YYToolbarFragment : YYFragment() {

    private var mRootView: RelativeLayout? = null

    /**
     * Starts at 0, so the first switch to another tab reports tab 0 to tabWillBeHide even if no
     * tab was ever tapped.
     */
    private var mCurrentPosition = 0

    /**
     * Fires on every selection, including a tap on the tab that is already selected.
     */
    var tabWillBeShow: ((position: Int, isRedDotShowing: Boolean) -> Unit)? = null

    /**
     * Receives the previous position, and only when the selection actually changes.
     */
    var tabWillBeHide: ((position: Int) -> Unit)? = null

    private var homeRedDot: YYRedDotView? = null

    private var userRedDot: YYRedDotView? = null

    private var noticeRedDot: YYRedDotView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is kept in a field so the click handlers and red dots can be wired up before
        // the view is returned; the icon methods later reach it through view!!.
        mRootView = inflater.inflate(R.layout.fragment_toolbar, container, false) as RelativeLayout

        mRootView?.findViewById<RelativeLayout>(R.id.yy_toolbar_rl_tab_home)?.onClick {
            onTabSelected(0)
        }

        mRootView?.findViewById<RelativeLayout>(R.id.yy_toolbar_rl_tab_find)?.onClick {
            onTabSelected(1)
        }

        mRootView?.findViewById<RelativeLayout>(R.id.yy_toolbar_rl_tab_message)?.onClick {
            onTabSelected(2)
        }

        mRootView?.findViewById<RelativeLayout>(R.id.yy_toolbar_rl_tab_user_center)?.onClick {
            selectUserCenter()
        }

        mRootView?.findViewById<RelativeLayout>(R.id.yy_toolbar_rl_tab_plus)?.onClick {

            // Taps that FastClickUtils reports as too quick after an earlier one are dropped, so
            // the create flow is not started again.
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }

            onNewTextCardSelected()

        }

        homeRedDot = YYRedDotView(UIUtils.getContext())
        homeRedDot?.attachToView(mRootView?.findViewById(R.id.yy_toolbar_iv_tab_home))
        // dip2Px converts the dp margins to pixels; the user-center dot keeps the default margin
        // set by YYRedDotView.
        homeRedDot?.setDotMargin(UIUtils.dip2Px(-4), UIUtils.dip2Px(-4))

        userRedDot = YYRedDotView(UIUtils.getContext())
        userRedDot?.attachToView(mRootView?.findViewById(R.id.yy_toolbar_iv_tab_user_center))

        noticeRedDot = YYRedDotView(UIUtils.getContext())
        noticeRedDot?.attachToView(mRootView?.findViewById(R.id.yy_toolbar_iv_tab_message))
        noticeRedDot?.setDotMargin(UIUtils.dip2Px(-4), UIUtils.dip2Px(-4))

        // Calls the event handlers directly with the current counts, so the dots are right even if
        // no event arrives after the view exists. The handlers ignore the event payload and read
        // the managers instead.
        asyncUIDelay({

            onFeedsCountEvent(NewFeedsCountEvent(FeedManager.newFeedsCount))

            onNoticeCountEvent(GotNewNoticeEvent(NoticeManager.newNoticeCount()))

        }, 100)

        return mRootView
    }

    fun selectUserCenter() {
        onTabSelected(3)
    }

    /**
     * Order matters: tabWillBeShow runs before mCurrentPosition changes. Example: at tab 0,
     * tapping tab 2 calls tabWillBeShow(2, noticeRedDot.isShowing), then tabWillBeHide(0), stores
     * 2 and switches to the message icons. Tapping tab 2 again only calls tabWillBeShow.
     */
    fun onTabSelected(selectedPosition: Int) {

        when (selectedPosition) {
            0 -> {
                // The !! needs onCreateView to have created the dots first; calling this before
                // the view is built throws.
                tabWillBeShow?.invoke(selectedPosition, homeRedDot!!.isShowing)
            }
            3 -> {
                tabWillBeShow?.invoke(selectedPosition, userRedDot!!.isShowing)
            }
            2 -> {
                tabWillBeShow?.invoke(selectedPosition, noticeRedDot!!.isShowing)
            }
            else -> {
                // Covers position 1, which has no red dot, and any other value. Such a value is
                // still stored as the current position, but no icon changes.
                tabWillBeShow?.invoke(selectedPosition, false)
            }
        }

        if (mCurrentPosition != selectedPosition) {
            tabWillBeHide?.invoke(mCurrentPosition)
        }
        mCurrentPosition = selectedPosition

        when (selectedPosition) {
            0 -> {
                onHomeSelected()
            }
            1 -> {
                onFindSelected()
            }
            2 -> {
                onMessageSelected()
            }
            3 -> {
                onUserCenterSelected()
            }
            else -> {

            }
        }
    }

    /**
     * Each selection method resets all four icons, filled for the chosen tab and outline for the
     * rest, so the result never depends on which tab was shown before. It may only run while the
     * fragment has a view.
     */
    private fun onHomeSelected() {
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_home).imageResource = R.mipmap.home_fill_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_find).imageResource = R.mipmap.search_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_message).imageResource = R.mipmap.icon_charbubble_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_user_center).imageResource = R.mipmap.user_line_64_gray


        val targetImageView = view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_home)
        startShowAnimation(targetImageView)

    }

    private fun onFindSelected() {
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_home).imageResource = R.mipmap.home_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_find).imageResource = R.mipmap.search_fill_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_message).imageResource = R.mipmap.icon_charbubble_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_user_center).imageResource = R.mipmap.user_line_64_gray

        val targetImageView = view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_find)
        startShowAnimation(targetImageView)

    }

    private fun onMessageSelected() {
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_home).imageResource = R.mipmap.home_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_find).imageResource = R.mipmap.search_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_message).imageResource = R.mipmap.icon_charbubble_fill_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_user_center).imageResource = R.mipmap.user_line_64_gray

        val targetImageView = view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_message)
        startShowAnimation(targetImageView)

    }

    private fun onUserCenterSelected() {
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_home).imageResource = R.mipmap.home_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_find).imageResource = R.mipmap.search_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_message).imageResource = R.mipmap.icon_charbubble_line_64_gray
        view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_user_center).imageResource = R.mipmap.user_fill_64_gray

        val targetImageView = view!!.findViewById<ImageView>(R.id.yy_toolbar_iv_tab_user_center)
        startShowAnimation(targetImageView)

    }

    private fun onNewTextCardSelected() {
        // An invite code is only required while CMD_XC is set to 1
        if (if (CMDManager.getSharedInstance().integerValueForCMD("CMD_XC", 1) == 1) CodeManager.isInvited else true) {
            startActivity(Intent(activity, NewTextCardActivity::class.java))
        } else {
            // Reached only when CMD_XC is 1 and CodeManager.isInvited is false.
            startActivity(Intent(activity, CheckInviteCodeActivity::class.java))
        }
    }

    private fun startShowAnimation(view: View) {
        // Scales the icon between 1f and 1.25f; the completion lambda is empty, so nothing follows
        // the animation.
        scaleAnimation(view, 1f, 1.25f, 250, 1, 2) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedsCountEvent(feedsCountEvent: NewFeedsCountEvent) {
        if (FeedManager.newFeedsCount > 0) {
            homeRedDot?.show()
        } else {
            homeRedDot?.hide()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoticeCountEvent(noticeEvent: GotNewNoticeEvent) {
        if (NoticeManager.newNoticeCount() > 0) {
            noticeRedDot?.show()
        } else {
            noticeRedDot?.hide()
        }
    }
}
