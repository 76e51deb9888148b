/*
 * Robolectric tests of the launch screen's session and mail-login jobs, run against a local
 * backend. They cover the saved-session check and its retry, the mail login and register form, the
 * storage-permission prompt and the privacy page. LaunchJobs holds the shared steps, which the
 * splash and third-party login tests also use: start grants storage before the activity is built,
 * submitMailForm drives the form's views, awaitStarted takes the next recorded activity start, and
 * serve and addBook reach the backend directly. Each test starts a backend before it runs, stops
 * it afterwards, and calls clearData on the shared AccountManager first.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.taltenia.GongMing.Utils.Permission.Permission
import com.taltenia.GongMing.YYApplication
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Shared steps of the launch-screen job tests. */
internal object LaunchJobs {

    /** Opens the launch screen as the launcher does, with the storage permission granted so that it asks nothing. */
    fun launch(): YYLaunchScreenActivity = start().get()

    /**
     * The grant must come before setup. The permission check runs while the activity is set up,
     * and without the grant the first recorded start is the system permission request (see
     * theStoragePermissionIsAskedAtLaunchUntilGranted). Returning the controller lets a test pause
     * and resume the activity.
     */
    fun start(): ActivityController<YYLaunchScreenActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permission.Group.STORAGE)
        return Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup()
    }

    /** Opens the mail form, types the account and password and taps Login. */
    fun submitMailForm(launch: YYLaunchScreenActivity, mail: String, password: String) {
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        // Runs what the click posted within 300 ms of looper time before the fields are filled.
        // The form test idles the same span before it checks that the form is visible.
        idle(300)
        launch.findViewById<EditText>(R.id.et_login_account).setText(mail)
        launch.findViewById<EditText>(R.id.et_login_password).setText(password)
        launch.findViewById<View>(R.id.btn_login_login).performClick()
    }

    /** Waits for the launch screen to start the main screen and returns the intent. */
    fun awaitMain(launch: YYLaunchScreenActivity) = awaitStarted(launch, YYMainActivity::class.java)

    fun awaitStarted(activity: Activity, target: Class<*>): Intent {
        // Robolectric records started activities instead of launching them. Peeking waits without
        // consuming, then nextStartedActivity removes the intent, so a later await sees only newer
        // starts.
        TestBackend.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // Compares class names, so if any other activity was started first the test fails instead
        // of skipping it.
        assertEquals(target.name, intent.component?.className)
        return intent
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then. Delayed
     * posts do not run until the looper is idled.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The text of the latest toast (YYToast draws its text in its own view). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_text)?.text?.toString()

    /**
     * Looks only inside the launch fragment's view, so ids that live in the login fragment are not
     * found here. The !! fail the test if the fragment or its view is absent.
     */
    fun visible(launch: YYLaunchScreenActivity, id: Int) = launch.mLaunchFragment!!.view!!.findViewById<View>(id).visibility == View.VISIBLE

    /** Gives the account a book on the server, as the account's owner would (outside the app). */
    fun addBook(server: BackendServer, mail: String, password: String, name: String) {
        // Same host and port the app uses, under the path prefix the server's routes sit under.
        val base = "http://127.0.0.1:${server.port()}/bramenix/"
        val client = OkHttpClient()
        val login = Request.Builder().url(base + "yiyanlogin").post(FormBody.Builder().add("ac", mail).add("p", password).build()).build()
        // Keeps only the cookie's name=value part before the first ';', so it can be sent back as
        // a Cookie header; for example "sid=abc; Path=/" becomes "sid=abc". A login reply without
        // Set-Cookie fails on !!.
        val sid = client.newCall(login).execute().use { it.header("Set-Cookie")!!.substringBefore(";") }
        val book = Request.Builder().url(base + "newbook").header("Cookie", sid).post(FormBody.Builder().add("bookname", name).build()).build()
        // use closes the response, and the assertion fails the test if the book is refused.
        client.newCall(book).execute().use { assertTrue(it.isSuccessful) }
    }

    /** A server on the given data file, with the app pointed at it. */
    fun serve(data: File): BackendServer {
        // Port 0 lets the server take a free port, which port() then reports. useServer points the
        // app at it, so serve must run before any screen calls the backend.
        val server = BackendServer.start(0, data)
        YYApplication.useServer("http://127.0.0.1:${server.port()}/")
        return server
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchSessionJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        // Starts each test from a cleared shared account, so a login from an earlier test does not
        // feed the launch screen's session check.
        AccountManager.getSharedInstance().clearData()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Registers on the server, logs in through the mail form and waits for the main screen,
     * leaving a stored account for restartWithSavedAccount to read.
     */
    private fun logIn(mail: String) {
        TestBackend.register(server, mail, "secret1")
        val launch = LaunchJobs.launch()
        LaunchJobs.submitMailForm(launch, mail, "secret1")
        LaunchJobs.awaitMain(launch)
    }

    /** Starts the app again as after a restart: the account is read back from its stored copy. */
    private fun restartWithSavedAccount(): YYLaunchScreenActivity {
        // Reflection nulls the private static sharedInstance, so the next getSharedInstance call
        // has to build a new instance, as a fresh process would. The test then checks that the
        // mail was read back.
        AccountManager::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        return LaunchJobs.launch()
    }

    @Test
    fun aSavedAccountPassesTheSessionCheckAndOpensTheMainScreen() {
        logIn("saved@example.com")
        val launch = restartWithSavedAccount()
        // While a saved account's session is being checked, the launch view shows none of its
        // login choices and no retry row.
        for (id in listOf(R.id.ll_launch_wechat, R.id.ll_launch_weibo, R.id.btn_launch_mailLogin, R.id.ll_launch_retry)) {
            assertFalse(LaunchJobs.visible(launch, id))
        }
        LaunchJobs.awaitMain(launch)
        assertEquals("saved@example.com", AccountManager.getSharedInstance().user.mail)
    }

    @Test
    fun aFailedSessionCheckShowsRetryAndRetryChecksAgain() {
        // createTempFile followed by delete leaves an unused path that the server fills as its
        // data file. That lets the server be stopped and started again on the same data.
        val data = File.createTempFile("backend", ".json").apply { delete() }
        server.stop()
        // Replaces the default server with one on a known file, because the account has to survive
        // the server restart further down.
        server = LaunchJobs.serve(data)
        logIn("retry@example.com")
        // With the server stopped, the restarted app's session check fails on the network.
        server.stop()
        val launch = restartWithSavedAccount()
        TestBackend.idleUntil { LaunchJobs.visible(launch, R.id.ll_launch_retry) }
        assertEquals("网络出错，请重试", LaunchJobs.toast())
        assertFalse(LaunchJobs.visible(launch, R.id.btn_launch_mailLogin))
        // Three seconds of looper time with no recorded start show that the failure does not fall
        // through to the main screen.
        LaunchJobs.idle(3000)
        assertNull(shadowOf(launch).peekNextStartedActivity())

        // The new server reads the same data, so the account still exists. It takes a new port,
        // and serve repoints the app at it before the retry.
        server = LaunchJobs.serve(data)
        launch.findViewById<View>(R.id.ll_launch_retry).performClick()
        // The retry row hides as soon as it is tapped, before the check's answer comes back.
        assertFalse(LaunchJobs.visible(launch, R.id.ll_launch_retry))
        LaunchJobs.awaitMain(launch)
    }

    @Test
    fun theMailFormOpensAndClosesAndChecksItsInput() {
        val launch = LaunchJobs.launch()
        // The login fragment's view already exists before the form is opened, so it can be held
        // and checked across several opens and closes.
        val login = launch.mLoginFragment!!.view!!
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        LaunchJobs.idle(300)
        // Opening the form hides the launch view entirely and shows the login view in its place.
        assertEquals(View.GONE, launch.mLaunchFragment!!.view!!.visibility)
        assertEquals(View.VISIBLE, login.visibility)
        // the cross on its title bar closes it, and so does Back
        launch.mLoginFragment!!.onLeftIconClick()
        LaunchJobs.idle(300)
        assertEquals(View.GONE, login.visibility)
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        LaunchJobs.idle(300)
        launch.onBackPressed()
        LaunchJobs.idle(300)
        assertEquals(View.VISIBLE, launch.mLaunchFragment!!.view!!.visibility)
        // With the form open, Back closes the form instead of finishing the activity.
        assertFalse(launch.isFinishing)

        // an empty field is ignored; a malformed mail is refused
        LaunchJobs.submitMailForm(launch, "someone@example.com", "  ")
        // The spaces-only password above and this empty mail are handled alike: no toast, and the
        // Login button stays enabled.
        LaunchJobs.submitMailForm(launch, "", "secret1")
        assertNull(LaunchJobs.toast())
        assertTrue(launch.findViewById<View>(R.id.btn_login_login).isEnabled)
        // The mail format is checked on the device, and after the refusal the button is still
        // enabled.
        LaunchJobs.submitMailForm(launch, "someone.example.com", "secret1")
        assertEquals("邮箱格式不正确", LaunchJobs.toast())
        assertTrue(launch.findViewById<View>(R.id.btn_login_login).isEnabled)

        // Back on the launch view leaves the app
        launch.mLoginFragment!!.onLeftIconClick()
        LaunchJobs.idle(300)
        launch.onBackPressed()
        // Once the form is closed, Back on the launch view finishes the activity.
        assertTrue(launch.isFinishing)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndReenablesTheForm() {
        TestBackend.register(server, "reader@example.com", "secret1")
        val launch = LaunchJobs.launch()
        LaunchJobs.submitMailForm(launch, "reader@example.com", "wrong")
        val button = launch.findViewById<View>(R.id.btn_login_login)
        // The button is disabled right after the tap; the wait below ends only when it is enabled
        // again.
        assertFalse(button.isEnabled)
        TestBackend.idleUntil { button.isEnabled }
        assertEquals("邮箱或密码错误", LaunchJobs.toast())
        assertTrue(launch.findViewById<View>(R.id.et_login_account).isEnabled)
        assertTrue(launch.findViewById<View>(R.id.et_login_password).isEnabled)
        // Two seconds without a recorded start show that the failed login does not go on to the
        // main screen.
        LaunchJobs.idle(2000)
        assertNull(shadowOf(launch).peekNextStartedActivity())

        // a new try shows the loading toast again, not faded out
        LaunchJobs.submitMailForm(launch, "reader@example.com", "secret1")
        // Reads the alpha of the toast text's parent view. The new try's toast must be at full
        // alpha right away, even though the previous toast may still be on screen.
        assertEquals(1f, (launch.findViewById<View>(R.id.tv_toast_text).parent as View).alpha)
        LaunchJobs.awaitMain(launch)
    }

    @Test
    fun aLoginAnswerWithoutAnAccountReenablesTheForm() {
        val launch = LaunchJobs.launch()
        // The login reply has no account in it. The returned web handle is shut down at the end of
        // the test.
        val web = TestBackend.answerAll("")
        LaunchJobs.submitMailForm(launch, "reader@example.com", "secret1")
        val button = launch.findViewById<View>(R.id.btn_login_login)
        // Either outcome ends the wait, so a wrongful start of the main screen fails on the
        // assertions below instead of timing out.
        TestBackend.idleUntil { button.isEnabled || shadowOf(launch).peekNextStartedActivity() != null }
        assertEquals("Sorry, 请重试", LaunchJobs.toast())
        assertNull(shadowOf(launch).peekNextStartedActivity())
        web.shutdown()
    }

    @Test
    fun registeringANewMailLogsItIn() {
        TestBackend.register(server, "taken@example.com", "secret1")
        val launch = LaunchJobs.launch()
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        // The register switch is tapped without idling first, while the form is still opening; the
        // 300 ms idle afterwards covers both clicks.
        launch.findViewById<View>(R.id.btn_login_toRegister).performClick()
        LaunchJobs.idle(300)
        assertEquals(View.GONE, launch.findViewById<View>(R.id.rl_login_loginPanel).visibility)
        assertEquals(View.VISIBLE, launch.findViewById<View>(R.id.ll_login_registerPanel).visibility)

        // a mail that has an account already is refused with the server's message
        launch.findViewById<EditText>(R.id.et_login_account).setText("taken@example.com")
        launch.findViewById<EditText>(R.id.et_login_password).setText("secret2")
        launch.findViewById<View>(R.id.btn_login_register).performClick()
        // Waits for any toast, then checks that it is the server's refusal.
        TestBackend.idleUntil { LaunchJobs.toast() != null }
        assertEquals("该邮箱已注册", LaunchJobs.toast())

        launch.findViewById<EditText>(R.id.et_login_account).setText("new@example.com")
        // Only the mail is changed; the password typed earlier stays in its field.
        launch.findViewById<View>(R.id.btn_login_register).performClick()
        LaunchJobs.awaitMain(launch)
        assertEquals("new@example.com", AccountManager.getSharedInstance().user.mail)
        assertTrue(AccountManager.getSharedInstance().hasLogined())
    }

    @Test
    fun theStoragePermissionIsAskedAtLaunchUntilGranted() {
        // Built without LaunchJobs.start, so storage is not granted and the first recorded start
        // is the permission request.
        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
        val ask = shadowOf(launch).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.action)
        // The names are read from the platform's request-permissions extra and compared in order
        // with the STORAGE group.
        assertEquals(Permission.Group.STORAGE.toList(), ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        // LaunchJobs.launch grants the permission, so this second launch records no start.
        assertNull(shadowOf(LaunchJobs.launch()).peekNextStartedActivity())
    }

    @Test
    fun thePrivacyPageOpensInTheWebPageScreen() {
        val launch = LaunchJobs.launch()
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        // The privacy button is looked up in the login fragment's view, even though its id is
        // named like a launch-view id.
        launch.mLoginFragment!!.view!!.findViewById<View>(R.id.btn_launch_privacy).performClick()
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(YYWebPageActivity::class.java.name, intent.component?.className)
        // Robolectric only recorded the intent, so the test builds the web page activity from it
        // to see what the page loads.
        val page = Robolectric.buildActivity(YYWebPageActivity::class.java, intent).setup().get()
        val web = page.findViewById<android.webkit.WebView>(R.id.webpage_webview)
        assertEquals("https://docs.example/privacy", shadowOf(web).lastLoadedUrl)
    }
}
