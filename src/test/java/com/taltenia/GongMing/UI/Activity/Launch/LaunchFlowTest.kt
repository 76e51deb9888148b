/*
 * Checks the mail-login path from launch to main screen against a fresh server. The account is
 * registered and given the book "摘抄" on the server first. The launch screen must show its three
 * entry buttons and ask for the storage permission. After login, both the live AccountManager and
 * its JSON copy in the "account" preferences must hold the user and books. The main screen is then
 * built from the launch intent, and each toolbar tab must show exactly its own fragment.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendServer
import bramenix.kyle.library_third.gson.GsonUtils
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Find.WrapFindFragment
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragment
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterFragment
import com.taltenia.GongMing.UI.Activity.YYHomepageFragment
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.taltenia.GongMing.UI.Activity.fragments.YYToolbarFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun mailLoginOpensTheMainScreenWithFourTabs() {
        TestBackend.register(server, "reader@example.com", "secret1")
        LaunchJobs.addBook(server, "reader@example.com", "secret1", "摘抄")
        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
        for (id in listOf(R.id.ll_launch_wechat, R.id.ll_launch_weibo, R.id.btn_launch_mailLogin)) {
            assertEquals(View.VISIBLE, launch.findViewById<View>(id).visibility)
        }
        // the storage permission is asked at launch
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launch).nextStartedActivity.action)
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        launch.findViewById<EditText>(R.id.et_login_account).setText("reader@example.com")
        launch.findViewById<EditText>(R.id.et_login_password).setText("secret1")
        launch.findViewById<View>(R.id.btn_login_login).performClick()

        // Waits until the login reply has been handled and a screen has been started.
        TestBackend.idleUntil { shadowOf(launch).peekNextStartedActivity() != null }
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(YYMainActivity::class.java.name, intent.component?.className)
        // the account and its books are filled in and saved
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).getString("account", null)
        // The same checks run on the live singleton and on the copy parsed back from the "account"
        // preference.
        for (account in listOf(AccountManager.getSharedInstance(), GsonUtils.gsonInstance.fromJson(saved, AccountManager::class.java))) {
            assertEquals("reader", account.user.username)
            assertEquals(User.AC_BRAMENIX, account.user.actype)
            assertEquals(listOf("摘抄"), account.booklist.map { it.bookname })
        }
        val main = Robolectric.buildActivity(YYMainActivity::class.java, intent).setup().get()
        val homepage = main.supportFragmentManager.fragments.first { it is YYHomepageFragment }
        // Home comes last, so the loop ends back on the home tab after visiting the others.
        val tabs = listOf(R.id.yy_toolbar_rl_tab_find to WrapFindFragment::class.java,
                R.id.yy_toolbar_rl_tab_message to NoticeFragment::class.java,
                R.id.yy_toolbar_rl_tab_user_center to UserCenterFragment::class.java,
                R.id.yy_toolbar_rl_tab_home to HomeFragment::class.java)
        for ((tab, fragmentClass) in tabs) {
            main.findViewById<View>(tab).performClick()
            // Idling runs the pending fragment transaction before the shown fragments are read.
            shadowOf(Looper.getMainLooper()).idle()
            // A fragment counts as shown when it is added and not hidden. YYToolbarFragment is
            // always there, so it is filtered out, and exactly the tab's fragment must remain.
            val shown = homepage.childFragmentManager.fragments.filter { it.isAdded && !it.isHidden }
            assertEquals(listOf(fragmentClass), shown.map { it.javaClass }.filter { it != YYToolbarFragment::class.java })
        }
    }
}
