/*
 * Signs the app in through its real launch and login screens and hands back a running main screen,
 * while ServerUser lets other accounts act on the same backend over plain HTTP, outside the app.
 * signIn first makes sure the account exists through ServerUser, so the password it types is
 * always the one the server holds. The remaining helpers read state off a live main screen: the
 * single red dot inside a toolbar tab, a page under the homepage fragment, and the text of the
 * app's own toast view.
 */
package com.taltenia.GongMing.UI.Activity

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.google.gson.Gson
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import com.taltenia.GongMing.UI.Component.YYRedDotView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Helpers for the main-screen tests: the app signed in through its launch screen, and users acting on the server. */
object MainScreenTesting {

    /** Signs the app in as [mail] through the launch screen's mail login and opens the main screen. */
    fun signIn(server: BackendServer, mail: String): ActivityController<YYMainActivity> {
        // The user is built only for its side effect: registering the account, or signing it in
        // when it already exists, with PASSWORD.
        ServerUser(server, mail)
        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
        // Pops the first start the launch screen makes, so that the wait below sees only the start
        // that follows the login.
        shadowOf(launch).nextStartedActivity // the storage permission request
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        launch.findViewById<EditText>(R.id.et_login_account).setText(mail)
        launch.findViewById<EditText>(R.id.et_login_password).setText(PASSWORD)
        launch.findViewById<View>(R.id.btn_login_login).performClick()
        // The login answer arrives from the backend asynchronously; idling until a new start is
        // queued means the login went through.
        TestBackend.idleUntil { shadowOf(launch).peekNextStartedActivity() != null }
        // The main screen is built from the very intent the launch screen started, carrying
        // whatever extras it set.
        return Robolectric.buildActivity(YYMainActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
    }

    const val PASSWORD = "secret1"

    /** The red dot of a tab of the main screen's toolbar. */
    fun dot(main: YYMainActivity, tab: Int): YYRedDotView {
        val tabView = main.findViewById<ViewGroup>(tab)
        // single() fails the test if the tab holds no red dot or more than one.
        return (0 until tabView.childCount).map { tabView.getChildAt(it) }.filterIsInstance<YYRedDotView>().single()
    }

    /** The main screen's tab fragment of this type (or the toolbar). */
    fun fragment(main: YYMainActivity, type: Class<*>) =
            main.supportFragmentManager.fragments.first { it is YYHomepageFragment }.childFragmentManager.fragments.first { type.isInstance(it) }

    /** The text of the latest YYToast (a toast with its own view). */
    fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_text)?.text?.toString()

    /** A user acting on the server directly, as from another device: registered (or signed in) with its own session. */
    class ServerUser(private val server: BackendServer, mail: String) {
        private val client = OkHttpClient()
        private var sid = ""
        // Set once in init from the user object of whichever answer had one.
        val uid: String

        init {
            // Registration may fail (ok = false); an answer without a user object sends the same
            // mail and password to the login instead, which must succeed.
            val account = call("yiyanregister", "ac" to mail, "p" to PASSWORD, ok = false)
                    .takeIf { it["user"] != null } ?: call("yiyanlogin", "ac" to mail, "p" to PASSWORD)
            @Suppress("UNCHECKED_CAST")
            uid = (account["user"] as Map<String, Any?>)["uid"].toString()
        }

        // Posts the params as a form to the server's bramenix path on its local port with the
        // stored session cookie; with ok left true a non-success status fails the test, and the
        // JSON answer comes back as a map.
        fun call(endpoint: String, vararg params: Pair<String, String>, ok: Boolean = true): Map<String, Any?> {
            val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url("http://127.0.0.1:${server.port()}/bramenix/$endpoint")
                    .header("Cookie", "sid=$sid").post(body).build()
            // Every Set-Cookie header replaces sid before the status is checked, so even an
            // allowed failure can move the session on.
            client.newCall(request).execute().use { response ->
                response.headers("Set-Cookie").forEach { sid = it.substringAfter("sid=").substringBefore(";") }
                assertTrue("$endpoint failed", response.isSuccessful || !ok)
                @Suppress("UNCHECKED_CAST")
                return Gson().fromJson(response.body()!!.string(), Map::class.java) as Map<String, Any?>
            }
        }

        /** Writes a public card in a new book of this user. */
        fun newCard(content: String) {
            // The new book's id from the first answer becomes the card's origin book.
            val book = call("newbook", "bookname" to "book of $content")
            call("newtextcard", "originbookid" to book["bookid"].toString(), "content" to content)
        }
    }
}
