/*
 * Shared helpers for the Robolectric job tests. CardJobs drives the app: it signs in through the
 * launch screen, opens the detail pager, reads action sheets and toasts, and makes pull gestures.
 * It waits through TestBackend.idleUntil, which keeps the main looper turning until a condition
 * holds. ServerUser talks to the same local backend over HTTP with a cookie session of its own, to
 * set up data behind the app's back or to check it. Both use the fixed password "secret1", so an
 * account made by ServerUser can be signed into with loginApp(register = false).
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import bramenix.kyle.library_third.gson.GsonUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Component.YYActionSheet
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.time.Instant

/** Setup and screen helpers for the comment, collect and share jobs. */
object CardJobs {

    /** Registers the mail on the server (unless that was done) and signs the app in with it through the launch screen. */
    fun loginApp(server: BackendServer, mail: String, register: Boolean = true) {
        // Pass register = false when a ServerUser already made this account.
        if (register) TestBackend.register(server, mail, "secret1")
        val launch = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
        launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
        launch.findViewById<EditText>(R.id.et_login_account).setText(mail)
        launch.findViewById<EditText>(R.id.et_login_password).setText("secret1")
        launch.findViewById<View>(R.id.btn_login_login).performClick()
        TestBackend.idleUntil { AccountManager.getSharedInstance().user?.username == mail.substringBefore('@') }
    }

    /** The detail pager showing this card (as the server sends it), the screen where comments, collect and share start. */
    fun openDetail(card: JsonObject): DetailTextCardActivity {
        val source = TagTextCardListDataSource()
        source.textCardList = arrayListOf(GsonUtils.gsonInstance.fromJson(card, BaseTextCard::class.java))
        // The single card sits at index 0, so the pager opens on it.
        source.curIndex = 0
        // The detail activity looks up its source under its own name, so the source is stored
        // before the activity is built.
        IntentExtraManager.addExtra("DetailTextCardActivity", source)
        val detail = Robolectric.buildActivity(DetailTextCardActivity::class.java).setup().get()
        // Lets the pager lay out its page and any requests it starts come back.
        idleFor(500)
        return detail
    }

    /**
     * Waits on the wall clock, not the looper's clock, while still turning the looper. Background
     * network threads get that much real time to answer, and their callbacks run as they arrive.
     */
    fun idleFor(ms: Long) {
        val end = Instant.now().plusMillis(ms)
        TestBackend.idleUntil { Instant.now().isAfter(end) }
    }

    /**
     * Depth-first walk that lists a parent before its children. For nested sheets, last() picks
     * the one found last in that order.
     */
    fun <T : View> findAll(view: View, type: Class<T>): List<T> =
            (if (type.isInstance(view)) listOf(type.cast(view)) else listOf()) +
                    ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it), type) } } ?: listOf())

    /** The texts of the items of the action sheet shown last in the activity. */
    fun sheetItems(activity: Activity): List<String> = findAll(activity.window.decorView, YYActionSheet::class.java).last()
            .let { findAll(it, TextView::class.java) }.filter { it.id == R.id.as_item_text }.map { it.text.toString() }

    fun tapSheetItem(activity: Activity, title: String) {
        idleFor(600) // the sheet is up, and the last tap is past the debounce
        // Throws if no item in the last sheet has exactly this title.
        val text = findAll(findAll(activity.window.decorView, YYActionSheet::class.java).last(), TextView::class.java)
                .first { it.id == R.id.as_item_text && it.text.toString() == title }
        (text.parent as View).performClick()
        // Lets the sheet close and the chosen action start.
        idleFor(300)
    }

    /**
     * Reads the app's custom toast layout. It throws if no toast has been shown yet, so tests that
     * may get here earlier first check shownToastCount.
     */
    fun lastToast(): String = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast_text).text.toString()

    /** A finger pulled down the view, from its top. */
    fun pull(view: View) {
        // Every event shares one down time and event time, which keeps the gesture to a single
        // instant.
        val t = SystemClock.uptimeMillis()
        // Down at y = 10, twenty moves 25 px apart up to y = 510, then up at 510: a 500 px drag
        // straight down at x = 100.
        val events = listOf(MotionEvent.ACTION_DOWN to 10f) + (1..20).map { MotionEvent.ACTION_MOVE to 10f + it * 25 } +
                listOf(MotionEvent.ACTION_UP to 510f)
        events.forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0)) }
    }
}

/** A user acting on the server directly with a session of its own: registered, or signed in to an account made before. */
class ServerUser(private val server: BackendServer, mail: String, signIn: Boolean = false) {
    /**
     * Each user has a client and cookie of its own, so sessions never mix.
     */
    private val client = OkHttpClient()
    /**
     * Stays null until the first response sets a cookie. The register or login call below is that
     * first response.
     */
    private var sid: String? = null
    /**
     * Building the object already hits the server: it registers, or signs in with signIn = true,
     * and keeps the returned uid.
     */
    val uid: String = call(if (signIn) "yiyanlogin" else "yiyanregister", "ac" to mail, "p" to "secret1")
            .getAsJsonObject("user").get("uid").asString

    fun call(name: String, vararg params: Pair<String, Any>): JsonObject {
        // Every value goes through toString, so numbers such as the cancel flag 0 are sent as "0".
        val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second.toString()) } }.build()
        val request = Request.Builder().url("http://127.0.0.1:${server.port()}/bramenix/$name").post(body)
        // The first call goes out without a cookie. Later calls carry the session id.
        sid?.let { request.header("Cookie", "sid=$it") }
        client.newCall(request.build()).execute().use {
            val text = it.body()!!.string()
            // A non-2xx answer fails the test, with the endpoint and body in the message.
            assertTrue("$name: $text", it.isSuccessful())
            // Keeps the text between "sid=" and the first ";" of any Set-Cookie, so a new session
            // replaces the old one.
            it.header("Set-Cookie")?.let { c -> sid = c.substringAfter("sid=").substringBefore(";") }
            return JsonParser.parseString(text).asJsonObject
        }
    }

    /** Makes a book and a public card in it; returns the card as the server sends it. */
    fun newCard(content: String): JsonObject {
        // The uid in the book name keeps each user's book name distinct.
        val bookid = call("newbook", "bookname" to "书$uid").get("bookid").asString
        return call("newtextcard", "originbookid" to bookid, "content" to content)
    }

    /**
     * Returns the new comment's id, which deletecomment and likecomment take later.
     */
    fun comment(card: JsonObject, content: String): String =
            call("newcomment", "cardid" to card.get("textcardid").asString, "content" to content).get("commentid").asString
}

