/*
 * Checks the home and message tab dots end to end: a second account's new card and follow light
 * them, a quick pause and resume asks nothing new, a fresh main screen asks again, and tapping
 * each tab clears its dot as its list refreshes. Accounts act on the server through ServerUser,
 * and the app signs in through MainScreenTesting.signIn.
 */
package com.taltenia.GongMing.UI.Activity

import android.os.Looper
import android.view.View
import backend.BackendServer
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.Beans.SystemConfigManager
import com.taltenia.GongMing.Beans.sysConf_LastCheckNoticeTime
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.MainScreenTesting.ServerUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RedDotJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun redDotsShowNewFeedsAndNoticesAndOpeningTheTabClearsThem() {
        SystemConfigManager.getConf(sysConf_LastCheckNoticeTime) // the notices are counted from the first start on
        val writer = ServerUser(server, "writer@example.com")
        writer.newCard("first")
        val reader = ServerUser(server, "reader@example.com")
        // The reader follows the writer, so the writer's cards reach the reader's feed.
        reader.call("follow", "fid" to writer.uid)
        // Over a second, so the writer's follow below falls after the recorded first start and
        // becomes the single notice.
        TimeUnit.MILLISECONDS.sleep(1100)
        writer.call("follow", "fid" to reader.uid)

        val first = MainScreenTesting.signIn(server, "reader@example.com")
        TestBackend.idleUntil { MainScreenTesting.dot(first.get(), R.id.yy_toolbar_rl_tab_message).isShowing }
        (MainScreenTesting.fragment(first.get(), HomeFragment::class.java) as HomeFragment).forceRefresh()
        // The feed holds the first card only.
        TestBackend.idleUntil { FeedManager.feedsList.size == 1 }

        writer.newCard("second")
        first.pause().resume() // within five minutes of the last resume: not asked
        // Real time passes and the looper runs, giving any request a chance to light the dot.
        TimeUnit.SECONDS.sleep(1)
        shadowOf(Looper.getMainLooper()).idle()
        // No new count was asked, so the home dot stays off though a second card exists.
        assertFalse(MainScreenTesting.dot(first.get(), R.id.yy_toolbar_rl_tab_home).isShowing)
        first.pause().stop().destroy()
        val main = Robolectric.buildActivity(YYMainActivity::class.java).setup().get()
        // A new main screen asks again, and the second card lights the home dot.
        TestBackend.idleUntil { MainScreenTesting.dot(main, R.id.yy_toolbar_rl_tab_home).isShowing }
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_home).performClick()
        TestBackend.idleUntil { FeedManager.feedsList.size == 2 && !MainScreenTesting.dot(main, R.id.yy_toolbar_rl_tab_home).isShowing }
        // Newest first.
        assertEquals(listOf("second", "first"), FeedManager.feedsList.map { it.content })
        // The follow notice still lights the message tab.
        TestBackend.idleUntil { MainScreenTesting.dot(main, R.id.yy_toolbar_rl_tab_message).isShowing }
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_message).performClick()
        // the dot goes at the tap, the list when the refresh it starts comes back
        TestBackend.idleUntil { !MainScreenTesting.dot(main, R.id.yy_toolbar_rl_tab_message).isShowing && NoticeManager.noticeList.size == 1 }
    }
}
