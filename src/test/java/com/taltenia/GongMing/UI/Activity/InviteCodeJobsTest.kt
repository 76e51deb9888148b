/*
 * Covers the invite gate in front of card writing. The plus tab opens CheckInviteCodeActivity. A
 * blank code gets no reply, and an unknown code gets the failure toast and no navigation. Once
 * server.addInviteCode knows the same code, the check opens NewTextCardActivity, finishes itself,
 * stores a token under "xc" and sets CodeManager.isInvited. From then on plus goes straight to the
 * writing screen.
 */
package com.taltenia.GongMing.UI.Activity

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.taltenia.GongMing.Beans.CodeManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CreateCardPage.CheckInviteCodeActivity
import com.taltenia.GongMing.UI.Activity.CreateCardPage.NewTextCardActivity
import com.taltenia.GongMing.Utils.StringUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class InviteCodeJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun plusAsksForAnInviteCodeThatOnlyTheServerCanGive() {
        val main = MainScreenTesting.signIn(server, "writer@example.com").get()
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_plus).performClick()
        val asked = shadowOf(main).nextStartedActivity
        assertEquals(CheckInviteCodeActivity::class.java.name, asked.component?.className)

        val check = Robolectric.buildActivity(CheckInviteCodeActivity::class.java, asked).setup().get()
        val code = check.findViewById<EditText>(R.id.yy_code_edittext)
        val done = check.findViewById<View>(R.id.yy_code_done)
        // A code of spaces only. After 300 ms of real time and an idle looper, the missing toast
        // shows that no check ran.
        code.setText("   ")
        done.performClick()
        TimeUnit.MILLISECONDS.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(MainScreenTesting.toastText())

        code.setText("1234")
        done.performClick()
        TestBackend.idleUntil { MainScreenTesting.toastText() == "邀请码验证失败" }
        // A rejected code starts no screen.
        assertNull(shadowOf(check).peekNextStartedActivity())

        // The server accepts "1234" from now on, so the same entered code passes on the next tap.
        server.addInviteCode("1234")
        done.performClick()
        TestBackend.idleUntil { shadowOf(check).peekNextStartedActivity() != null }
        assertEquals(NewTextCardActivity::class.java.name, shadowOf(check).nextStartedActivity.component?.className)
        assertTrue(check.isFinishing)
        // remembered: a four-digit token and its hash, read at the next start
        val token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("xc", "")!!
        assertEquals(StringUtils.md5(token.substring(0, 4), "x"), token.substring(4))
        assertTrue(CodeManager.isInvited)
        // Waits 600 ms of real time, past the 500 ms debounce that CardJobsSupport.tap also waits
        // out, so the second plus tap counts.
        TimeUnit.MILLISECONDS.sleep(600)
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_plus).performClick()
        // With the invite remembered, plus skips the check screen.
        assertEquals(NewTextCardActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
