/*
 * Robolectric tests of MainActivity's bottom tab bar. They check which tab is selected, which
 * fragment is the one left unhidden in the support fragment manager, and whether a tap starts an
 * animation on the tab. A backend is started before each test and stopped after it.
 */
package com.taltenia.GongMing.UI.Activity

import android.os.Looper
import android.view.View
import backend.BackendServer
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Find.FindFragment
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragment
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterFragment
import com.taltenia.GongMing.UI.Component.JHTabItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theTabBarSelectsItsPagesAndAnimatesTheSelectedTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = listOf(R.id.ll_bottomTabHome, R.id.ll_bottomTabFind, R.id.ll_bottomTabMessage, R.id.ll_bottomTabMyself, R.id.ll_bottomTabAdd)
                .map { activity.findViewById<JHTabItemView>(it) }
        // Exactly one tab is expected to be selected at a time, so the checks compare against a
        // one-item list.
        fun selected() = tabs.filter { it.isSelected }
        // A page counts as shown when its fragment is not hidden; pages that were switched away
        // stay added but hidden.
        fun shown() = activity.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass }
        /** Taps a tab and tells whether it started its animation. */
        fun tap(tab: Int): Boolean {
            tabs[tab].performClick()
            // Read right after the click and before the looper runs, so an animation the click set
            // is still attached.
            val animated = tabs[tab].animation != null
            shadowOf(Looper.getMainLooper()).idle()
            return animated
        }
        // home comes first, without animation
        assertEquals(listOf(tabs[0]), selected())
        assertEquals(listOf(HomeFragment::class.java), shown())
        // At start the home tab is selected and carries no animation.
        assertNull(tabs[0].animation)

        // Each pair maps a tab index to the page it must reveal; ending on home checks that going
        // back to the first tab works too.
        for ((tab, page) in listOf(1 to FindFragment::class.java, 3 to UserCenterFragment::class.java, 0 to HomeFragment::class.java)) {
            assertTrue(tap(tab))
            assertEquals(listOf(tabs[tab]), selected())
            assertEquals(listOf(page), shown())
        }
        // re-tapping the selected tab does nothing
        assertFalse(tap(0))
        // the message tab shows the notices
        assertTrue(tap(2))
        assertEquals(listOf(tabs[2]), selected())
        assertEquals(listOf(NoticeFragment::class.java), shown())
        // "+" changes nothing
        assertFalse(tap(4))
        assertEquals(listOf(tabs[2]), selected())
        // Its result is not checked; only the switch from the notices page to the find page
        // matters here.
        tap(1)
        assertEquals(listOf(FindFragment::class.java), shown())
    }

    @Test
    fun aRecreatedScreenShowsOnlyItsHomePage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.ll_bottomTabFind).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate destroys the activity and builds it again with saved state. Afterwards only the
        // home page is shown, even though find was selected before.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(HomeFragment::class.java), activity.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass })
    }
}
