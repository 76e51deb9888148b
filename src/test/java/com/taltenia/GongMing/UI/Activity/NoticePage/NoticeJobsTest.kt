/*
 * Follows one account's notices through the main screen: the unread count lights the message tab,
 * the first page is shown and stored, row taps open the matching screens, scrolling to the end
 * loads and stores older ones, a new start shows the stored list first, and a pull adds newer ones
 * on top. Another account makes every kind of notice on the server before the main screen starts,
 * so the counts and order below come from a known set. The local store is compared against
 * NoticeManager's in-memory list throughout.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.Beans.SystemConfigManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Beans.sysConf_LastCheckNoticeTime
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import com.taltenia.GongMing.UI.Activity.Screens.opened
import com.taltenia.GongMing.UI.Activity.Screens.pull
import com.taltenia.GongMing.UI.Activity.Screens.row
import com.taltenia.GongMing.UI.Activity.Screens.tab
import com.taltenia.GongMing.UI.Activity.Screens.text
import com.taltenia.GongMing.UI.Activity.SecondAccount
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.taltenia.GongMing.UI.Component.YYClickSpan
import com.taltenia.GongMing.UI.Component.YYRedDotView
import com.taltenia.GongMing.db.YYDBManager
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

/** Alone in its class: the unread count that lights the tab is asked at most every 15 s (real time) in a process. */
@RunWith(RobolectricTestRunner::class)
class NoticeJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // A fresh backend for the test, stopped in tearDown.
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun newNoticesLightTheTabReadAsTheirKindsAreStoredShownAtStartAndPagedBothWays() {
        val me = SecondAccount(server, "me@example.com")
        val other = SecondAccount(server, "other@example.com")
        val myCard = me.newCard(me.newBook("我的文集"), "我写的一句")
        val otherCard = other.newCard(other.newBook("他的文集"), "他写的一句")
        SecondAccount.appLogin("me@example.com")
        // the app's first start: notices are counted from then on (the server keeps whole seconds)
        SystemConfigManager.getConf(sysConf_LastCheckNoticeTime)
        // More than a second, so every action below lands after the first-start time the app just
        // recorded.
        TimeUnit.MILLISECONDS.sleep(1100)
        // 18 like-and-cancel pairs, each adding one notice; with the follow, like, comment,
        // collect, reply and comment like below, 24 notices reach this user.
        repeat(18) {
            other.post("newlike", "cardid" to myCard)
            other.post("cancellike", "cardid" to myCard)
        }
        other.post("follow", "fid" to me.uid)
        other.post("newlike", "cardid" to myCard)
        other.post("newcomment", "cardid" to myCard, "content" to "写得好")
        // The collect target is a new book of the other account, whose id that call returns.
        other.post("collectcard", "cardid" to myCard, "collectbookid" to other.newBook("收藏夹"))
        // The user's own comment is made only so the other account can reply to it and like it; it
        // adds no notice for the user.
        val myComment = me.post("newcomment", "cardid" to otherCard, "content" to "我也觉得")["commentid"] as String
        other.post("newcomment", "cardid" to otherCard, "content" to "谢谢", "receiverid" to me.uid)
        other.post("likecomment", "commentid" to myComment)

        // the unread count asked on resume lights the message tab, whose tap pulls the newest page
        val main = Robolectric.buildActivity(YYMainActivity::class.java).setup().get()
        // The red dot sits beside the message icon in the same parent.
        val icons = main.findViewById<View>(R.id.yy_toolbar_iv_tab_message).parent as ViewGroup
        val dot = (0 until icons.childCount).map { icons.getChildAt(it) }.filterIsInstance<YYRedDotView>().single()
        TestBackend.idleUntil { dot.isShowing }
        // 18 pairs plus six single actions gives 24.
        assertEquals(24, NoticeManager.newNoticeCount())
        val notices = tab(main, R.id.yy_toolbar_rl_tab_message, NoticeFragment::class.java)
        val rows = notices.recyclerView!!
        // 21 rows: the first page of 20 notices and one more row.
        TestBackend.idleUntil { notices.adapter!!.itemCount == 21 }
        // Opening the tab cleared the dot.
        assertFalse(dot.isShowing)
        fun line(position: Int, id: Int = R.id.noti_second_line_textview) = text(row(rows, position), id)
        // Newest first: comment like, reply, collect, comment, like, follow.
        assertEquals(listOf("other 赞了你的评论。", "other 回复了你：\n谢谢", "other 收藏到 「收藏夹」", "other 说：\n写得好",
                "other 同感了这篇。", "other 关注了你。"), (0..5).map { line(it) })
        // The first line shows the text the notice refers to: the user's comment, the other card,
        // then the user's card three times.
        assertEquals(listOf("我也觉得", "他写的一句", "我写的一句", "我写的一句", "我写的一句"), (0..4).map { line(it, R.id.noti_first_line_content) })
        // A follow refers to no card, so its first line is hidden.
        assertEquals(View.GONE, row(rows, 5).findViewById<View>(R.id.noti_first_line_wrapper).visibility)
        fun stored() = YYDBManager.getInstance()!!.mDaoSession!!.noticeDBItemDao.loadAll().map { it.dbid.toString() }.sorted()
        // The store must hold exactly the notices in memory, and count pins how many that is.
        fun assertStoredAsShown(count: Int) = assertEquals(NoticeManager.noticeList.map { it.notiid!! }.sorted().also { assertEquals(count, it.size) }, stored())
        assertStoredAsShown(20)

        row(rows, 5).performClick()
        // Tapping the follow row opens the follower's user centre.
        assertEquals(other.uid, opened<User>(main, UserCenterActivity::class.java).uid)
        row(rows, 4).findViewById<View>(R.id.noti_avatar).performClick()
        assertEquals(other.uid, opened<User>(main, UserCenterActivity::class.java).uid)
        val collect = row(rows, 2).findViewById<TextView>(R.id.noti_second_line_textview).text as Spanned
        // The collect line's single click span, tapped directly, opens the collect book's card
        // list.
        collect.getSpans(0, collect.length, YYClickSpan::class.java).single().onClick(null)
        assertEquals("收藏夹", opened<TagTextCardListDataSource>(main, TagTextCardListActivity::class.java).book!!.bookname)
        row(rows, 4).performClick()
        val detail = opened<TagTextCardListDataSource>(main, DetailTextCardActivity::class.java)
        // The like row opens the detail of the user's card, set to refresh itself.
        assertEquals(listOf(myCard, true), listOf(detail.textCardList.single().textcardid, detail.autoRefresh))

        // the end of the list brings the older ones, and stores them too
        rows.smoothScrollToPosition(20)
        // The four older notices arrive after the first 20.
        TestBackend.idleUntil { NoticeManager.noticeList.size == 24 }
        assertStoredAsShown(24)

        // a new start shows the stored list before anything is fetched
        NoticeManager.noticeList.clear()
        // A new launch with the in-memory notice list emptied, so whatever shows next comes from
        // the store.
        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
        // Waits for the launch screen to start the main screen rather than another one.
        TestBackend.idleUntil { shadowOf(launch).peekNextStartedActivity()?.component?.className == YYMainActivity::class.java.name }
        val again = tab(Robolectric.buildActivity(YYMainActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get(),
                R.id.yy_toolbar_rl_tab_message, NoticeFragment::class.java)
        // 24 stored notices plus the extra row, before any fetch.
        assertEquals(25, again.adapter!!.itemCount)
        assertEquals("other 赞了你的评论。", text(row(again.recyclerView!!, 0), R.id.noti_second_line_textview))

        // a pull asks only for the newer ones and puts them on top
        other.post("follow", "fid" to me.uid, "cancel" to "1")
        other.post("follow", "fid" to me.uid)
        pull(again.ptrFrameLayout)
        assertEquals("other 关注了你。", text(row(again.recyclerView!!, 0), R.id.noti_second_line_textview))
        // The store still matches the list, now 25 notices after the pull.
        assertStoredAsShown(25)
    }
}
