/*
 * Runs Robolectric jobs on the home feed against a fresh TestBackend server per test. Account "a"
 * follows "b", whose cards fill the feed. The jobs check paging in pages of 20, the database cache
 * counted by storedRows, and the list position saved in SPUtils. They also cover forced refresh,
 * failures after pointing the app at a port that refuses connections, and taps that open the
 * detail pager or a web page. The app is driven only through CardJobsSupport.
 */
package com.taltenia.GongMing.UI.Activity.Home

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import backend.BackendServer
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.ServerUser
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.drag
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.home
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.idle
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.nextStarted
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.refreshHome
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.startApp
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.tap
import com.taltenia.GongMing.UI.Activity.Screens.insertions
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Component.DetailTextCardView
import com.taltenia.GongMing.Utils.SPUtils
import com.taltenia.GongMing.YYApplication
import com.taltenia.GongMing.db.YYDBManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFeedJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() {
        // Screens are closed before the server stops, so no screen is still handling events of
        // this test when the next one begins.
        CardJobsSupport.closeScreens()
        server.stop()
    }

    /** "a" follows "b"; b writes the given number of cards. */
    private fun follower(cards: Int): ServerUser {
        // The same mails are reused in every test, which works because setUp starts a new server
        // for each one.
        val a = ServerUser(server, "a@example.com", "pw1234")
        val b = ServerUser(server, "b@example.com", "pw1234")
        // a follows b, so b's cards make up a's home feed.
        a.call("follow", "fid" to b.uid)
        // Cards are written oldest first, so the feed lists them newest first. For three cards
        // that is "b 3", "b 2", "b 1".
        for (i in 1..cards) b.newCard("b $i", "title" to "T$i")
        return b
    }

    /**
     * The number of feed rows stored in the database, as opposed to the in-memory
     * FeedManager.feedsList.
     */
    private fun storedRows() = YYDBManager.getInstance()!!.mDaoSession!!.feedsDBItemDao.count()

    // J15: H1, H2, H3, H6, B9, B10
    @Test
    fun feedRefreshesByAPullToTheRightPagesToItsEndAndShowsFromItsCacheAtTheNextStart() {
        follower(24)
        val mainController = startApp("a@example.com", "pw1234")
        var home = home(mainController.get())
        // Before any refresh the hint is visible.
        assertEquals(View.VISIBLE, home.hintWrapper!!.visibility)
        assertTrue(home.hintTextView!!.text.startsWith("「右划刷新」"))

        // A horizontal drag from x 10 to 400 at y 200 is the rightward pull that refreshes.
        drag(home.mPtrFrameLayout!!, 10f, 200f, 400f, 200f)
        CardJobsSupport.awaitRefreshed(home)
        assertEquals(View.GONE, home.hintWrapper!!.visibility)
        // 21 rows are the first page of 20 cards plus the load-more row at the end.
        assertEquals(21, home.cardListAdapter!!.itemCount)
        assertEquals(20L, storedRows())

        val list = home.shortTextCardListView!!
        val inserted = insertions(list)
        list.smoothScrollToPosition(20)
        // 24 is the first page of 20 plus the 4 remaining cards.
        TestBackend.idleUntil { FeedManager.feedsList.size == 24 }
        // the page goes in as new rows before the load-more row
        assertEquals(listOf(20 to 4), inserted)
        // The last card is the oldest one, written first.
        assertEquals("b 1", FeedManager.feedsList.last().content)
        assertEquals(24L, storedRows())
        list.smoothScrollToPosition(24)
        // Reaching the end row again with nothing left to load sets noMoreData.
        TestBackend.idleUntil { home.cardListAdapter!!.noMoreData }

        list.smoothScrollToPosition(5)
        idle(1000)
        // Closing the main screen is what stores the scroll position 5 under SPKey_FeedIndex.
        mainController.pause().stop().destroy()
        assertEquals(5, SPUtils.getInstance(RuntimeEnvironment.getApplication()).getInt("SPKey_FeedIndex", -1))

        // the next start reads the feed back from the database, as it was shown
        val shown = FeedManager.feedsList.map { it.toJsonString(false) }
        // The in-memory list is emptied, so the next start can only fill it from the database.
        FeedManager.feedsList.clear()
        // Without a mail, startApp keeps the account and the stored feed.
        home = home(startApp().get())
        idle(1000)
        assertEquals(shown, FeedManager.feedsList.map { it.toJsonString(false) })
        // 25 rows are the 24 cards plus the end row.
        assertEquals(25, home.cardListAdapter!!.itemCount)
        assertEquals(5, home.getCurrentCardPosition())
        assertEquals(View.GONE, home.hintWrapper!!.visibility)
    }

    // J15: H7, and the stored count and paging after a refresh
    @Test
    fun forcedRefreshScrollsUpReplacesTheCacheAndPagesAgain() {
        // 21 cards are one full page plus one, so a second page exists.
        val b = follower(21)
        val main = startApp("a@example.com", "pw1234").get()
        val home = refreshHome(main)
        val list = home.shortTextCardListView!!
        list.smoothScrollToPosition(20)
        TestBackend.idleUntil { FeedManager.feedsList.size == 21 }
        list.smoothScrollToPosition(21)
        TestBackend.idleUntil { home.cardListAdapter!!.noMoreData }

        b.newCard("newest")
        // The wait ends only once the new card "newest" leads the feed.
        refreshHome(main, "newest")
        assertEquals(0, home.getCurrentCardPosition())
        // The cache is cut back to one page of 20, although 22 cards exist. noMoreData is reset,
        // so paging reaches all 22 again.
        assertEquals(20, FeedManager.localFeedsCount)
        assertEquals(20L, storedRows())
        assertFalse(home.cardListAdapter!!.noMoreData)
        list.smoothScrollToPosition(20)
        TestBackend.idleUntil { FeedManager.feedsList.size == 22 }
    }

    // J15: after a refresh the end row loads with its dot again
    @Test
    fun endRowShowsItsLoadingDotAgainAfterARefresh() {
        // Five cards fit on one page, so scrolling to position 5, the end row, already sets
        // noMoreData.
        val b = follower(5)
        val main = startApp("a@example.com", "pw1234").get()
        val home = refreshHome(main)
        val list = home.shortTextCardListView!!
        list.smoothScrollToPosition(5)
        TestBackend.idleUntil { home.cardListAdapter!!.noMoreData }

        b.newCard("newest")
        refreshHome(main, "newest")
        // The app now talks to port 1 on the local host. The next page request fails and shows the
        // failure toast.
        YYApplication.useServer("http://127.0.0.1:1/")
        list.smoothScrollToPosition(6)
        TestBackend.idleUntil { CardJobsSupport.toast() == "网络出错，请重试" }
        // After the refresh there are 6 cards, so the end row sits at position 6.
        val end = list.findViewHolderForAdapterPosition(6) as HomeTextCardListAdapter.LoadMoreCardViewHolder
        assertEquals(View.VISIBLE, end.dotLoading.findViewById<View>(R.id.dot_loading_dot).visibility)
    }

    // J15: a refresh that fails keeps the cached feed
    @Test
    fun failedRefreshKeepsTheFeedAndSaysWhy() {
        follower(3)
        val main = startApp("a@example.com", "pw1234").get()
        val home = refreshHome(main)
        // Same redirect as above, so the pull that follows fails.
        YYApplication.useServer("http://127.0.0.1:1/")
        drag(home.mPtrFrameLayout!!, 10f, 200f, 400f, 200f)
        TestBackend.idleUntil { CardJobsSupport.toast() == "网络出错，请重试" }
        // Gives the looper 3500 ms before checking that the list's translationX is back at 0.
        idle(3500)
        assertEquals(0f, home.shortTextCardListView!!.translationX)
        assertEquals(listOf("b 3", "b 2", "b 1"), FeedManager.feedsList.map { it.content })
        assertEquals(3L, storedRows())
    }

    // J16: H4, H5
    @Test
    fun tappedCardOpensTheDetailPagerAtItOrItsWebPage() {
        follower(3)
        val main = startApp("a@example.com", "pw1234").get()
        val home = refreshHome(main)
        // Position 1 is the second card, "b 2".
        val detail = CardJobsSupport.openFromHome(main, 1)
        val pager = detail.findViewById<RecyclerView>(R.id.yy_detail_recycler_view)
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // The pager binds the very object held in FeedManager.feedsList, as assertSame requires.
        assertSame(FeedManager.feedsList[1], (pager.getChildAt(0) as DetailTextCardView).textCard)

        // links are the server's own data, which no call makes: the shown card is made one
        val url = "http://127.0.0.1:${server.port()}/page"
        // Card 0 gets a local URL and empty button text. With that, a tap on the card itself opens
        // the web page.
        FeedManager.feedsList[0].jumpurl = url
        FeedManager.feedsList[0].jumpbuttontext = ""
        tap(home.shortTextCardListView!!.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(YYWebPageActivity::class.java.name, nextStarted(main)!!.component!!.className)
        // The data source travels through IntentExtraManager under the key "YYWebPageActivity",
        // not in the intent.
        assertEquals(url, (IntentExtraManager.fetchExtra("YYWebPageActivity") as YYWebPageDataSource).url)

        // Consumes the web page intent, so the next check sees only the one the button starts.
        shadowOf(main).nextStartedActivity
        FeedManager.feedsList[0].jumpbuttontext = "去看看"
        // Rebinds row 0 so that the new button text shows the jump button.
        home.notifyDataChanged(0)
        idle(600)
        val holder = home.shortTextCardListView!!.findViewHolderForAdapterPosition(0) as HomeTextCardListAdapter.TextCardViewHolder
        assertEquals(View.VISIBLE, holder.textCardView.jumpButton.visibility)
        tap(holder.textCardView.jumpButton)
        assertEquals(YYWebPageActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertEquals(url, (IntentExtraManager.fetchExtra("YYWebPageActivity") as YYWebPageDataSource).url)
    }
}
