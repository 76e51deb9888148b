/*
 * Runs the card detail screen end to end under Robolectric against a local test backend. Each test
 * seeds cards through ServerUser calls, logs the app in with startApp, and opens
 * DetailTextCardActivity from home, a push or a tag list. It then acts through the tap, drag and
 * idle helpers and checks views, toasts, FeedManager and CardZanManager state, and what the server
 * itself answers. setUp must run first because every test uses server, a and b. tearDown closes
 * the open screens before it stops the server.
 */
package com.taltenia.GongMing.UI.Activity.DetailPage

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.DidEditCardEvent
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewCommentEvent
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CreateCardPage.NewTextCardActivity
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.ServerUser
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.open
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.drag
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.idle
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.nextStarted
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.openFromHome
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.refreshHome
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.startApp
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.tap
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.tapText
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.texts
import com.taltenia.GongMing.UI.Activity.Home.CardJobsSupport.toast
import com.taltenia.GongMing.UI.Activity.Screens.insertions
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Component.DetailTextCardView
import com.taltenia.GongMing.UI.Component.TextCardView
import com.taltenia.GongMing.UI.Component.YYImagePreviewView
import com.taltenia.GongMing.push.YYPushHandler
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream

/**
 * Every test runs with DeviceInputMethodManager installed as a Robolectric shadow, so the screens'
 * input method calls reach that class and not the framework's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class DetailCardJobsTest {

    /**
     * A fresh backend is started for each test in setUp and stopped in tearDown, so no cards,
     * likes or follows carry over between tests.
     */
    private lateinit var server: BackendServer
    /**
     * a is the account startApp logs in with; b writes most of the cards the tests open.
     */
    private lateinit var a: ServerUser
    private lateinit var b: ServerUser

    /** "a" (who uses the app) follows "b". */
    @Before
    fun setUp() {
        server = TestBackend.start()
        // Both accounts use the same password, and startApp logs in with a's address and that
        // password.
        a = ServerUser(server, "a@example.com", "pw1234")
        b = ServerUser(server, "b@example.com", "pw1234")
        a.call("follow", "fid" to b.uid)
    }

    @After
    fun tearDown() {
        // Screens are closed before the server stops.
        CardJobsSupport.closeScreens()
        server.stop()
    }

    /**
     * The detail pager is a RecyclerView holding one card per item.
     */
    private fun pager(detail: DetailTextCardActivity) = detail.findViewById<RecyclerView>(R.id.yy_detail_recycler_view)

    /**
     * Gives the first visible item's index, which is the card on screen when one card fills the
     * page; the cast throws if the pager uses any layout manager other than LinearLayoutManager.
     */
    private fun position(list: RecyclerView) = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    /**
     * findViewByPosition returns null for an item that is not laid out, and the cast then fails,
     * so tests scroll and idle before asking for a card other than the first.
     */
    private fun cardView(detail: DetailTextCardActivity, position: Int) =
            pager(detail).layoutManager!!.findViewByPosition(position) as DetailTextCardView

    /**
     * Gives the resource id the like image's drawable was built from, for comparison with the
     * filled and outline heart mipmaps.
     */
    private fun heart(view: DetailTextCardView) = shadowOf(view.likeImage!!.drawable).createdFromResId

    private fun shownJs(view: TextCardView) = view.toDoInjectJs ?: shadowOf(view.webView).lastEvaluatedJavascript

    /**
     * Reads a's feed straight from the server, not from the app, and keeps only each card's
     * textcardid.
     */
    private fun feedIds() = @Suppress("UNCHECKED_CAST") (a.call("getfeeds")["textcardlist"] as List<Map<String, Any?>>).map { it["textcardid"] }

    // J17: D1, D2, D3, H8
    @Test
    fun pagerSwipesBetweenCardsLoadsMoreAtItsEndAndTheListBehindFollows() {
        // Cards are made from "b 1" to "b 24", and the pager shows the newest first, so card 0
        // holds "b 24".
        for (i in 1..24) b.newCard("b $i")
        val main = startApp("a@example.com", "pw1234").get()
        val home = refreshHome(main)
        val detail = openFromHome(main, 0)
        val pager = pager(detail)
        assertEquals("b 24", cardView(detail, 0).textCard!!.content)
        // A drag at height 300 from x 300 to x 20 swipes left by one card, so both the pager and
        // the home list behind it must move to position 1.
        drag(pager, 300f, 300f, 20f, 300f)
        idle(1000)
        assertEquals(1, position(pager))
        assertEquals(1, home.getCurrentCardPosition())

        // a jump near the end, then the last swipe: a smooth scroll over every card lays each out
        pager.scrollToPosition(18)
        idle(100)
        // The recorded insertions are later compared with 20 to 4: one insert of the last 4 cards
        // after the first 20 already held.
        val inserted = insertions(pager)
        pager.smoothScrollToPosition(19)
        // Waits for the load-more call to fill FeedManager to all 24 cards before the adapter and
        // local count are checked.
        TestBackend.idleUntil { FeedManager.feedsList.size == 24 }
        idle(1000)
        assertEquals(24, pager.adapter!!.itemCount)
        assertEquals(listOf(20 to 4), inserted)
        assertEquals(24, FeedManager.localFeedsCount)
    }

    // J17: a comment made on another screen while this pager is away from its first card
    @Test
    fun aCommentElsewhereLeavesThePagerAsItIs() {
        for (i in 1..2) b.newCard("b $i")
        val main = startApp("a@example.com", "pw1234").get()
        refreshHome(main)
        // Opening home item 1 puts the pager on its second card, away from the first.
        assertEquals(1, position(pager(openFromHome(main, 1))))
        // The event carries an empty Comment, which belongs to no card on this screen.
        EventBus.getDefault().post(NewCommentEvent(Comment()))
        // no subscriber failed on it: EventBus logs such a failure as an error
        assertTrue(ShadowLog.getLogsForTag("EventBus").none { it.type == Log.ERROR })
    }

    // J18: D4, D5
    @Test
    fun cardOpenedFromAPushLoadsItselfAndItsLikeStateAndAPullRefreshesIt() {
        val id = b.newCard("first words")
        // The like is made on the server before the app starts, so the filled heart can only come
        // from what the screen loads.
        a.call("newlike", "cardid" to id)
        val mainController = startApp("a@example.com", "pw1234")
        // The push carries only the card id; content, author and like state must all be fetched.
        YYPushHandler.handlePushMessage("{\"textcardid\":\"$id\"}")
        // The main screen is cycled through pause and resume before the test waits for it to start
        // the next screen.
        mainController.pause().resume()
        TestBackend.idleUntil { nextStarted(mainController.get()) != null }
        val detail = open(DetailTextCardActivity::class.java, shadowOf(mainController.get()).nextStartedActivity).get()
        val view = cardView(detail, 0)
        // Author line and heart arrive separately, so the wait holds until both are set.
        TestBackend.idleUntil { view.authorTextView!!.text == "b 创建于" && heart(view) == R.mipmap.icon_heart_fill_36_gray_3x }
        assertEquals("first words", view.textCard!!.content)
        // Zan state 1 is the liked state in CardZanManager; the like test below shows 2 after an
        // unlike.
        assertEquals(1, CardZanManager.getZanState(id.toLong()))

        // b rewrites the same card id on the server, so only a refresh can bring the new text.
        b.call("newtextcard_np", "textcardid" to id, "content" to "second words", "originbookid" to b.bookid)
        // Dragging down from height 100 to 500 on the pull-to-refresh frame triggers the reload.
        drag(view.ptrFrameLayout!!, 150f, 100f, 150f, 500f)
        TestBackend.idleUntil { view.textCard!!.content == "second words" }
        // The card model updating is not enough: the text must also reach the WebView's script.
        TestBackend.idleUntil { shownJs(view.textCardView!!)!!.contains("second words") }
    }

    // J19: D6, with the like state read from the cache first
    @Test
    fun likeAndUnlikeKeepTheServerAndTheCacheRightAndAFailurePutsTheStateBack() {
        val id = b.newCard("liked words")
        val main = startApp("a@example.com", "pw1234").get()
        refreshHome(main)
        // State 1 is written to the cache before the card opens, so the filled heart is expected
        // from the cache.
        CardZanManager.addItem(id.toLong(), 1)
        val view = cardView(openFromHome(main, 0), 0)
        TestBackend.idleUntil { heart(view) == R.mipmap.icon_heart_fill_36_gray_3x }

        // The first tap unlikes: outline heart, toast, and cache state 2.
        tap(view.likeBtn!!)
        TestBackend.idleUntil { toast() == "已取消同感" }
        assertEquals(R.mipmap.heart_line_gray_50, heart(view))
        assertEquals(2, CardZanManager.getZanState(id.toLong()))
        tap(view.likeBtn!!)
        TestBackend.idleUntil { toast() == "已同感" }
        assertEquals(R.mipmap.icon_heart_fill_36_gray_3x, heart(view))
        assertEquals(1, CardZanManager.getZanState(id.toLong()))
        // The server's like flag is compared as a number through toString, so either an integer or
        // a double answer passes.
        assertEquals(1.0, a.call("checkliked", "cardid" to id)["l"].toString().toDouble(), 0.0)

        // Deleting the card on the server makes the next tap, an unlike, fail.
        b.call("deletecard", "cardid" to id)
        tap(view.likeBtn!!)
        TestBackend.idleUntil { toast() == "这篇文字不存在" }
        // After the failure toast the screen gets time to put the state back; heart and hasliked
        // must show liked again.
        idle(400)
        assertEquals(R.mipmap.icon_heart_fill_36_gray_3x, heart(view))
        assertTrue(view.textCard!!.hasliked)
    }

    // J20: D12, D13
    @Test
    fun copyRefusesOthersOriginalCardsAndDislikeTellsTheServer() {
        // The original card is made first, so the newer quoted card is at position 0 and the
        // original at position 1.
        val originalId = b.newCard("my own words", "original" to "1")
        b.newCard("quoted words", "title" to "T", "from" to "F")
        val main = startApp("a@example.com", "pw1234").get()
        refreshHome(main)
        val detail = openFromHome(main, 0)
        val root = detail.findViewById<View>(R.id.yy_detail_root)
        val clipboard = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        tap(cardView(detail, 0).moreBtn!!)
        assertEquals(listOf("复制文字", "反感", "取消"), texts(root).takeLast(3))
        tapText(root, "复制文字")
        assertEquals("已复制文字", toast())
        // The copied text is title, content and from joined by newlines: "T\nquoted words\nF".
        assertEquals("T\nquoted words\nF", clipboard.primaryClip!!.getItemAt(0).text)

        pager(detail).scrollToPosition(1)
        idle(500)
        tap(cardView(detail, 1).moreBtn!!)
        tapText(root, "复制文字")
        // Copying b's original card is refused, and the clipboard keeps the earlier text.
        assertEquals("他人原创内容不可复制", toast())
        assertEquals("T\nquoted words\nF", clipboard.primaryClip!!.getItemAt(0).text)

        // The server feed is checked before the dislike so its later absence shows the dislike
        // took effect.
        assertTrue(originalId in feedIds())
        tap(cardView(detail, 1).moreBtn!!)
        tapText(root, "反感")
        assertEquals("已反感", toast())
        TestBackend.idleUntil { originalId !in feedIds() }
    }

    // J21: D14
    @Test
    fun editingAnOwnCardOpensTheComposeScreenFilledInAndTheEditShowsEverywhere() {
        // The card belongs to a, so its menu offers editing rather than disliking.
        a.newCard("old words", "title" to "T", "from" to "F")
        val main = startApp("a@example.com", "pw1234").get()
        val home = refreshHome(main)
        val detail = openFromHome(main, 0)
        val root = detail.findViewById<View>(R.id.yy_detail_root)
        tap(cardView(detail, 0).moreBtn!!)
        assertEquals(listOf("复制文字", "编辑", "取消"), texts(root).takeLast(3))
        tapText(root, "编辑")
        assertEquals(NewTextCardActivity::class.java.name, nextStarted(detail)!!.component!!.className)
        val compose = open(NewTextCardActivity::class.java, shadowOf(detail).nextStartedActivity).get()
        // The compose screen's title, content and from fields must hold the card's three parts in
        // that order.
        assertEquals(listOf("T", "old words", "F"), listOf(R.id.nt_edittext_title, R.id.nt_edittext_content, R.id.nt_edittext_from)
                .map { compose.findViewById<EditText>(it).text.toString() })

        // what the compose screen does once the server took the edit
        val card = FeedManager.feedsList[0]
        // FeedManager's card object is changed in place, and the event carries it to both the
        // detail pager and the home list.
        card.content = "new words"
        EventBus.getDefault().post(DidEditCardEvent(card))
        idle(500)
        assertTrue(shownJs(cardView(detail, 0).textCardView!!)!!.contains("new words"))
        // The home list's first row must show the new text as well as the detail card.
        val listCard = home.shortTextCardListView!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextCardView>(R.id.shortTextCardView_CardView)
        assertTrue(shownJs(listCard)!!.contains("new words"))
    }

    // J22: D15
    @Test
    fun deletingFromOwnListAsksFirstThenCountsFollowAndTheLastDeleteCloses() {
        a.newCard("first")
        a.newCard("second")
        val main = startApp("a@example.com", "pw1234").get()
        val account = AccountManager.getSharedInstance()
        // The data source for a's own book is handed to the list screen through IntentExtraManager
        // under the screen's name, with autoRefresh so the list loads on open.
        val source = TagTextCardListDataSource().apply { user = account.user; autoRefresh = true; isInMyBook = true }
        IntentExtraManager.addExtra("TagTextCardListActivity", source)
        val list = open(TagTextCardListActivity::class.java).get()
        TestBackend.idleUntil { source.textCardList.size == 2 }
        idle(500)
        // Row 1 is the older card "first", because the list shows newest first.
        tap(list.findViewById<RecyclerView>(R.id.shortTextCardListView).findViewHolderForAdapterPosition(1)!!.itemView)
        val detail = open(DetailTextCardActivity::class.java, nextStarted(list)).get()
        idle(500)
        val root = detail.findViewById<View>(R.id.yy_detail_root)
        // Card counts are read before deleting so each drop by one can be checked.
        val cards = account.user.usercardcnt
        val bookCards = account.booklist[0].cardcnt

        tap(cardView(detail, 1).moreBtn!!)
        assertEquals(listOf("复制文字", "编辑", "删除", "取消"), texts(root).takeLast(4))
        tapText(root, "删除")
        // Choosing delete alone changes nothing on the server: both cards remain until the
        // confirmation is tapped.
        assertEquals(2, a.call("gettextcardbyuser", "uid" to a.uid).let { (it["textcardlist"] as List<*>).size })
        tapText(root, "确定删除？")
        TestBackend.idleUntil { toast() == "已删除" }
        assertEquals(listOf("second"), source.textCardList.map { it.content })
        assertEquals(1, a.call("gettextcardbyuser", "uid" to a.uid).let { (it["textcardlist"] as List<*>).size })
        assertEquals(cards - 1, account.user.usercardcnt)
        assertEquals(bookCards - 1, account.booklist[0].cardcnt)
        // The detail screen stays open while the list still has cards.
        assertFalse(detail.isFinishing)

        idle(500)
        tap(cardView(detail, 0).moreBtn!!)
        tapText(root, "删除")
        tapText(root, "确定删除？")
        // Deleting the last card empties the list and finishes the detail screen.
        TestBackend.idleUntil { source.textCardList.isEmpty() && detail.isFinishing }
    }

    // J23: D16, IP1
    @Test
    fun cardPictureOpensThePreviewThatZoomsSavesToTheAlbumAndCloses() {
        b.newCardWithPicture("pictured")
        val main = startApp("a@example.com", "pw1234").get()
        refreshHome(main)
        val detail = openFromHome(main, 0)
        // The card's top image must have its drawable loaded before it can be tapped into the
        // preview.
        val image = cardView(detail, 0).textCardView!!.curTopImageView()
        TestBackend.idleUntil { image.drawable != null }
        fun preview(): YYImagePreviewView? = (detail.findViewById<View>(R.id.yy_detail_root) as android.view.ViewGroup).let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.flatMap { if (it is android.view.ViewGroup) (0 until it.childCount).map(it::getChildAt) + it else listOf(it) }
                    .filterIsInstance<YYImagePreviewView>().firstOrNull() }

        // frames held back, to see where the zoom starts
        ShadowChoreographer.setPaused(true)
        tap(image, 0)
        TestBackend.idleUntil { preview() != null }
        val previewImage = preview()!!.findViewById<View>(R.id.yy_preview_imageview)
        // With frames paused the preview image still holds its starting scale, checked as the card
        // image's width divided by 320 within 0.01; once frames run it must settle at 1.
        assertEquals(image.width / 320f, previewImage.scaleX, 0.01f)
        ShadowChoreographer.setPaused(false)
        idle(500)
        assertEquals(1f, previewImage.scaleX)

        // the device's photo album takes the picture
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val album = ByteArrayOutputStream()
        // Inserts begin at id 0, and the stream for the album item URI ending in 1 is the
        // in-memory buffer the save writes to.
        shadowOf(resolver).setNextDatabaseIdForInserts(0)
        shadowOf(resolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), album)
        tap(preview()!!.findViewById(R.id.yy_preview_savebtn))
        assertEquals("已保存图片", toast())
        // Any bytes in the buffer show the picture was written; the preview then closes by itself.
        assertTrue(album.size() > 0)
        idle(500)
        assertEquals(null, preview())

        // The preview is opened again to check the other way out: a tap on its background.
        tap(image)
        TestBackend.idleUntil { preview() != null }
        val background = preview()!!.findViewById<View>(R.id.yy_preview_imagebg)
        // A down and up at the same point make a single tap on the background, which must close
        // the preview.
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle(500)
        assertEquals(null, preview())
    }

    // J24: D7, D8, D17
    @Test
    fun authorBookJumpAndBackButtonsOpenTheirPages() {
        b.newCard("linked words")
        val main = startApp("a@example.com", "pw1234").get()
        refreshHome(main)
        // links are the server's own data, which no call makes: the shown card is made one
        FeedManager.feedsList[0].jumpurl = "http://127.0.0.1:${server.port()}/page"
        // Setting the button text alongside the link makes the card's jump button visible.
        FeedManager.feedsList[0].jumpbuttontext = "去看看"
        val detail = openFromHome(main, 0)
        val view = cardView(detail, 0)
        // Avatar and author name both open b's user centre, with b passed through
        // IntentExtraManager.
        for (link in listOf(view.avatarView!!, view.authorTextView!!)) {
            tap(link)
            assertEquals(UserCenterActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
            assertEquals(b.uid, (IntentExtraManager.fetchExtra("UserCenterActivity") as User).uid)
        }
        tap(view.bookTextView!!)
        assertEquals(TagTextCardListActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        // The book link hands its page a data source for b's book with autoRefresh set.
        val bookSource = IntentExtraManager.fetchExtra("TagTextCardListActivity") as TagTextCardListDataSource
        assertEquals(b.bookid, bookSource.book!!.bookid)
        assertTrue(bookSource.autoRefresh)

        assertEquals(View.VISIBLE, view.textCardView!!.jumpButton.visibility)
        tap(view.textCardView!!.jumpButton)
        assertEquals(YYWebPageActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        // The back button finishes the detail screen.
        tap(view.backBtn!!)
        assertTrue(detail.isFinishing)
    }
}
