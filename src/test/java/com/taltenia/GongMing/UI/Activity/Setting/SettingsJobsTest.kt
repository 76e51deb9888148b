/*
 * Exercises the settings screen against the test backend. It covers clearing Glide's image cache
 * with a report of its size, the feedback row's unread mark and mail chooser, and the info rows
 * that open the web page screen. It also covers the version row and its long press, and logout.
 * Each test builds YYSettingActivity directly, and item finds a row by id. The logout test first
 * fills every kind of per-account state: notices, feeds, database rows, a like state, a config
 * flag and the push preferences. It then shows that logout empties each one and returns to the
 * launch screen.
 */
package com.taltenia.GongMing.UI.Activity.Setting

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import bramenix.kyle.library_third.GlideApp
import com.bumptech.glide.Glide
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.Beans.SystemConfigManager
import com.taltenia.GongMing.Beans.sysConf_HasShowHint_DetailPage
import com.taltenia.GongMing.Beans.YYFeedbackManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import com.taltenia.GongMing.UI.Activity.MainScreenTesting
import com.taltenia.GongMing.UI.Activity.MainScreenTesting.ServerUser
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Component.YYSettingItemView
import com.taltenia.GongMing.db.YYDBManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun open() = Robolectric.buildActivity(YYSettingActivity::class.java).setup().get()

    private fun item(settings: YYSettingActivity, id: Int) = settings.findViewById<YYSettingItemView>(id)

    @Test
    fun clearCacheEmptiesGlidesCacheAndSaysHowMuch() {
        Glide.tearDown() // Glide keeps the cache folder of the first test's application
        val app = RuntimeEnvironment.getApplication()
        val dir = GlideApp.getPhotoCacheDir(app)!!
        // 2048 bytes is what the toast reports: 2048 / 1024 = 2, shown with two decimals as
        // 2.00KB.
        File(dir, "picture.0").writeBytes(ByteArray(2048))
        val settings = open()
        item(settings, R.id.st_item_clear_cache).performClick()
        TestBackend.idleUntil { MainScreenTesting.toastText() != null }
        assertEquals("已清除缓存2.00KB", MainScreenTesting.toastText())
        // A missing folder, where listFiles gives null, counts as an empty cache.
        assertEquals(0L, dir.listFiles()?.sumOf { it.length() } ?: 0L)
        assertTrue(item(settings, R.id.st_item_clear_cache).isEnabled)
    }

    @Test
    fun feedbackShowsTheUnreadMarkAndOpensAMail() {
        // The count is set before the screen opens, so the row shows the mark when it is created.
        YYFeedbackManager.unReadNoticeCount = 2
        val settings = open()
        val advice = item(settings, R.id.st_item_advice)
        assertEquals("有新消息", advice.rightTextView!!.text.toString())
        advice.performClick()
        // Tapping clears both the mark and the count.
        assertEquals("", advice.rightTextView!!.text.toString())
        assertEquals(0, YYFeedbackManager.unReadNoticeCount)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent is wrapped in a chooser; the inner intent carries a bare mailto address.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
    }

    @Test
    fun infoPagesOpenInTheWebPageScreenAndTheVersionShowsTheChannel() {
        val settings = open()
        val pages = mapOf(R.id.st_item_wechat to "http://articles.example/wechat", R.id.st_item_weibo to "http://social.example/u/0000000000",
                R.id.st_item_abount to "http://articles.example/about", R.id.st_item_sponsor to "http://articles.example/sponsor")
        // Each row must open the web page screen, whose URL travels through IntentExtraManager
        // rather than in the intent.
        for ((id, url) in pages) {
            item(settings, id).performClick()
            assertEquals(YYWebPageActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
            assertEquals(url, (IntentExtraManager.fetchExtra("YYWebPageActivity") as YYWebPageDataSource).url)
        }
        val version = settings.findViewById<TextView>(R.id.st_item_version)
        assertEquals("一言 3.02", version.text.toString())
        version.performLongClick()
        // A long press on the version shows the build's channel.
        assertEquals("channel:official", MainScreenTesting.toastText())
    }

    @Test
    fun logoutClearsTheAccountAndItsDataAndReturnsToTheLaunchScreen() {
        // A config flag that logout is expected to remove.
        SystemConfigManager.setConfig(sysConf_HasShowHint_DetailPage, true, true)
        val writer = ServerUser(server, "writer@example.com")
        writer.newCard("first")
        // Follows in both directions give the reader a notice from the writer and a feed with the
        // writer's card.
        ServerUser(server, "reader@example.com").call("follow", "fid" to writer.uid)
        TimeUnit.MILLISECONDS.sleep(1100)
        writer.call("follow", "fid" to ServerUser(server, "reader@example.com").uid)
        val main = MainScreenTesting.signIn(server, "reader@example.com").get()
        val dao = YYDBManager.getInstance()!!.mDaoSession!!
        (MainScreenTesting.fragment(main, HomeFragment::class.java) as HomeFragment).forceRefresh()
        TestBackend.idleUntil { NoticeManager.newNoticeCount() > 0 }
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_message).performClick()
        TestBackend.idleUntil { dao.feedsDBItemDao.count() == 1L && dao.noticeDBItemDao.count() == 1L }
        // Card 1 is marked liked so the reset of like state can be seen.
        CardZanManager.getSharedManager().addItem(1L, 1)
        // The push preferences hold the reader's uid under "account" once registration is done.
        TestBackend.idleUntil { push().getString("account", null) == AccountManager.getSharedInstance().user.uid }

        val settings = open()
        item(settings, R.id.st_item_logout).performClick()
        val sheet = settings.findViewById<ViewGroup>(R.id.as_item_container)
        // The confirm row is found among the action sheet's items by its text.
        val confirm = (0 until sheet.childCount).map { sheet.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.as_item_text).text == "确定退出登录" }
        TimeUnit.MILLISECONDS.sleep(600)
        confirm.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AccountManager.getSharedInstance().hasLogined())
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).getString("account", null))
        // Logout must empty the in-memory notice and feed lists as well as both database tables.
        assertEquals(listOf(0L, 0L, 0L, 0L), listOf(NoticeManager.noticeList.size.toLong(), FeedManager.feedsList.size.toLong(),
                dao.feedsDBItemDao.count(), dao.noticeDBItemDao.count()))
        assertEquals(0, CardZanManager.getSharedManager().getZanState(1L))
        assertNull(SystemConfigManager.getConf(sysConf_HasShowHint_DetailPage))
        assertNull(push().getString("account", null))
        assertTrue(settings.isFinishing)
        assertTrue(main.isFinishing)
        // Logout starts the launch screen, and that screen offers the mail login button again.
        val launchIntent = shadowOf(settings).nextStartedActivity
        assertEquals(YYLaunchScreenActivity::class.java.name, launchIntent.component?.className)
        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java, launchIntent).setup().get()
        assertEquals(View.VISIBLE, launch.findViewById<View>(R.id.btn_launch_mailLogin).visibility)
    }

    private fun push() = RuntimeEnvironment.getApplication().getSharedPreferences("xg_push", 0)
}
