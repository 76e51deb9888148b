/*
 * Checks what happens when a push notification is tapped, and that signing in registers the
 * account for push. click plays the push library's feedback broadcast for a tapped notification,
 * then pauses and resumes the main screen and reads the activity it starts. Each kind of custom
 * content opens its own screen, and the data it needs goes over through IntentExtraManager. A
 * message is acted on once only, and content the app can't use opens nothing.
 */
package com.taltenia.GongMing.push

import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.MainScreenTesting
import com.taltenia.GongMing.UI.Activity.MainScreenTesting.ServerUser
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.tencent.android.tpush.XGPushBaseReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    /** A notification with this custom content is clicked, then the main screen comes back to the front. */
    private fun click(main: ActivityController<YYMainActivity>, customContent: String): Intent? {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_NOTIFICATION_CLICKED)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent))
        shadowOf(Looper.getMainLooper()).idle()
        // The route is taken on resume, so the main screen is paused and resumed after the
        // broadcast.
        main.pause().resume()
        // 1100 ms of main looper time gives the resumed screen time to start the routed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        return shadowOf(main.get()).nextStartedActivity
    }

    @Test
    fun registrationBindsTheAccountAndClickedMessagesAreRoutedOnce() {
        val writer = ServerUser(server, "writer@example.com")
        writer.newCard("pushed")
        ServerUser(server, "reader@example.com").call("follow", "fid" to writer.uid)
        val main = MainScreenTesting.signIn(server, "reader@example.com")
        val uid = AccountManager.getSharedInstance().user.uid
        val push = RuntimeEnvironment.getApplication().getSharedPreferences("xg_push", 0)
        // Registration ends later, so the test waits until the push preferences hold the account,
        // which is the signed-in uid.
        TestBackend.idleUntil { push.getString("account", null) == uid }
        // One tag, the uid modulo 10: uid 27 would give tag "7".
        assertEquals(setOf("${uid.toInt() % 10}"), push.getStringSet("tags", null))

        val detail = click(main, "{\"textcardid\":\"42\"}")!!
        assertEquals(DetailTextCardActivity::class.java.name, detail.component?.className)
        // The card list reaches the detail screen through IntentExtraManager, keyed by the
        // activity's name.
        val cards = IntentExtraManager.fetchExtra("DetailTextCardActivity") as TagTextCardListDataSource
        assertEquals(listOf("42"), cards.textCardList.map { it.textcardid })
        assertTrue(cards.autoRefresh)
        // once: the next resume opens nothing
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertNull(shadowOf(main.get()).nextStartedActivity)

        assertEquals(YYWebPageActivity::class.java.name, click(main, "{\"webviewurl\":\"http://articles.example/news\"}")!!.component?.className)
        assertEquals("http://articles.example/news", (IntentExtraManager.fetchExtra("YYWebPageActivity") as YYWebPageDataSource).url)

        // The tag value is itself a JSON string inside the custom content, hence the double
        // escaping.
        assertEquals(TagTextCardListActivity::class.java.name,
                click(main, "{\"tag\":\"{\\\"tagid\\\":3,\\\"tagname\\\":\\\"电影\\\",\\\"tagtype\\\":0}\"}")!!.component?.className)
        assertEquals("电影", (IntentExtraManager.fetchExtra("TagTextCardListActivity") as TagTextCardListDataSource).yanTag!!.tagname)
        // the hot-author tag has no card list to open
        assertNull(click(main, "{\"tag\":\"{\\\"tagid\\\":10000,\\\"tagname\\\":\\\"最近获关注作者\\\",\\\"tagtype\\\":0}\"}"))
        // Custom content that isn't JSON opens nothing and doesn't make click fail.
        assertNull(click(main, "{not json"))

        // An action of 1 opens no screen; the feed list is loaded again until it holds the
        // followed writer's card.
        assertNull(click(main, "{\"action\":1}"))
        TestBackend.idleUntil { FeedManager.feedsList.map { it.content } == listOf("pushed") }
    }
}
