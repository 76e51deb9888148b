/*
 * Checks how the app handles server command settings. They are fetched when due and kept as a JSON
 * string under "cmd" in shared preferences. They are then read by the home title, the find
 * screen's sections, the plus tab, the launch slogan and the comment length check. A stored value
 * is seeded and new values are set on the backend with setCmd. The test then shows that a quick
 * pause and resume does not fetch them, while a new main activity does.
 */
package com.taltenia.GongMing.UI.Activity

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentActivity
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentActivityDataSource
import com.taltenia.GongMing.UI.Activity.CreateCardPage.NewTextCardActivity
import com.taltenia.GongMing.UI.Activity.Find.WrapFindFragment
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServerSettingsJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("cmd", Context.MODE_PRIVATE)

    private fun stored() = prefs().getString("cmd", null)

    /**
     * Reads the title the home fragment currently shows.
     */
    private fun homeTitle(main: YYMainActivity) =
            MainScreenTesting.fragment(main, HomeFragment::class.java).view!!.findViewById<TextView>(R.id.tv_title).text.toString()

    private fun sections(main: YYMainActivity): List<String> {
        // The find screen is the first child fragment of WrapFindFragment; each child of its
        // section wrapper holds one section title.
        val find = MainScreenTesting.fragment(main, WrapFindFragment::class.java).childFragmentManager.fragments.first()
        val wrapper = find.view!!.findViewById<ViewGroup>(R.id.yy_find_ll_section_wrapper)
        return (0 until wrapper.childCount).map { wrapper.getChildAt(it).findViewById<TextView>(R.id.yy_square_section_title).text.toString() }
    }

    @Test
    fun serverSettingsAreFetchedWhenDueKeptAndRead() {
        // commit writes the value synchronously, so it is already stored when the first screen
        // reads it.
        prefs().edit().putString("cmd", "{\"CMD_HomePageTitle\":\"昨日\"}").commit() // kept from an earlier start
        val first = MainScreenTesting.signIn(server, "reader@example.com")
        assertEquals("昨日", homeTitle(first.get()))
        // The backend has no settings yet, so the fetch replaces the seeded value with an empty
        // JSON object.
        TestBackend.idleUntil { stored() == "{}" }
        first.get().findViewById<View>(R.id.yy_toolbar_rl_tab_find).performClick()
        // With no layout from the server, the find screen shows two sections.
        TestBackend.idleUntil { sections(first.get()) == listOf("广场", "更多") }

        server.setCmd("CMD_SquareLayout1", "[{\"secid\":\"Pick\",\"title\":\"精选\",\"linecnt\":0,\"tagitems\":[{\"tagid\":\"0\",\"tagtype\":\"0\",\"tagname\":\"文字\"}]}]")
        server.setCmd("CMD_HomePageTitle", "今日")
        server.setCmd("CMD_SplashText", "「一句」")
        // A limit of 5 makes the six-character comment at the end too long.
        server.setCmd("CMD_CmtMaxL", 5)
        server.setCmd("CMD_XC", "0")
        first.pause().resume() // within five minutes of the last resume: not fetched
        TimeUnit.SECONDS.sleep(1)
        // The second gives any fetch time to answer; draining the main looper then shows that
        // nothing was written.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{}", stored())

        Robolectric.buildActivity(YYMainActivity::class.java).setup() // the next start fetches them
        // Although this fetch comes from a new activity, the first activity's find screen is
        // rebuilt from the new layout.
        TestBackend.idleUntil { sections(first.get()) == listOf("精选") }
        assertTrue(stored()!!.contains("今日"))
        // A third main activity reads the title from the stored settings.
        val main = Robolectric.buildActivity(YYMainActivity::class.java).setup().get()
        assertEquals("今日", homeTitle(main))
        // CMD_XC 0 lets "+" open the new card screen with no invite code
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_plus).performClick()
        assertEquals(NewTextCardActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
        assertEquals("「一句」", launch.findViewById<TextView>(R.id.yy_launch_slogan).text.toString())

        // The comment screen takes its card through IntentExtraManager; autoRefresh is off so no
        // comment list is requested.
        IntentExtraManager.addExtra("CommentActivity", CommentActivityDataSource().apply {
            textCard = BaseTextCard().apply { textcardid = "1" }
            autoRefresh = false
        })
        val comment = Robolectric.buildActivity(CommentActivity::class.java).setup().get()
        comment.findViewById<EditText>(R.id.cm_input_edittext).setText("123456")
        comment.findViewById<View>(R.id.cm_input_send).performClick()
        // The refusal names the limit of 5 taken from the server.
        assertEquals("内容不可超过5字", MainScreenTesting.toastText())
    }
}
