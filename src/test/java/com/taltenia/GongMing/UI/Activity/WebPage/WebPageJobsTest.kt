/*
 * Walks the web page screen from the settings about item: it loads its URL, lets web links load in
 * place, hands links of other schemes to other apps, copies a long-pressed link, and shares the
 * current page to two WeChat targets and to Weibo. Robolectric's WebView shadow loads nothing, so
 * the test calls the page's WebViewClient and WebChromeClient itself in the engine's place. Shares
 * are read from the intents the screen starts.
 */
package com.taltenia.GongMing.UI.Activity.WebPage

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import backend.BackendServer
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs.idleFor
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.UI.Activity.Setting.YYSettingActivity
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.Utils.FastClickUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class WebPageJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        // lastClickTime is shared static state; setting it to 0 keeps an earlier test's click time
        // from carrying over.
        FastClickUtils.lastClickTime = 0
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theWebPageShowsItsPageAndSharesItToWechatAndWeibo() {
        CardJobs.loginApp(server, "reader@example.com")
        val settings = Robolectric.buildActivity(YYSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.st_item_abount).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(YYWebPageActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(YYWebPageActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webpage_webview)
        val page = shadowOf(webView)
        // The about item opens the page at this URL, read back as the shadow's last loaded URL.
        assertEquals("http://articles.example/about", page.lastLoadedUrl)

        // the page follows a link, finishes and names itself
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(webView, "http://articles.example/about/team"))
        // The finished URL and received title set here are what the shares below send, not the URL
        // first loaded.
        page.webViewClient.onPageFinished(webView, "http://articles.example/about/team")
        page.webChromeClient.onReceivedTitle(webView, "关于我们")
        // a link of another scheme goes to the app that takes it
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, "mailto:hi@articles.example"))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("mailto:hi@articles.example"), mail.action to mail.data)
        // a long press on a link copies it
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://articles.example/x"))
        assertTrue(page.onLongClickListener.onLongClick(webView)) // as the web engine passes a long press on
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("http://articles.example/x", clip.getItemAt(0).text.toString())
        // The copy is confirmed by a toast.
        assertEquals("已复制链接", CardJobs.lastToast())

        val app = RuntimeEnvironment.getApplication()
        // Opens the share panel from the right title button, checks that the photo album choice is
        // hidden for a web page, taps the platform, then checks the panel is gone 600 ms later.
        fun share(platform: Int): Intent {
            activity.findViewById<View>(R.id.rl_right_tv_wrapper).performClick()
            idleFor(600)
            assertEquals(View.GONE, activity.window.decorView.findViewById<View>(R.id.rl_share_photo_album).visibility)
            activity.window.decorView.findViewById<View>(platform).performClick()
            idleFor(600)
            assertEquals(0, CardJobs.findAll(activity.window.decorView, YYActionSheet::class.java).size)
            // The share intent may be started from the application or from the activity, so both
            // are read.
            return shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
        }
        // The two WeChat buttons differ only in the scene extra, 0 and 1.
        for ((platform, scene) in listOf(R.id.rl_share_wechat to 0, R.id.rl_share_wechat_circle to 1)) {
            val wechat = share(platform)
            assertEquals("com.tencent.mm", wechat.component?.packageName)
            assertEquals(scene, wechat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
            assertEquals("webpage", wechat.getStringExtra("_wxapi_basereq_transaction"))
            assertEquals("http://articles.example/about/team", wechat.getStringExtra("_wxwebpageobject_webpageUrl"))
            assertEquals("关于我们", wechat.getStringExtra("_wxobject_title"))
        }
        // The Weibo share starts an intent that wraps a plain send intent under EXTRA_INTENT; its
        // text is the app name, a space and the page URL, and its subject is the title.
        val send = share(R.id.rl_share_weibo).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("一言App http://articles.example/about/team", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("关于我们", send.getStringExtra(Intent.EXTRA_SUBJECT))

        // The left title button closes the screen.
        activity.findViewById<View>(R.id.rl_left_tv_wrapper).performClick()
        assertTrue(activity.isFinishing)
    }
}
