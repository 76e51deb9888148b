/*
 * Robolectric tests of the main screen, driven through MainScreenTesting: signIn returns a
 * controller for a signed-in screen, ServerUser acts on the server as another account, and
 * fragment finds a page by class. They check that re-tapping home scrolls back to the first card
 * and that tab pages are created once and kept. They also check that a JumpToHomePageEvent reveals
 * the user-center page, that Back pops the find stack before moving the task back, that recreation
 * keeps one homepage fragment, and that a flag changed in the server data reaches new text cards.
 */
package com.taltenia.GongMing.UI.Activity

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import backend.BackendServer
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.JumpToHomePageEvent
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectFragment
import com.taltenia.GongMing.UI.Activity.CreateCardPage.NewTextCardActivity
import com.taltenia.GongMing.UI.Activity.Find.WrapFindFragment
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterFragment
import com.taltenia.GongMing.UI.Activity.MainScreenTesting.ServerUser
import com.taltenia.GongMing.YYApplication
import org.greenrobot.eventbus.EventBus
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun tabsAreKeptHomeRetapScrollsUpAndBackPopsTheFindStack() {
        val writer = ServerUser(server, "writer@example.com")
        // Three cards from a writer the reader follows give the home feed three entries.
        for (i in 1..3) writer.newCard("card $i")
        ServerUser(server, "reader@example.com").call("follow", "fid" to writer.uid)
        val main = MainScreenTesting.signIn(server, "reader@example.com").get()
        val home = MainScreenTesting.fragment(main, HomeFragment::class.java) as HomeFragment
        home.forceRefresh()
        TestBackend.idleUntil { FeedManager.feedsList.size == 3 }
        home.shortTextCardListView!!.scrollToPosition(2)
        TestBackend.idleUntil { home.getCurrentCardPosition() == 2 }
        // Re-tapping the home tab while it is already shown scrolls the list back to position 0.
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_home).performClick()
        TestBackend.idleUntil { home.getCurrentCardPosition() == 0 }

        // each tab is created on its first show and kept
        val tabs = listOf(R.id.yy_toolbar_rl_tab_find, R.id.yy_toolbar_rl_tab_message, R.id.yy_toolbar_rl_tab_user_center, R.id.yy_toolbar_rl_tab_home)
        // Visits every tab once, ending on home, so each page gets created.
        tabs.forEach { main.findViewById<View>(it).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        val homepage = main.supportFragmentManager.fragments.first { it is YYHomepageFragment }
        val created = homepage.childFragmentManager.fragments.toList()
        // Five child fragments after every tab has been shown once; the second pass below must not
        // add or replace any.
        assertEquals(5, created.size)
        tabs.forEach { main.findViewById<View>(it).performClick() }
        // List equality checks that the same instances are there, in the same order.
        assertEquals(created, homepage.childFragmentManager.fragments)
        // a new card jumps to the user's own tab
        EventBus.getDefault().post(JumpToHomePageEvent(0))
        // Posted on the default EventBus; idling lets the main-thread handling run before the
        // pages are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), listOf(MainScreenTesting.fragment(main, UserCenterFragment::class.java).isHidden, home.isHidden))

        main.findViewById<View>(R.id.yy_toolbar_rl_tab_find).performClick()
        val wrap = MainScreenTesting.fragment(main, WrapFindFragment::class.java)
        val grid = wrap.view!!.findViewById<GridView>(R.id.yy_square_section_gridview)
        // Taps the grid item at position 2. This pushes a second child fragment into the wrap
        // fragment's own manager.
        grid.performItemClick(grid, 2, 2L)
        TestBackend.idleUntil { wrap.childFragmentManager.fragments.size == 2 }
        // The first Back pops only the pushed page, and the task stays in front.
        main.onBackPressed()
        TestBackend.idleUntil { wrap.childFragmentManager.fragments.size == 1 }
        assertFalse(shadowOf(main).isTaskMovedToBack)
        main.onBackPressed()
        // With one child left, Back moves the task to the back.
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun aRecreatedMainScreenHoldsOneHomePage() {
        val main = MainScreenTesting.signIn(server, "reader@example.com").recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, main.supportFragmentManager.fragments.count { it is YYHomepageFragment })
    }

    @Test
    fun blacklistCheckMarksTheUserAndNewCardsAreSentWithIt() {
        server.stop()
        // An unused temp path becomes the server's data file, so its stored JSON can be edited
        // between runs.
        val data = File.createTempFile("backend", ".json").apply { delete() }
        server = BackendServer.start(0, data)
        // Points the app at the new server's port, as LaunchJobs.serve does.
        YYApplication.useServer("http://127.0.0.1:${server.port()}/")
        MainScreenTesting.signIn(server, "reader@example.com")
        assertFalse(AccountManager.getSharedInstance().user.b)
        // the server's admin blacklists the user
        server.stop()
        // Edits the stored JSON as text, so the change relies on the file spelling the field
        // exactly as "b": false.
        data.writeText(data.readText().replace("\"b\": false", "\"b\": true"))
        server = BackendServer.start(0, data)
        YYApplication.useServer("http://127.0.0.1:${server.port()}/")
        // Built only after the restarted server is in place, so the start's request reaches the
        // new port.
        Robolectric.buildActivity(YYMainActivity::class.java).setup() // the next start checks
        TestBackend.idleUntil { AccountManager.getSharedInstance().user.b }

        val newCard = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        newCard.findViewById<EditText>(R.id.nt_edittext_content).setText("a line")
        // Tapping the right-hand toolbar button sends the card; the wait below ends when a
        // CollectFragment has been added to the activity.
        newCard.findViewById<View>(R.id.rl_right_tv_wrapper).performClick()
        TestBackend.idleUntil { newCard.supportFragmentManager.fragments.any { it is CollectFragment } }
        val collect = newCard.supportFragmentManager.fragments.first { it is CollectFragment } as CollectFragment
        // Once user.b is true, the new card's parameters carry "b" as the string "1".
        assertEquals("1", collect.textCard!!.parametersForNewTextCard()["b"])
    }
}
