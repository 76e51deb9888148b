/*
 * Covers the find tab: its sections of tag grids, tag pages opened inside the tab's own child
 * fragments, paging and pull-to-refresh of a tag's card list, sections set by a server setting, an
 * empty refresh answer, and the recent hot authors list. setUp gives every test a writer with one
 * book and a reader account. openFindTab logs the reader in, builds the main screen and switches
 * to the find tab. grids, sections and tapTag read and drive the find page through its first child
 * fragment, and the page a tag opens is always the last one.
 */
package com.taltenia.GongMing.UI.Activity.Find

import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.Screens.idle
import com.taltenia.GongMing.UI.Activity.Screens.opened
import com.taltenia.GongMing.UI.Activity.Screens.pull
import com.taltenia.GongMing.UI.Activity.Screens.row
import com.taltenia.GongMing.UI.Activity.Screens.tab
import com.taltenia.GongMing.UI.Activity.Screens.text
import com.taltenia.GongMing.UI.Activity.Search.YYSearchActivity
import com.taltenia.GongMing.UI.Activity.SecondAccount
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListFragment
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FindJobsTest {

    private lateinit var server: BackendServer
    /**
     * writer puts its cards into book and is the author the tag lists and hot list show.
     */
    private lateinit var writer: SecondAccount
    private lateinit var book: String

    @Before
    fun setUp() {
        server = TestBackend.start()
        writer = SecondAccount(server, "writer@example.com")
        book = writer.newBook("诗集")
        // The reader account only needs to exist so openFindTab can log in with it.
        SecondAccount(server, "reader@example.com")
    }

    @After
    fun tearDown() = server.stop()

    private fun openFindTab(): WrapFindFragment {
        // Login happens before the main activity is built, so the screen starts as the reader.
        SecondAccount.appLogin("reader@example.com")
        return tab(Robolectric.buildActivity(YYMainActivity::class.java).setup().get(), R.id.yy_toolbar_rl_tab_find, WrapFindFragment::class.java)
    }

    private fun grids(find: WrapFindFragment): List<Pair<String, GridView>> {
        // The first child fragment is the find page; its section wrapper holds one child per
        // section, in screen order.
        val sections = find.childFragmentManager.fragments.first().view!!.findViewById<ViewGroup>(R.id.yy_find_ll_section_wrapper)
        return (0 until sections.childCount).map { sections.getChildAt(it) }
                .map { text(it, R.id.yy_square_section_title) to it.findViewById<GridView>(R.id.yy_square_section_gridview) }
    }

    private fun sections(find: WrapFindFragment) =
            grids(find).map { (title, grid) -> title to (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() } }

    /** Taps a tag and returns the page it opened in the find tab, once its first cards are in. */
    private fun tapTag(find: WrapFindFragment, section: Int, position: Int): Any {
        val grid = grids(find)[section].second
        // A tap on the grid item at the given position, with item id 0.
        grid.performItemClick(grid.getChildAt(position), position, 0)
        idle()
        // The opened page is added after the find page, so it is the last child fragment.
        return find.childFragmentManager.fragments.last()
    }

    private fun cardList(find: WrapFindFragment, section: Int, position: Int): TagTextCardListFragment {
        val list = tapTag(find, section, position) as TagTextCardListFragment
        // Waits for the list's first cards to arrive, since tapTag only idles once.
        TestBackend.idleUntil { (list.shortTextCardListView?.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    /**
     * Reads the data source and not the rows, so cards that are not laid out still count.
     */
    private fun contents(list: TagTextCardListFragment) = list.dataSource.textCardList.map { it.content }

    @Test
    fun aTagOpensItsCardListInsideTheFindTabWhichRefreshesPagesOpensCardsAndGoesBack() {
        for (i in 1..25) writer.newCard(book, "第${i}句")
        val find = openFindTab()
        // With no server setting, the page shows these default square tags and the two more
        // entries.
        assertEquals(listOf("广场" to listOf("「 所有 」", "「 原创 」", "「 文字 」", "「 语录 」", "「 歌词 」", "「 电影 」", "「 诗 」"),
                "更多" to listOf("「 最近获关注作者 」", "「 最近热门 」")), sections(find))
        find.view!!.findViewById<View>(R.id.yy_find_ll_search_box).performClick()
        // The search box must open the search screen.
        opened<Any?>(find.activity, YYSearchActivity::class.java)

        val list = cardList(find, 0, 0)
        // The list is placed in the find tab's root container rather than opened as its own
        // screen.
        assertEquals(R.id.yy_wrap_find_fl_root, (list.view!!.parent as View).id)
        assertEquals("『所有』", text(list.view, R.id.tv_title))
        // The first page holds the 20 newest cards, 25 down to 6.
        assertEquals((25 downTo 6).map { "第${it}句" }, contents(list))
        // the end of the list loads the next page, then finds no more
        val cards = list.shortTextCardListView!!
        fun toEnd() = cards.smoothScrollToPosition(cards.adapter.itemCount - 1)
        toEnd()
        // Reaching the end loads the last 5 cards; a second time there is nothing left.
        TestBackend.idleUntil { contents(list).size == 25 }
        toEnd()
        TestBackend.idleUntil { list.cardListAdapter!!.noMoreData }
        // a pull at the start loads the first page again, and its end pages again
        cards.scrollToPosition(0)
        pull(list.mPtrFrameLayout)
        // A pull replaces the list with the first page of 20.
        assertEquals(20, contents(list).size)
        toEnd()
        TestBackend.idleUntil { contents(list).size == 25 }

        row(cards, 3).performClick()
        // The detail screen gets the list's data source, with its index on the tapped row 3.
        assertEquals(3, opened<TagTextCardListDataSource>(find.activity, DetailTextCardActivity::class.java).curIndex)
        list.view!!.findViewById<View>(R.id.rl_left_tv_wrapper).performClick()
        idle()
        // The back button removes the list, leaving only the find page.
        assertEquals(listOf(FindFragment::class.java), find.childFragmentManager.fragments.map { it.javaClass })
    }

    @Test
    fun sectionsComeFromTheServerSettingAndEachKindOfTagListsItsOwnCards() {
        writer.newCard(book, "一首诗", "category" to "1000")
        writer.newCard(book, "一段广告", "commercialtag" to "7")
        writer.newCard(book, "一句话")
        // Two sections: A has no tagitems, and B has tag 1000 of tagtype 0 and tag 7 of tagtype 1,
        // matching the cards' category and commercialtag.
        server.setCmd("CMD_SquareLayout1", "[{\"secid\":\"A\",\"title\":\"专栏\",\"linecnt\":0},{\"secid\":\"B\",\"title\":\"分类\"," +
                "\"linecnt\":0,\"tagitems\":[{\"tagid\":\"1000\",\"tagtype\":\"0\",\"tagname\":\"诗\"},{\"tagid\":\"7\",\"tagtype\":\"1\",\"tagname\":\"合作\"}]}]")
        val find = openFindTab()
        // the setting comes after the main screen resumes; a section without tags shows none
        TestBackend.idleUntil { sections(find).firstOrNull()?.first == "专栏" }
        // Section A shows no tags; section B shows its two in order.
        assertEquals(listOf("专栏" to listOf(), "分类" to listOf("「 诗 」", "「 合作 」")), sections(find))

        val poems = cardList(find, 1, 0)
        assertEquals("『诗』", text(poems.view, R.id.tv_title))
        // Tag 1000 lists only the card with category 1000, not the plain or commercial one.
        assertEquals(listOf("一首诗"), contents(poems))
        poems.activity!!.onBackPressed()
        idle()
        assertEquals(listOf(FindFragment::class.java), find.childFragmentManager.fragments.map { it.javaClass })
        // Tag 7 lists only the card with commercialtag 7.
        assertEquals(listOf("一段广告"), contents(cardList(find, 1, 1)))
    }

    @Test
    fun aTagListKeepsItsCardsWhenARefreshAnswersWithAnEmptyBody() {
        writer.newCard(book, "一句话")
        val list = cardList(openFindTab(), 0, 0)
        // The pull runs while the empty answer is in place, and it is shut down before the check,
        // so the card read afterward is the one kept from the first load.
        val empty = TestBackend.answerAll("")
        pull(list.mPtrFrameLayout)
        empty.shutdown()
        assertEquals(listOf("一句话"), contents(list))
    }

    @Test
    fun hotAuthorsPulledAfterTheirLastCardWentShowNoRows() {
        val card = writer.newCard(book, "一句话")
        // Section 1 position 0 is the hot authors entry, which opens RecentHotUserFragment rather
        // than a card list.
        val hot = tapTag(openFindTab(), 1, 0) as RecentHotUserFragment
        TestBackend.idleUntil { (hot.recyclerView?.adapter?.itemCount ?: 0) > 0 }
        // The writer's only card is deleted before the pull, so the refreshed list must lay out no
        // rows.
        writer.post("deletecard", "cardid" to card)
        pull(hot.ptrFrameLayout)
        assertEquals(0, hot.recyclerView!!.childCount)
    }

    @Test
    fun recentHotAuthorsListOneRowPerAuthorThatOpensTheUserOrTheCard() {
        writer.newCard(book, "旧的一句")
        writer.newCard(book, "新的一句")
        val other = SecondAccount(server, "other@example.com")
        other.newCard(other.newBook("文集"), "另一位作者")
        // The follow gives the other author one fan, shown as "1 订阅"; the writer has none, so that
        // field is empty.
        writer.post("follow", "fid" to other.uid)
        val find = openFindTab()
        val hot = tapTag(find, 1, 0) as RecentHotUserFragment
        TestBackend.idleUntil { (hot.recyclerView?.adapter?.itemCount ?: 0) > 0 }
        assertEquals("最近获关注作者", text(hot.view, R.id.tv_title))
        fun line(position: Int, vararg ids: Int) = row(hot.recyclerView!!, position).let { r -> ids.joinToString("|") { text(r, it) } }
        val ids = intArrayOf(R.id.noti_first_line_content, R.id.noti_second_line_textview, R.id.noti_second_line_fanscount)
        // One row per author: the writer's row shows only the newer card, and the author with a
        // fan comes first.
        assertEquals(listOf("另一位作者|other|1 订阅", "新的一句|writer|"), listOf(line(0, *ids), line(1, *ids)))
        assertTrue(hot.adapter!!.noMoreData)

        // Tapping a row opens the author's user centre.
        row(hot.recyclerView!!, 1).performClick()
        assertEquals(writer.uid, opened<User>(find.activity, UserCenterActivity::class.java).uid)
        // Tapping the card line instead opens detail with that single card.
        row(hot.recyclerView!!, 1).findViewById<View>(R.id.noti_first_line_content).performClick()
        assertEquals("新的一句", opened<TagTextCardListDataSource>(find.activity, DetailTextCardActivity::class.java).textCardList.single().content)
    }
}
