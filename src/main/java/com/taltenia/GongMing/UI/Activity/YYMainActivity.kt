/*
 * Activity that hosts YYHomepageFragment and routes back presses to the top fragment, otherwise
 * moving the task to the background. On creation it ignores saved fragment state, adds a fresh
 * home page, and schedules push registration after 1000 ms and a blacklist check after 2000 ms.
 * Each resume passes the time since the previous resume to several managers. It then opens a
 * pending splash URL once, after 1200 ms. A FinishMainActivity event closes the activity.
 */
package com.taltenia.GongMing.UI.Activity

import android.content.Intent
import android.os.Bundle

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.CodeManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.FinishMainActivity
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Launch.SplashManager
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.base.YYFragment
import com.taltenia.GongMing.UI.base.YYFragmentActivity
import com.taltenia.GongMing.common.YYActivityTaskManager
import com.taltenia.GongMing.push.YYPushHandler

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class YYMainActivity : YYFragmentActivity() {
    /**
     * Starts at 0, so the duration on the first resume equals the current epoch milliseconds.
     */
    private var lastResumeTime = 0L
    private var mHomepageFragment: YYHomepageFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        swipeBackEnable = false
        useSlideActivityAnimation = false
        transparentStatusBar = false
        // The pages are not restored: a new home page is added below, so a restored one would stay
        // under it.
        super.onCreate(null)
        setContentView(R.layout.yy_activity_main)
        val ev = EventBus.getDefault()
        // Sticky events are cleared and the activity order is reversed only when the activity is
        // recreated from saved state.
        if (savedInstanceState != null) {
            ev.removeAllStickyEvents()
            //restoring from saved state: reverse the recorded activity order
            YYActivityTaskManager.reverseActivities()
        }

        mHomepageFragment = YYHomepageFragment()
        addFragmentToView(R.id.yy_main_rootview, mHomepageFragment!!)
        asyncUIDelay({
            YYPushHandler.register()
        }, 1000)
        asyncUIDelay({
            val user = AccountManager.getSharedInstance().user
            user?.checkBlack()
        }, 2000)
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        val duration = now - lastResumeTime
        lastResumeTime = now
        CodeManager.isInvited
        CMDManager.getSharedInstance().tryRefreshFromServer(duration)
        FeedManager.tryGetNewFeedsCount(duration)
        NoticeManager.doRequestNewNotiCountWithCompletion {  }
        SplashManager.tryPullSplashItems()
        asyncUIDelay({
            // Example: a non-empty tmpDelayLoadUrl opens YYWebPageActivity, with the data source
            // handed over through IntentExtraManager under "YYWebPageActivity". The URL is then
            // cleared so a later resume does not open it again. A null or empty URL is skipped.
            if (SplashManager.tmpDelayLoadUrl != null && SplashManager.tmpDelayLoadUrl!!.isNotEmpty()) {
                val dataSource = YYWebPageDataSource().apply {
                    this.url = SplashManager.tmpDelayLoadUrl!!
                }
                IntentExtraManager.addExtra("YYWebPageActivity", dataSource)
                val web = Intent(this, YYWebPageActivity::class.java)
                startActivity(web)
                SplashManager.tmpDelayLoadUrl = null
            }
        }, 1200)
        YYPushHandler.processCurMessage(this)
    }

    override fun onPause() {
        super.onPause()
        // Stores the feed position whenever the activity leaves the foreground.
        FeedManager.saveCurIndex()
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        // Only the most recently added fragment in the activity's manager gets the chance to
        // consume the back press.
        val topFragment = fragments.last()
        if (topFragment is YYFragment && topFragment.onBackPress()) {
            //消化back键
            return
        } else {
            //back到手机桌面
            if (!moveTaskToBack(false)) {
                // Reached when moveTaskToBack returns false, which happens when this activity is
                // not the root of its task, so it closes instead.
                finish()
            }
        }
    }

    /**
     * Runs on the main thread and closes this activity whenever the event is received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFinishActivityEvent(event: FinishMainActivity) {
        finish()
    }
}
