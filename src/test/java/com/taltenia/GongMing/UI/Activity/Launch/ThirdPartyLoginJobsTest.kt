/*
 * Robolectric tests of the Weibo and WeChat logins from the launch screen, run against a local
 * backend. The Weibo tests either click and wait, or hand results straight to onActivityResult
 * under WEIBO_REQUEST. WeChat needs its package installed in the shadow package manager. Its
 * answer reaches WXEntryActivity through an intent built the way the SDK reads it, while the
 * launch screen is paused, and the login completes after resume.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import backend.BackendServer
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.a as WechatChecksum
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        AccountManager.getSharedInstance().clearData()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun weiboLoginFetchesTheProfileAndLogsInOnTheServer() {
        val launch = LaunchJobs.launch()
        launch.findViewById<View>(R.id.ll_launch_weibo).performClick()
        LaunchJobs.awaitMain(launch)
        val user = AccountManager.getSharedInstance().user
        // The user name is built from the platform uid, so the assertion reads both from the same
        // stored user.
        assertEquals(User.AC_WEIBO, user.actype)
        assertEquals("微博用户" + user.platuid, user.username)
        assertNotNull(user.uid)
        assertNotNull(user.accesstoken)
    }

    @Test
    fun weiboFailuresShowTheirToasts() {
        val launch = LaunchJobs.launch()
        val weibo = launch.findViewById<View>(R.id.ll_launch_weibo)
        // the Weibo app answers with a token but no uid, then with no token at all
        weibo.performClick()
        // Delivers the reply straight through onActivityResult under WEIBO_REQUEST, with
        // RESULT_OK.
        shadowOf(launch).callOnActivityResult(WEIBO_REQUEST, Activity.RESULT_OK, Intent().putExtra("access_token", "t0ken"))
        // 100 ms of looper time lets the posted toast show up.
        LaunchJobs.idle(100)
        assertEquals("微博授权token失败，请重试", LaunchJobs.toast())
        weibo.performClick()
        shadowOf(launch).callOnActivityResult(WEIBO_REQUEST, Activity.RESULT_OK, Intent())
        LaunchJobs.idle(100)
        assertEquals("微博授权失败，请重试", LaunchJobs.toast())
        // the profile can't be fetched
        server.stop()
        weibo.performClick()
        TestBackend.idleUntil { LaunchJobs.toast() == "获取微博信息失败，请重试" }
        // Two more seconds with no recorded start show that the failure does not open the main
        // screen.
        LaunchJobs.idle(2000)
        assertNull(shadowOf(launch).peekNextStartedActivity())
    }

    @Test
    fun aLoginAnswerWithoutAnAccountKeepsTheLaunchScreen() {
        val launch = LaunchJobs.launch()
        val web = TestBackend.answerAll("")
        launch.findViewById<View>(R.id.ll_launch_weibo).performClick()
        // Either outcome ends the wait, so a wrongful start of the main screen fails on the
        // assertions instead of timing out.
        TestBackend.idleUntil { LaunchJobs.toast() != null || shadowOf(launch).peekNextStartedActivity() != null }
        assertEquals("Sorry, 请重试", LaunchJobs.toast())
        LaunchJobs.idle(2000)
        assertNull(shadowOf(launch).peekNextStartedActivity())
        web.shutdown()
    }

    @Test
    fun wechatLoginTradesTheCodeForAProfileAndLogsIn() {
        // Installs a package under WeChat's name. Without it the click shows a toast and starts
        // nothing (see withoutWechatItsLoginSaysSo).
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = WECHAT })
        val controller = LaunchJobs.start()
        val launch = controller.get()
        launch.findViewById<View>(R.id.ll_launch_wechat).performClick()
        assertEquals(WECHAT, shadowOf(launch).nextStartedActivity?.component?.packageName)
        // Paused while the answer arrives at the entry activity; awaitMain succeeds only after the
        // resume.
        controller.pause()
        // WeChat hands the user's consent back to the app's entry activity
        val answer = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c0de"; state = "123" }
        // Only created. The entry activity has finished itself by the end of onCreate, as the next
        // assertion checks.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, wechatIntent(answer)).create().get()
        assertTrue(entry.isFinishing)
        controller.resume()
        LaunchJobs.awaitMain(launch)
        val user = AccountManager.getSharedInstance().user
        assertEquals(User.AC_WECHAT, user.actype)
        // The code c0de appears in both platuid and username, which shows the profile came from
        // this answer.
        assertEquals("wx_c0de", user.platuid)
        assertEquals("微信用户c0de", user.username)
        assertNotNull(user.uid)
    }

    @Test
    fun withoutWechatItsLoginSaysSo() {
        val launch = LaunchJobs.launch()
        launch.findViewById<View>(R.id.ll_launch_wechat).performClick()
        assertEquals("未安装微信", LaunchJobs.toast())
        assertNull(shadowOf(launch).peekNextStartedActivity())
    }

    /** The intent WeChat starts the app's WXEntryActivity with, carrying its answer as the SDK reads it. */
    private fun wechatIntent(answer: BaseResp): Intent {
        val extras = Bundle()
        // toBundle writes the response's fields into the extras.
        answer.toBundle(extras)
        val content = "weixin://sendresp"
        // Extras the SDK reads back from the intent: token key, message content, SDK version and
        // sending package. The _mmessage_checksum value comes from the SDK's own a(...) applied to
        // that same content, version and package.
        return Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", WechatChecksum.a(content, Build.SDK_INT, WECHAT))
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
        /**
         * Request code under which weiboFailuresShowTheirToasts delivers its Weibo results.
         */
        const val WEIBO_REQUEST = 32973
    }
}
