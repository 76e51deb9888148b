/*
 * Runs the collect flow end to end under Robolectric against a local test backend. A card's detail
 * page is opened, its collect button starts CollectActivity, a book is picked in the grid and the
 * bottom label is tapped to collect. Each test checks the screen (label text and enabled state,
 * toasts, grid size, the detail tab bar count) and the server's data, read back through a
 * ServerUser session. setUp starts a fresh server for every test, and tearDown stops it. Taps are
 * followed by short real-time waits so that looper work and network callbacks finish before the
 * asserts.
 */
package com.taltenia.GongMing.UI.Activity.CollectPage

import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import backend.BackendServer
import android.support.v7.widget.RecyclerView
import bramenix.kyle.library_third.gson.GsonUtils
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs.idleFor
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.UI.Activity.CommentPage.ServerUser
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class CollectJobsTest {

    private lateinit var server: BackendServer
    private lateinit var bob: ServerUser

    @Before
    fun setUp() {
        server = TestBackend.start()
        // The debounce time is static and survives from the previous test, so it is zeroed or the
        // first tap here could be dropped.
        FastClickUtils.lastClickTime = 0
        // Registers a new account that writes the cards. Collect counts are read back through its
        // session.
        bob = ServerUser(server, "bob@example.com")
    }

    @After
    fun tearDown() = server.stop()

    /** Taps the collect button of the card's detail page and opens the screen it starts. */
    private fun openCollect(detail: DetailTextCardActivity): CollectActivity {
        detail.findViewById<View>(R.id.detail_tabbar_collectbtn).performClick()
        // Robolectric only records the started intent. The collect screen is built by hand from
        // that same intent so it gets the card's extras.
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(CollectActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(CollectActivity::class.java, intent).setup().get()
        // Gives the book list time to load before the grid is read.
        idleFor(300)
        return activity
    }

    private fun grid(activity: CollectActivity) = activity.findViewById<GridView>(R.id.yy_collect_gridview)

    private fun tapBook(activity: CollectActivity, index: Int) {
        // Picks the tile by its child index in the laid-out grid. The click lands on the tile's
        // inner layout, which is the view that takes the tap.
        grid(activity).getChildAt(index).findViewById<View>(R.id.yy_uc_book_layout).performClick()
        idleFor(300)
    }

    /**
     * Reads the card's collect count as the server reports it now, not as the app cached it.
     */
    private fun collects(card: String) = bob.call("gettextcard", "cardid" to card).get("collectcnt").asInt

    @Test
    fun aCardIsCollectedIntoTheChosenBookAndTheCountsFollow() {
        // The reader's books are made on the server before the app signs in, so the booklist
        // loaded at login already holds both. loginApp then uses register = false because this
        // call already registered the mail.
        val me = ServerUser(server, "reader@example.com")
        val poems = me.call("newbook", "bookname" to "诗").get("bookid").asString
        val essays = me.call("newbook", "bookname" to "文").get("bookid").asString
        CardJobs.loginApp(server, "reader@example.com", register = false)
        val card = bob.newCard("风从海上来")
        val cardid = card.get("textcardid").asString
        val detail = CardJobs.openDetail(card)
        val activity = openCollect(detail)
        val label = activity.findViewById<TextView>(R.id.yy_collect_bottom_tv)
        // Three tiles: the two books plus the create tile. With no books the grid holds only that
        // tile, as the last test shows.
        assertEquals(3, grid(activity).adapter.count)
        // The first book is preselected, so the label names it before any tap.
        assertEquals("收藏到「诗」", label.text.toString())
        tapBook(activity, 1)
        assertEquals("收藏到「文」", label.text.toString())

        label.performClick()
        // While the request runs, the label shows a busy text and is disabled, so a second tap
        // cannot send a second collect.
        assertEquals("收藏中...", label.text.toString())
        assertFalse(label.isEnabled)
        TestBackend.idleUntil { activity.isFinishing }
        assertEquals("已收藏", CardJobs.lastToast())
        val inBook = me.call("gettextcardsinbook", "bookid" to essays).getAsJsonArray("textcardlist")
        assertEquals(listOf(cardid), inBook.map { it.asJsonObject.get("textcardid").asString })
        assertEquals(0, me.call("gettextcardsinbook", "bookid" to poems).getAsJsonArray("textcardlist").size())
        assertEquals(1, collects(cardid))
        // The shared account cache keeps per-book counts in creation order: the first book stays
        // at 0 and the second, chosen one goes to 1.
        assertEquals(listOf(0, 1), AccountManager.getSharedInstance().booklist.map { it.cardcnt })
        idleFor(300)
        // After the collect screen finishes, the detail page's own collect count shows the new
        // total.
        assertEquals("1", detail.findViewById<TextView>(R.id.detail_tabbar_collecttv).text.toString())

        // a failed collect puts the label back
        val again = openCollect(detail)
        // Deleting the card on the server after the screen opened makes the next collect fail.
        bob.call("deletecard", "cardid" to cardid)
        again.findViewById<View>(R.id.yy_collect_bottom_tv).performClick()
        // The label turns enabled again only when the failed request has come back.
        TestBackend.idleUntil { again.findViewById<View>(R.id.yy_collect_bottom_tv).isEnabled }
        // A fresh collect screen preselects the first book again, and after the failure the label
        // returns to that book's text.
        assertEquals("收藏到「诗」", again.findViewById<TextView>(R.id.yy_collect_bottom_tv).text.toString())
        assertEquals("这篇文字不存在", CardJobs.lastToast())
        assertFalse(again.isFinishing)
        // The title bar's left button closes the screen without collecting.
        again.findViewById<View>(R.id.rl_left_tv_wrapper).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun theCountFollowsOnTheCardWhoseButtonWasTapped() {
        ServerUser(server, "reader@example.com").call("newbook", "bookname" to "诗")
        CardJobs.loginApp(server, "reader@example.com", register = false)
        // Two cards by two different authors. The pager starts on the second one.
        val cards = listOf(bob.newCard("一"), ServerUser(server, "carol@example.com").newCard("二"))
        val source = TagTextCardListDataSource()
        // Converts the server JSON into the app's card beans, as openDetail does for a single
        // card.
        source.textCardList = ArrayList(cards.map { GsonUtils.gsonInstance.fromJson(it, BaseTextCard::class.java) })
        source.curIndex = 1
        // The detail activity reads its source from IntentExtraManager under its own name, so the
        // source must be stored before the activity is built.
        IntentExtraManager.addExtra("DetailTextCardActivity", source)
        val detail = Robolectric.buildActivity(DetailTextCardActivity::class.java).setup().get()
        idleFor(500)
        val pager = detail.findViewById<RecyclerView>(R.id.yy_detail_recycler_view)
        // Takes the page at position 1, the one the pager opened on. Its views must be laid out,
        // or the `!!` fails.
        val second = pager.findViewHolderForAdapterPosition(1)!!.itemView
        second.findViewById<View>(R.id.detail_tabbar_collectbtn).performClick()
        val activity = Robolectric.buildActivity(CollectActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        idleFor(300)
        activity.findViewById<View>(R.id.yy_collect_bottom_tv).performClick()
        TestBackend.idleUntil { activity.isFinishing }
        idleFor(300)
        // Only the page whose button was tapped is expected to show the new count of 1.
        assertEquals("1", second.findViewById<TextView>(R.id.detail_tabbar_collecttv).text.toString())
    }

    @Test
    fun withNoBooksTheCreateTileMakesTheFirstOneToCollectInto() {
        // Registers a new account, so it has no books at all.
        CardJobs.loginApp(server, "reader@example.com")
        val card = bob.newCard("风从海上来")
        val activity = openCollect(CardJobs.openDetail(card))
        val label = activity.findViewById<TextView>(R.id.yy_collect_bottom_tv)
        // One tile, the create tile. The label has no book to name.
        assertEquals(1, grid(activity).adapter.count)
        assertEquals("收藏", label.text.toString())
        label.performClick()
        assertEquals("还未选择文集", CardJobs.lastToast())
        // With nothing chosen, the tap only raises a toast and the label stays usable.
        assertTrue(label.isEnabled)

        // Tapping the only tile, the create tile, opens the book editor instead of selecting
        // anything.
        tapBook(activity, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewBookActivity::class.java.name, intent.component?.className)
        val newBook = Robolectric.buildActivity(NewBookActivity::class.java, intent).setup().get()
        newBook.findViewById<EditText>(R.id.yy_nb_edittext).setText("新书")
        newBook.findViewById<View>(R.id.yy_nb_done).performClick()
        TestBackend.idleUntil { newBook.isFinishing }
        idleFor(300)
        // Back on the collect screen, the grid now holds the new book plus the create tile, and
        // the new book is the one selected.
        assertEquals(2, grid(activity).adapter.count)
        assertEquals("收藏到「新书」", label.text.toString())
        label.performClick()
        TestBackend.idleUntil { activity.isFinishing }
        assertEquals(1, collects(card.get("textcardid").asString))
    }
}
