/*
 * Checks the comment-only notice screen opened from the notice tab, and how many notices the local
 * store keeps. setUp resets NoticeManager's shared state, gives the signed-in user a book with one
 * card, makes a second account, and opens the message tab, so each test starts from an empty list.
 * The other account then acts through SecondAccount.post, and the screens are refreshed with
 * Screens.pull.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import android.view.View
import backend.BackendServer
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Screens.pull
import com.taltenia.GongMing.UI.Activity.Screens.row
import com.taltenia.GongMing.UI.Activity.Screens.tab
import com.taltenia.GongMing.UI.Activity.Screens.text
import com.taltenia.GongMing.UI.Activity.SecondAccount
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.taltenia.GongMing.db.YYDBManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommentNoticeJobsTest {

    private lateinit var server: BackendServer
    private lateinit var me: SecondAccount
    private lateinit var other: SecondAccount
    private lateinit var myCard: String
    private lateinit var notices: NoticeFragment

    @Before
    fun setUp() {
        server = TestBackend.start()
        // NoticeManager's state outlives a single test, so its list and local count are cleared
        // first.
        NoticeManager.clearData()
        NoticeManager.localNoticeCount = 0
        me = SecondAccount(server, "me@example.com")
        other = SecondAccount(server, "other@example.com")
        myCard = me.newCard(me.newBook("我的文集"), "我写的一句")
        // Signs the app in as the card's owner; the other account only acts on the server.
        SecondAccount.appLogin("me@example.com")
        notices = tab(Robolectric.buildActivity(YYMainActivity::class.java).setup().get(), R.id.yy_toolbar_rl_tab_message, NoticeFragment::class.java)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The ids of notice rows in the database, sorted, to compare with the notiids of the in-memory
     * list.
     */
    private fun stored() = YYDBManager.getInstance()!!.mDaoSession!!.noticeDBItemDao.loadAll().map { it.dbid.toString() }.sorted()

    @Test
    fun commentOnlyNoticesOpenInTheirOwnScreenAndRefresh() {
        // The empty-list hint shows before any notice exists.
        assertEquals(View.VISIBLE, notices.view!!.findViewById<View>(R.id.yy_notice_hint).visibility)
        val otherCard = other.newCard(other.newBook("他的文集"), "他写的一句")
        other.post("newcomment", "cardid" to myCard, "content" to "写得好")
        other.post("newlike", "cardid" to myCard)
        other.post("follow", "fid" to me.uid)
        // The user's own comment on another card, followed by a reply addressed to the user.
        me.post("newcomment", "cardid" to otherCard, "content" to "我也觉得")
        other.post("newcomment", "cardid" to otherCard, "content" to "谢谢", "receiverid" to me.uid)

        notices.view!!.findViewById<View>(R.id.rl_right_tv_wrapper).performClick()
        val intent = shadowOf(notices.activity).nextStartedActivity
        assertEquals(NoticeActivity::class.java.name, intent.component?.className)
        // The new screen holds a single fragment, a NoticeFragment showing comments only.
        val comments = Robolectric.buildActivity(NoticeActivity::class.java, intent).setup().get().supportFragmentManager.fragments.single() as NoticeFragment
        assertEquals("评论消息", text(comments.view, R.id.tv_title))
        // Every row except the last; with two comments the count is 3.
        fun lines() = (0 until comments.adapter!!.itemCount - 1).map { text(row(comments.recyclerView!!, it), R.id.noti_second_line_textview) }
        TestBackend.idleUntil { comments.adapter!!.itemCount == 3 }
        // Newest first, and only the reply and the comment on the user's card: the like, the
        // follow and the user's own comment are left out.
        assertEquals(listOf("other 回复了你：\n谢谢", "other 说：\n写得好"), lines())

        other.post("newcomment", "cardid" to myCard, "content" to "再说一句")
        pull(comments.ptrFrameLayout)
        // A pull fetches the newer comment and puts it on top.
        assertEquals(listOf("other 说：\n再说一句", "other 回复了你：\n谢谢", "other 说：\n写得好"), lines())
        // the comment-only list is kept in memory only
        assertEquals(listOf<String>(), stored())
    }

    @Test
    fun theStoreKeepsTheNewestSixtyNotices() {
        repeat(4) {
            // Each like-and-cancel pair adds one notice: 20 pairs per round, four rounds, 80 in
            // all.
            repeat(20) {
                other.post("newlike", "cardid" to myCard)
                other.post("cancellike", "cardid" to myCard)
            }
            pull(notices.ptrFrameLayout)
        }
        assertEquals(80, NoticeManager.noticeList.size)
        // The list is newest first, so its first 60 ids are the newest; the store holds exactly
        // those.
        assertEquals(NoticeManager.noticeList.take(60).map { it.notiid!! }.sorted(), stored())
    }
}
