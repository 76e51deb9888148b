/*
 * Tests the comment screen that a detail page opens, against a local backend. It covers how the
 * list looks for few and for many comments, pull-to-refresh and paging, sending and replying, the
 * keyboard and its mask, liking comments, and deleting after confirmation. The app is signed in as
 * the reader before each test. Other users set up cards, comments and likes directly on the server
 * through ServerUser. The comment screen stacks CommentFragments, and the helpers always act on
 * the topmost one. They read rows as text so a whole list can be compared in one assertion.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.google.gson.JsonObject
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.CommentZanManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs.findAll
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs.idleFor
import com.taltenia.GongMing.UI.Component.YYSettingItemView
import com.taltenia.GongMing.Utils.FastClickUtils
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [DeviceInputMethodManager::class])
class CommentJobsTest {

    private lateinit var server: BackendServer
    private lateinit var bob: ServerUser

    @Before
    fun setUp() {
        server = TestBackend.start()
        // the tap debounce keeps the time of the last tap, taken on another test's clock
        FastClickUtils.lastClickTime = 0
        // The reader signs in before the card's author is created, so the app's user is always the
        // reader.
        CardJobs.loginApp(server, "reader@example.com")
        bob = ServerUser(server, "bob@example.com")
    }

    @After
    fun tearDown() = server.stop()

    /** Taps the comment button of the card's detail page and opens the screen it starts. */
    private fun openComments(card: JsonObject): CommentActivity {
        // Refetches the card so its like and comment counts include everything added after
        // newCard.
        val fresh = bob.call("gettextcard", "cardid" to card.get("textcardid").asString)
        val detail = CardJobs.openDetail(fresh)
        detail.findViewById<View>(R.id.detail_tabbar_commentbtn).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        // The first page counts as loaded once the top list has any rows.
        TestBackend.idleUntil { list(top(activity)).childCount > 0 }
        return activity
    }

    /**
     * Opening a sub-list pushes another CommentFragment, so the last one in the manager is the one
     * on screen.
     */
    private fun top(activity: CommentActivity) = activity.supportFragmentManager.fragments.filterIsInstance<CommentFragment>().last()

    private fun list(fragment: CommentFragment) = fragment.view!!.findViewById<RecyclerView>(R.id.cm_recyclerview)

    private fun title(fragment: CommentFragment) = fragment.view!!.findViewById<TextView>(R.id.tv_title).text.toString()

    /** The rows on screen: "name：content" for comments, the texts of the others. */
    private fun rows(fragment: CommentFragment): List<String> {
        val list = list(fragment)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val name = row.findViewById<TextView>(R.id.cm_item_username)
            val content = row.findViewById<TextView>(R.id.cm_item_content)
            when {
                // A comment row gives "name：content". A row whose content is hidden gives the name
                // alone.
                name != null -> name.text.toString() + if (content.visibility == View.VISIBLE) "：" + content.text else ""
                // The count row gives its left and right texts joined by a space.
                row is YYSettingItemView -> row.leftText + " " + row.rightText
                else -> findAll(row, TextView::class.java).filter { it.isShown }.joinToString(" ") { it.text }
            }
        }
    }

    @Test
    fun aFewCommentsOpenTheLikesAndCommentsWhichAPullRefreshes() {
        val card = bob.newCard("风从海上来")
        val carol = ServerUser(server, "carol@example.com")
        carol.call("newlike", "cardid" to card.get("textcardid").asString)
        bob.comment(card, "第一条")

        val fragment = top(openComments(card))
        // One like and one comment keep the screen in its combined form, whose title shows a count
        // of 2.
        assertEquals("同感(2)", title(fragment))
        // The comment comes first, then the like row.
        assertEquals(listOf("bob：第一条", "carol 同感了这篇。"), rows(fragment).take(2))

        carol.comment(card, "第二条")
        // Carol's new comment appears only after the pull refreshes the list.
        CardJobs.pull(fragment.view!!.findViewById(R.id.store_house_ptr_frame))
        TestBackend.idleUntil { rows(fragment).first() == "carol：第二条" }
        assertEquals(listOf("carol：第二条", "bob：第一条", "carol 同感了这篇。"), rows(fragment).take(3))

        // a pull that brings more than a page turns paging back on
        (3..24).forEach { carol.comment(card, "第${it}条") }
        CardJobs.pull(fragment.view!!.findViewById(R.id.store_house_ptr_frame))
        TestBackend.idleUntil { rows(fragment).first() == "carol：第24条" }
        val list = list(fragment)
        // After the pull the list holds 21 items. Scrolling to the 21st (position 20) loads the
        // next page, which takes the count to 26.
        assertEquals(21, list.adapter!!.itemCount)
        list.smoothScrollToPosition(20)
        TestBackend.idleUntil { list.adapter!!.itemCount == 26 }
    }

    /** A card with 23 comments, one of them liked by another user. */
    private fun busyCard(): JsonObject {
        val card = bob.newCard("风从海上来")
        val ids = (1..23).map { bob.comment(card, "评论$it") }
        // ids[4] is the fifth comment. Its like makes it the hot comment.
        ServerUser(server, "carol@example.com").call("likecomment", "commentid" to ids[4], "cancel" to 0, "content" to "评论5")
        return card
    }

    @Test
    fun manyCommentsOpenTheCommentListWithItsHotCommentsAndLoadMoreAtTheEnd() {
        val activity = openComments(busyCard())
        val fragment = top(activity)
        // With 23 comments the screen switches to the comment-list form, with a different title.
        assertEquals("感悟", title(fragment))
        // Count row, the hot comment, the row that opens all hot comments, then comments from
        // newest down.
        assertEquals(listOf("23 感悟： 23 同感", "bob：评论5", "查看更多热门感悟", "bob：评论23"), rows(fragment).take(4))
        val list = list(fragment)
        // 24 items: the three header rows plus the 21 newest comments, 23 down to 3.
        assertEquals(24, list.adapter!!.itemCount)

        list.smoothScrollToPosition(23)
        // Reaching the last item loads the rest. 27 adds comments 2 and 1 and the end row.
        TestBackend.idleUntil { list.adapter!!.itemCount == 27 }
        list.smoothScrollToPosition(26)
        idleFor(1000)
        assertEquals(listOf("bob：评论3", "bob：评论2", "bob：评论1", "没有更多了"), rows(fragment).takeLast(4))
    }

    @Test
    fun aLoadMorePageWithoutItsCommentListEndsTheList() {
        val fragment = top(openComments(busyCard()))
        // From here every request is answered with a body whose commentlist is null.
        val web = TestBackend.answerAll("{\"commentlist\":null}")
        list(fragment).smoothScrollToPosition(23)
        // A page without a list is expected to end the list with the end row rather than fail.
        TestBackend.idleUntil { rows(fragment).last() == "没有更多了" }
        web.shutdown()
    }

    @Test
    fun theCountRowAndViewAllOpenTheirListsAndBackReturns() {
        val activity = openComments(busyCard())
        val fragment = top(activity)
        // Row 0 is the count row. It opens the likes list for the card.
        list(fragment).getChildAt(0).performClick()
        TestBackend.idleUntil { top(activity) != fragment && list(top(activity)).childCount > 0 }
        assertEquals("同感(23)", title(top(activity)))
        assertEquals("bob：评论23", rows(top(activity)).first())

        // Back pops the sub-list and shows the first fragment again.
        activity.onBackPressed()
        TestBackend.idleUntil { top(activity) == fragment }
        // Row 2 is the row that opens every hot comment.
        list(fragment).getChildAt(2).performClick()
        TestBackend.idleUntil { top(activity) != fragment && list(top(activity)).childCount > 0 }
        assertEquals("热门", title(top(activity)))
        assertEquals("bob：评论5", rows(top(activity)).first())
    }

    private fun serverComments(card: JsonObject) =
            bob.call("getcommentbycard", "cardid" to card.get("textcardid").asString).getAsJsonArray("commentlist").map { it.asJsonObject }

    /** The keyboard comes up to this height (0: it goes down): the window's visible frame, here the display's, shrinks by it. */
    private fun keyboard(activity: CommentActivity, height: Int) {
        // The activity is expected to read the keyboard height as 640 minus the display height,
        // for example 300 when the display is set to 340.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(640 - height)
        // The new height is only noticed on a global layout pass, so one is dispatched by hand.
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        idleFor(400)
    }

    @Test
    fun aCommentIsSentWhenItsTextPassesTheChecksAndAReplyNamesItsReceiverOnce() {
        val card = bob.newCard("风从海上来")
        bob.comment(card, "第一条")
        val carol = ServerUser(server, "carol@example.com")
        carol.comment(card, "第二条")
        val activity = openComments(card)
        val fragment = top(activity)
        val input = activity.findViewById<EditText>(R.id.cm_input_edittext)
        val send = activity.findViewById<View>(R.id.cm_input_send)

        // A whitespace-only text is expected to send nothing. The server count checked below still
        // shows 2.
        input.setText(" \n ")
        send.performClick()
        input.setText("字".repeat(1001))
        send.performClick()
        idleFor(500)
        // Only the toast from the 1001-character try is checked. 1001 is one over the limit.
        assertEquals("内容不可超过1000字", CardJobs.lastToast())
        assertEquals(2, serverComments(card).size)

        // Tapping another user's comment offers only reply and cancel.
        fun reply(row: Int) {
            list(fragment).getChildAt(row).performClick()
            assertEquals(listOf("回复", "取消"), CardJobs.sheetItems(activity))
            CardJobs.tapSheetItem(activity, "回复")
        }
        input.setText("")
        // Row 1 is the author's older comment, since the list is newest first.
        reply(1)
        reply(1)
        // Choosing reply on the same row twice still leaves a single "回复 bob：" prefix.
        assertEquals("回复 bob：", input.text.toString())
        input.append("好")
        // Switching to row 0 (carol) swaps the prefix and keeps the typed text.
        reply(0)
        assertEquals("回复 carol：好", input.text.toString())
        send.performClick()
        TestBackend.idleUntil { rows(fragment).first() == "reader 回复 carol：好" }
        val sent = serverComments(card).first()
        // The server stores the text without the prefix. The receiver travels as its own field.
        assertEquals("好", sent.get("content").asString)
        assertEquals(carol.uid, sent.getAsJsonObject("receiver").get("uid").asString)
        // The input is cleared once the reply is sent.
        assertEquals("", input.text.toString())
        // Two comments plus the reply give a count of 3.
        assertEquals("同感(3)", title(fragment))
    }

    @Test
    fun theKeyboardRaisesTheInputBarAndATapOnTheMaskClosesIt() {
        val card = bob.newCard("风从海上来")
        bob.comment(card, "第一条")
        val activity = openComments(card)
        val mask = activity.findViewById<View>(R.id.bg_mask)
        val bar = activity.findViewById<View>(R.id.cm_input_wrapper)
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // Tapping another user's comment and choosing reply brings up the soft keyboard.
        list(top(activity)).getChildAt(0).performClick()
        CardJobs.tapSheetItem(activity, "回复")
        assertTrue(imm.isSoftInputVisible)

        keyboard(activity, 300)
        assertEquals(View.VISIBLE, mask.visibility)
        // The input bar is lifted by exactly the keyboard height, here 300.
        assertEquals(-300f, bar.translationY)
        val t = SystemClock.uptimeMillis()
        // A touch on the mask closes the keyboard at once.
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        assertFalse(imm.isSoftInputVisible)
        // With the keyboard gone, the mask hides and the bar drops back to 0.
        keyboard(activity, 0)
        assertEquals(View.GONE, mask.visibility)
        assertEquals(0f, bar.translationY)
    }

    @Test
    fun likingAnotherUsersCommentCountsOnceAndIsKeptInTheCache() {
        val card = bob.newCard("风从海上来")
        val bobs = bob.comment(card, "第一条")
        // Signs in to the reader's existing account, so the newest comment, row 0, is the reader's
        // own.
        ServerUser(server, "reader@example.com", signIn = true).comment(card, "我的")
        var fragment = top(openComments(card))
        fun zan(row: Int) {
            idleFor(1100) // past the tap debounce
            list(fragment).getChildAt(row).findViewById<View>(R.id.cm_item_zan_wrapper).performClick()
        }
        // The count is read from the row on screen, not from the server.
        fun shown(row: Int) = list(fragment).getChildAt(row).findViewById<TextView>(R.id.cm_item_zan_count).text.toString()
        // Server like counts in list order: the reader's comment first, then the author's.
        fun likes() = serverComments(card).map { it.get("likecnt").asInt }

        zan(0)
        zan(1)
        // The zan cache stores 1 for a liked comment.
        TestBackend.idleUntil { CommentZanManager.getZanState(bobs.toLong()) == 1 }
        // The tap on the reader's own comment changes nothing. The tap on the other comment counts
        // 1.
        assertEquals(listOf("0", "1"), listOf(shown(0), shown(1)))
        assertEquals(listOf(0, 1), likes())

        // a like the cache has lost is answered as already liked
        CommentZanManager.clearData()
        fragment = top(openComments(card))
        zan(1)
        // The server answers that the comment is already liked, and the row keeps 1.
        TestBackend.idleUntil { ShadowToast.shownToastCount() > 0 && CardJobs.lastToast() == "已赞过" }
        assertEquals("1", shown(1))
        assertEquals(1, CommentZanManager.getZanState(bobs.toLong()))

        zan(1)
        // A second tap unlikes the comment, and the cache stores 2.
        TestBackend.idleUntil { CommentZanManager.getZanState(bobs.toLong()) == 2 }
        assertEquals("0", shown(1))
        assertEquals(listOf(0, 0), likes())

        // a failed like is put back, with one toast
        bob.call("deletecomment", "commentid" to bobs)
        val toasts = ShadowToast.shownToastCount()
        zan(1)
        TestBackend.idleUntil { ShadowToast.shownToastCount() > toasts }
        // The extra wait checks that no second toast follows.
        idleFor(500)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("这条评论不存在", CardJobs.lastToast())
        // The row keeps its count of 0 after the failure.
        assertEquals("0", shown(1))
    }

    @Test
    fun ownCommentsAndAnyOnOwnCardsAreDeletedAfterConfirming() {
        val me = ServerUser(server, "reader@example.com", signIn = true)
        val card = bob.newCard("风从海上来")
        // The reader likes the author's card, which adds a like row under the comment.
        me.call("newlike", "cardid" to card.get("textcardid").asString)
        bob.comment(card, "第一条")
        val activity = openComments(card)
        val fragment = top(activity)
        fun delete(activity: CommentActivity, row: Int, items: List<String>) {
            list(top(activity)).getChildAt(row).performClick()
            assertEquals(items, CardJobs.sheetItems(activity))
            CardJobs.tapSheetItem(activity, "删除")
            CardJobs.tapSheetItem(activity, "确定删除")
        }
        list(fragment).getChildAt(0).performClick()
        // On someone else's comment, on someone else's card, the sheet has no delete item.
        assertEquals(listOf("回复", "取消"), CardJobs.sheetItems(activity))
        // Row 1 is the reader's own like. Deleting it removes the like.
        delete(activity, 1, listOf("删除", "取消"))
        TestBackend.idleUntil { rows(fragment).first() == "bob：第一条" && rows(fragment).size == 2 }
        assertEquals(listOf("第一条"), serverComments(card).map { it.get("content").asString })
        // The title count drops from 2 to 1.
        assertEquals("同感(1)", title(fragment))
        // The card's zan state becomes 2, the same value an unliked comment gets in the cache.
        assertEquals(2, CardZanManager.getZanState(card.get("textcardid").asLong))

        // A card owned by the reader, so every comment on it can be deleted.
        val mine = me.newCard("我的卡")
        bob.comment(mine, "路过")
        val gone = bob.comment(mine, "再来")
        val own = openComments(mine)
        // The newest comment, row 0, is removed on the server before the delete is tried in the
        // app.
        bob.call("deletecomment", "commentid" to gone)
        delete(own, 0, listOf("回复", "删除", "取消"))
        // The failed delete only shows a toast.
        TestBackend.idleUntil { ShadowToast.shownToastCount() > 0 && CardJobs.lastToast() == "这条评论不存在" }
        delete(own, 1, listOf("回复", "删除", "取消"))
        // The stale row stays on screen. Deleting the other comment leaves the server with none.
        TestBackend.idleUntil { serverComments(mine).isEmpty() && rows(top(own)) == listOf("bob：再来", "没有更多了") }
    }
}
