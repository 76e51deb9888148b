/*
 * Drives the user centre fragment and the screens it opens under Robolectric against a local test
 * backend that is started fresh for every test and stopped after it, so no data carries over. Each
 * test first builds its data through the accounts' own posts to that backend, then builds the
 * screen and compares view texts joined into strings. Where a tap starts another activity, the
 * started intent is checked and that screen is built from it. Answers that arrive later are
 * awaited with TestBackend.idleUntil on a view condition, so assertions run only once that state
 * shows.
 */
package com.taltenia.GongMing.UI.Activity.UserCenter

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookDataSource
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookMode
import com.taltenia.GongMing.UI.Activity.Screens.idle
import com.taltenia.GongMing.UI.Activity.Screens.idleFor
import com.taltenia.GongMing.UI.Activity.Screens.insertions
import com.taltenia.GongMing.UI.Activity.Screens.opened
import com.taltenia.GongMing.UI.Activity.Screens.pull
import com.taltenia.GongMing.UI.Activity.Screens.row
import com.taltenia.GongMing.UI.Activity.Screens.tab
import com.taltenia.GongMing.UI.Activity.Screens.text
import com.taltenia.GongMing.UI.Activity.SecondAccount
import com.taltenia.GongMing.UI.Activity.Setting.YYSettingActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListActivity
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListFragment
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.taltenia.GongMing.UI.Component.YYActionSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The user centre and the screens it opens: followers and followings, likes (J38 to J42). */
@RunWith(RobolectricTestRunner::class)
class UserCenterJobsTest {

    private lateinit var server: BackendServer
    private lateinit var me: SecondAccount
    private lateinit var other: SecondAccount

    @Before
    fun setUp() {
        server = TestBackend.start()
        me = SecondAccount(server, "me@example.com")
        other = SecondAccount(server, "other@example.com")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Logs the app in as me before the main activity is built, then takes the user centre fragment
     * from its tab.
     */
    private fun myUserCenter(): UserCenterFragment {
        SecondAccount.appLogin("me@example.com")
        return tab(Robolectric.buildActivity(YYMainActivity::class.java).setup().get(), R.id.yy_toolbar_rl_tab_user_center, UserCenterFragment::class.java)
    }

    /** Another user's centre, opened with the user as the app hands it on, once refreshed. */
    private fun otherUserCenter(): UserCenterFragment {
        // The User goes over through IntentExtraManager under the activity's name before the
        // activity exists, with only uid and username set on it.
        IntentExtraManager.addExtra("UserCenterActivity", User().apply { uid = other.uid; username = "other" })
        val centre = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get().supportFragmentManager.fragments.single() as UserCenterFragment
        // Waiting for the follow button to be enabled is what the tests take as the sign that
        // other's data has loaded.
        TestBackend.idleUntil { centre.view!!.findViewById<View>(R.id.yy_uc_bt_follow).isEnabled }
        return centre
    }

    /** Taps a view of the centre and builds the screen it starts. */
    private fun <T> openFrom(centre: UserCenterFragment, view: Int, screen: Class<out android.app.Activity>): T {
        centre.view!!.findViewById<View>(view).performClick()
        // The started intent must name the expected activity, so a tap that opens another screen
        // fails here before anything is built.
        val intent = shadowOf(centre.activity).nextStartedActivity
        assertEquals(screen.name, intent.component?.className)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(screen, intent).setup().get().let { (it as android.support.v4.app.FragmentActivity).supportFragmentManager.fragments.single() as T }
    }

    /**
     * Joins six header texts with "|", so one assertion covers the name, the reader and
     * subscription counts, the next two counts and the likes label.
     */
    private fun header(centre: UserCenterFragment) = listOf(R.id.tv_title, R.id.yy_uc_tv_reader_number, R.id.yy_uc_tv_subscribe_number,
            R.id.yy_uc_tv_collection, R.id.yy_uc_tv_words, R.id.yy_uc_i_agree).joinToString("|") { text(centre.view, it) }

    /**
     * Takes the grid's child views, which are only the tiles laid out at that moment; the tests
     * keep few enough books that every tile is one.
     */
    private fun books(centre: UserCenterFragment) = centre.view!!.findViewById<GridView>(R.id.yy_uc_gv_book).let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) } }

    private fun bookNames(centre: UserCenterFragment) = books(centre).map { text(it, R.id.yy_uc_book_name) }

    /**
     * Null when no toast has been shown since the last ShadowToast.reset, else the text of the
     * toast's custom view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.let { text(it, R.id.tv_toast_text) }

    /**
     * Asks the backend directly, as other, for other's followers, so the count is checked apart
     * from anything a screen shows.
     */
    private fun followers() = other.post("getfollowers", "uid" to other.uid)["userlist"] as List<*>

    @Test
    fun ownUserCentreShowsCountsAndBooksOffersTheCreateTileAndOpensBooksCardsAndSettings() {
        val centre = myUserCenter()
        // no books yet: the create tile alone
        assertEquals("me|0|0|0|0|我同感的", header(centre))
        assertEquals(listOf("新建文集"), bookNames(centre))
        val first = me.newBook("甲")
        me.newCard(first, "一")
        me.newCard(first, "二")
        me.newCard(me.newBook("乙"), "三")
        // The two follows are mutual, which makes both the reader and the subscription count 1
        // after the pull.
        other.post("follow", "fid" to me.uid)
        me.post("follow", "fid" to other.uid)
        pull(centre.view!!.findViewById(R.id.store_house_ptr_frame))
        // Of the later counts, 2 matches the two books and 3 the three cards made above.
        assertEquals("me|1|1|2|3|我同感的", header(centre))
        assertEquals(listOf("甲", "乙", "新建文集"), bookNames(centre))
        // The refreshed centre also rewrites the shared account's book list, in the same order as
        // the grid.
        assertEquals(listOf("甲", "乙"), AccountManager.getSharedInstance().booklist.map { it.bookname })

        books(centre)[0].findViewById<View>(R.id.yy_uc_book_layout).performClick()
        var list = opened<TagTextCardListDataSource>(centre.activity, TagTextCardListActivity::class.java)
        // Tapping a book opens its card list marked as the viewer's own book and set to refresh on
        // open.
        assertEquals(listOf(first, true, true), listOf(list.book!!.bookid, list.isInMyBook, list.autoRefresh))
        centre.view!!.findViewById<View>(R.id.uc_tab_ziju).performClick()
        list = opened(centre.activity, TagTextCardListActivity::class.java)
        // The uc_tab_ziju tab opens a card list for the user rather than for one book.
        assertEquals(listOf(me.uid, true), listOf(list.user!!.uid, list.isInMyBook))
        books(centre)[2].findViewById<View>(R.id.yy_uc_book_layout).performClick()
        // Index 2 is the create tile after the two books; it opens the book editor in NEWOREDIT
        // mode.
        assertEquals(NewBookMode.NEWOREDIT, opened<NewBookDataSource>(centre.activity, NewBookActivity::class.java).mode)
        centre.view!!.findViewById<View>(R.id.rl_right_iv_wrapper).performClick()
        opened<Any?>(centre.activity, YYSettingActivity::class.java)
    }

    @Test
    fun anotherUsersCentreRefreshesAndFollowsAndUnfollowsAfterAskingAndBothSidesCount() {
        other.newCard(other.newBook("他的文集"), "他写的一句")
        val mine = myUserCenter()
        val centre = otherUserCenter()
        // other has one book holding one card, so the header ends 1|1, and the label differs from
        // the one on the own centre.
        assertEquals("other|0|0|1|1|同感", header(centre))
        assertEquals(listOf("他的文集"), bookNames(centre))
        val follow = centre.view!!.findViewById<TextView>(R.id.yy_uc_bt_follow)
        assertEquals(listOf(View.VISIBLE, "+ 订阅"), listOf(follow.visibility, follow.text))
        // Reads the follow state from three places: other's reader count, my subscription count on
        // the own centre built above, and the backend's follower list.
        fun counts() = listOf(text(centre.view, R.id.yy_uc_tv_reader_number), text(mine.view, R.id.yy_uc_tv_subscribe_number), followers().size)

        follow.performClick()
        TestBackend.idleUntil { follow.text == "已订阅" }
        // The own centre's count turns 1 with no pull, so a follow updates both centres.
        assertEquals(listOf("1", "1", 1), counts())
        assertEquals(me.uid, (followers().single() as Map<*, *>)["uid"])
        // unfollowing asks first
        follow.performClick()
        // A second tap must not unfollow yet: after idling the backend still lists one follower,
        // and an action sheet has been added to the fragment's root view.
        idle()
        assertEquals(1, followers().size)
        val sheet = (centre.view as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }.filterIsInstance<YYActionSheet>().single()
        sheet.itemContainer!!.getChildAt(0).also { assertEquals("取消关注", text(it, R.id.as_item_text)) }.performClick()
        TestBackend.idleUntil { follow.text == "+ 订阅" }
        assertEquals(listOf("0", "0", 0), counts())
        // The shared account's followcnt drops back to 0 as well.
        assertEquals(0, AccountManager.getSharedInstance().user.followcnt)
    }

    @Test
    fun failedFollowsAndRefreshesAreShown() {
        SecondAccount.appLogin("me@example.com")
        val centre = otherUserCenter()
        // Stopping the server once the centre has loaded makes every later call fail.
        server.stop()
        val follow = centre.view!!.findViewById<TextView>(R.id.yy_uc_bt_follow)
        follow.performClick()
        TestBackend.idleUntil { toast() == "网络出错，请重试" }
        // A failed follow leaves the button enabled and still offering to follow.
        assertEquals(listOf(true, "+ 订阅"), listOf(follow.isEnabled, follow.text))
        // Cleared so the toast read after the pull can only come from the failed refresh.
        ShadowToast.reset()
        pull(centre.view!!.findViewById(R.id.store_house_ptr_frame))
        assertEquals("网络出错，请重试", toast())
    }

    @Test
    fun followersAndFollowingsLoadPageAndOpenAUser() {
        val fans = (1..22).map { SecondAccount(server, "fan$it@example.com").apply { post("follow", "fid" to other.uid) } }
        // Twenty-two fans follow other, and other follows back only the last one, fan22.
        other.post("follow", "fid" to fans.last().uid)
        SecondAccount.appLogin("me@example.com")
        val centre = otherUserCenter()
        fun lines(list: UserListFragment, vararg positions: Int) = positions.map { position ->
            row(list.recyclerView!!, position).let { text(it, R.id.ul_item_username_textview) + "|" + text(it, R.id.ul_item_right_textview) }
        }
        val readers = openFrom<UserListFragment>(centre, R.id.yy_uc_ll_fans, UserListActivity::class.java)
        // 21 items for a first page of 20 rows: the adapter holds one item beyond the rows.
        TestBackend.idleUntil { readers.adapter!!.itemCount == 21 }
        assertEquals("读者", text(readers.view, R.id.tv_title))
        // Latest follow first: fan22 comes first and, being the only one other follows back, is
        // the only row with a right-hand text; position 19, the 20th row, is fan3.
        assertEquals(listOf("fan22|1 订阅", "fan21|", "fan3|"), lines(readers, 0, 1, 19))
        val inserted = insertions(readers.recyclerView!!)
        readers.recyclerView!!.smoothScrollToPosition(20)
        TestBackend.idleUntil { readers.adapter!!.itemCount == 23 }
        // Scrolling to the end loads the second page: the two remaining fans are inserted together
        // at position 20, taking the count to 23.
        assertEquals(listOf(20 to 2), inserted)
        assertEquals(listOf("fan2|", "fan1|"), lines(readers, 20, 21))
        // A second page of only two rows sets noMoreData.
        assertTrue(readers.adapter!!.noMoreData)
        row(readers.recyclerView!!, 21).performClick()
        // Position 21 is fan1, the first fan made, and tapping its row opens its user centre.
        assertEquals(fans.first().uid, opened<User>(readers.activity, UserCenterActivity::class.java).uid)
        // a pull that brings a full page again pages again
        pull(readers.ptrFrameLayout)
        assertFalse(readers.adapter!!.noMoreData)

        val followings = openFrom<UserListFragment>(centre, R.id.yy_uc_ll_follows, UserListActivity::class.java)
        // other follows only fan22, so the followings list has one row plus the extra item.
        TestBackend.idleUntil { followings.adapter!!.itemCount == 2 }
        assertEquals("订阅", text(followings.view, R.id.tv_title))
        assertEquals(listOf("fan22|1 订阅"), lines(followings, 0))
    }

    @Test
    fun theLikesListShowsTheUsersLikesAndCommentsPagesAndOpensTheCardOrTheUser() {
        val card = other.newCard(other.newBook("他的文集"), "他写的一句")
        me.post("newlike", "cardid" to card)
        for (i in 1..21) me.post("newcomment", "cardid" to card, "content" to "第${i}条")
        // 21 plain comments and one reply to other make 22 comments; with the like that is 23
        // rows, newest first.
        me.post("newcomment", "cardid" to card, "content" to "回复你", "receiverid" to other.uid)
        val likes = openFrom<MyCommentFragment>(myUserCenter(), R.id.yy_uc_i_agree, MyCommentActivity::class.java)
        assertEquals("我同感的", text(likes.view, R.id.tv_title))
        val rows = likes.recyclerView!!
        fun line(position: Int, id: Int = R.id.noti_second_line_textview) = text(row(rows, position), id)
        // The first page is the reply and then 第21条 down to 第3条: 20 rows, 21 items.
        TestBackend.idleUntil { likes.adapter!!.itemCount == 21 }
        // A reply row puts the receiver's name before its text; the card's content is the row's
        // first line.
        assertEquals(listOf("回复 other：\n回复你", "第21条", "他写的一句"), listOf(line(0), line(1), line(0, R.id.noti_first_line_content)))
        val inserted = insertions(rows)
        rows.smoothScrollToPosition(20)
        TestBackend.idleUntil { likes.adapter!!.itemCount == 24 }
        // The second page brings 第2条, 第1条 and the like: three rows inserted at position 20.
        assertEquals(listOf(20 to 3), inserted)
        // The like, the oldest row, shows a fixed text in place of comment text.
        assertEquals(listOf("第1条", "同感了这篇。"), listOf(line(21), line(22)))
        assertTrue(likes.adapter!!.noMoreData)
        pull(likes.ptrFrameLayout)
        // A pull brings back a full first page, which clears noMoreData again.
        assertFalse(likes.adapter!!.noMoreData)

        // Row 3 is 第19条; a tap opens that card's detail with just that one card in the list.
        row(rows, 3).performClick()
        assertEquals(card, opened<TagTextCardListDataSource>(likes.activity, DetailTextCardActivity::class.java).textCardList.single().textcardid)
        // The avatar opens the centre of the commenter, who is me.
        row(rows, 3).findViewById<View>(R.id.noti_avatar).performClick()
        assertEquals(me.uid, opened<User>(likes.activity, UserCenterActivity::class.java).uid)
    }

    @Test
    fun theLikesListPulledAfterTheLastLikeWentShowsNoRows() {
        val card = other.newCard(other.newBook("他的文集"), "他写的一句")
        me.post("newlike", "cardid" to card)
        val likes = openFrom<MyCommentFragment>(myUserCenter(), R.id.yy_uc_i_agree, MyCommentActivity::class.java)
        // Two children: the like row and the extra item.
        TestBackend.idleUntil { likes.recyclerView!!.childCount == 2 }
        me.post("cancellike", "cardid" to card)
        pull(likes.ptrFrameLayout)
        // After the like is cancelled, the pull leaves no child at all, not even the extra item.
        assertEquals(0, likes.recyclerView!!.childCount)
    }

    @Test
    fun ownBooksReorderByALongPressAndDrag() {
        listOf("甲", "乙", "丙").forEach { me.newBook(it) }
        val centre = myUserCenter()
        val grid = centre.view!!.findViewById<GridView>(R.id.yy_uc_gv_book)
        fun touch(action: Int, book: Int, dy: Int = 0) = books(centre)[book].let {
            // Each event lands on the centre of the given tile, moved down by dy pixels, with down
            // time 0.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, it.left + it.width / 2f, it.top + it.height / 2f + dy, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        // 700 ms of idle time after the press is what turns it into a long press here.
        idleFor(700)
        // the first move takes the gesture from the book under the finger, the next ones drag it
        touch(MotionEvent.ACTION_MOVE, 2)
        touch(MotionEvent.ACTION_MOVE, 2, 1)
        // Idles before the finger lifts so the drag can settle first.
        idleFor(500)
        touch(MotionEvent.ACTION_UP, 2)
        idle()
        // The first book, dropped on the third, moves to the end and the others move up; in the
        // grid the create tile stays last.
        assertEquals(listOf("乙", "丙", "甲"), AccountManager.getSharedInstance().booklist.map { it.bookname })
        assertEquals(listOf("乙", "丙", "甲", "新建文集"), bookNames(centre))
    }
}
