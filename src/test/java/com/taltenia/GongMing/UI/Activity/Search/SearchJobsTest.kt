/*
 * Drives the search screen end to end against a local backend started fresh for each test and
 * stopped afterwards. A second account writes a book of cards under a set username, and the app is
 * logged in as another user. Queries are typed into the search box and sent with the IME search
 * action. The test checks that blank queries send nothing and that a repeated query leaves no
 * loading indicator behind. It also checks that card results page, that the detail page's position
 * scrolls the result list, and that the user tab finds and opens the writer.
 */
package com.taltenia.GongMing.UI.Activity.Search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import backend.BackendServer
import com.taltenia.GongMing.Beans.DetailTextCardListPauseEvent
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.Screens.idle
import com.taltenia.GongMing.UI.Activity.Screens.idleFor
import com.taltenia.GongMing.UI.Activity.Screens.insertions
import com.taltenia.GongMing.UI.Activity.Screens.opened
import com.taltenia.GongMing.UI.Activity.Screens.row
import com.taltenia.GongMing.UI.Activity.Screens.text
import com.taltenia.GongMing.UI.Activity.SecondAccount
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Component.YYDotLoading
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun cardsAndUsersAreFoundPagedAndOpenedBlankQueriesIgnoredAndCancelCloses() {
        val writer = SecondAccount(server, "writer@example.com")
        writer.post("updateuserinfo_np", "username" to "月光")
        val book = writer.newBook("诗集")
        // Three cards match the first query and twenty-five match the second. The card adapter
        // counts one row beyond the cards, so 3 matches show as 4 items and a first page of 20
        // shows as 21.
        for (i in 1..3) writer.newCard(book, "星星$i")
        for (i in 1..25) writer.newCard(book, "月亮$i")
        // The reader must exist on the server before appLogin can log the app in with it; the
        // returned account is not kept.
        SecondAccount(server, "me@example.com")
        SecondAccount.appLogin("me@example.com")
        val activity = Robolectric.buildActivity(YYSearchActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.search_input_text)
        val cards = activity.findViewById<RecyclerView>(R.id.search_card_list)
        val users = activity.findViewById<RecyclerView>(R.id.search_user_list)
        // The text is set exactly as given, padding included, and then submitted the way the
        // keyboard's search key does.
        fun search(word: String) {
            input.setText(word)
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // a blank query sends nothing: no loading shows
        search("   ")
        // The loading view is looked for only among the direct children of the one fragment's
        // root; single() fails if the activity holds other than one fragment.
        val root = activity.supportFragmentManager.fragments.single().view as ViewGroup
        fun noLoading() = (0 until root.childCount).none { root.getChildAt(it) is YYDotLoading }
        assertTrue(noLoading())

        // a search sent again before its answer: both answers leave no loading behind
        search(" 星星 ")
        search(" 星星 ")
        // Three matching cards plus the extra row.
        TestBackend.idleUntil { cards.adapter.itemCount == 4 }
        TestBackend.idleUntil(5000) { noLoading() }
        // a short result ends paging for this search only: the next one pages again
        search("月亮")
        TestBackend.idleUntil { cards.adapter.itemCount == 21 }
        idle()
        // From here on, insert events are collected as position-to-count pairs, so only the page
        // loaded by scrolling appears.
        val inserted = insertions(cards)
        cards.smoothScrollToPosition(20)
        TestBackend.idleUntil { cards.adapter.itemCount == 26 }
        // Scrolling to the end loads the last 5 of 25 cards, inserted at position 20 ahead of the
        // extra row: 21 + 5 = 26 items.
        assertEquals(listOf(20 to 5), inserted)

        // Results come newest first, so row 2 is the third newest card: 月亮25, 月亮24, 月亮23.
        row(cards, 2).performClick()
        val detail = opened<TagTextCardListDataSource>(activity, DetailTextCardActivity::class.java)
        assertEquals(listOf(2, "月亮23"), listOf(detail.curIndex, detail.textCardList[2].content))
        // paging in the detail moves the results along
        detail.curIndex = 12
        // The pause event carries the detail's data source now at index 12; either 11 or 12 is
        // accepted as the first visible row.
        EventBus.getDefault().post(DetailTextCardListPauseEvent(detail))
        idle()
        assertTrue((cards.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() in 11..12)

        activity.findViewById<View>(R.id.search_tab_user).performClick()
        idleFor(300)
        // Switching tabs hides the card list and shows the user list.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(cards.visibility, users.visibility))
        search("月")
        TestBackend.idleUntil { users.adapter.itemCount == 2 }
        // The writer's username contains the query, so the writer is found as the first user row.
        assertEquals("月光", text(row(users, 0), R.id.ul_item_username_textview))
        row(users, 0).performClick()
        assertEquals(writer.uid, opened<User>(activity, UserCenterActivity::class.java).uid)

        activity.findViewById<View>(R.id.search_tab_card).performClick()
        idleFor(300)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(cards.visibility, users.visibility))
        // The card tab is shown again before cancel, which must finish the activity.
        activity.findViewById<View>(R.id.yy_search_cancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
