/*
 * Provides the shared toolkit for the Robolectric home feed and card detail tests. ServerUser
 * drives the backend over HTTP to create an account, a book and cards. The remaining helpers
 * launch the app, log in, tap, drag and advance the main looper. Every screen opened through open
 * is recorded in screens, so closeScreens must run after each test to tear them down. startApp
 * chains the helpers: it clears leftover singleton state, logs in through the launch screen, waits
 * with TestBackend.idleUntil for the main screen's intent, then opens that screen from it. Waiting
 * mixes the paused looper clock (idle) with real sleeps (tap).
 */
package com.taltenia.GongMing.UI.Activity.Home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.google.gson.Gson
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.HomePageForceRefresh
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import com.taltenia.GongMing.UI.Activity.YYHomepageFragment
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Helpers shared by the home feed and card detail job tests. */
object CardJobsSupport {

    /** A user working on the server directly, outside the app, to make the cards the app then shows. */
    class ServerUser(private val server: BackendServer, mail: String, password: String) {
        /**
         * Every cookie the server sets is appended here and the whole list goes back on each
         * request. That way the session from the login in init carries to every later call.
         * Repeated cookies are appended, not replaced.
         */
        private val cookies = ArrayList<Cookie>()
        /**
         * Each ServerUser builds its own client and cookie list, so the sessions of two users
         * never mix.
         */
        private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) { cookies.addAll(list) }
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies
        }).build()
        val uid: String
        val bookid: String

        /**
         * The order matters: register first, then log in, which stores the session cookie, then
         * create the book with that cookie in place.
         */
        init {
            TestBackend.register(server, mail, password)
            @Suppress("UNCHECKED_CAST")
            uid = ((call("yiyanlogin", "ac" to mail, "p" to password)["user"] as Map<String, Any?>)["uid"]).toString()
            bookid = call("newbook_np", "bookname" to "$mail book")["bookid"].toString()
        }

        /**
         * Each pair becomes one form field. Repeated keys are all sent.
         */
        fun call(path: String, vararg params: Pair<String, String>): Map<String, Any?> =
                send(path, FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build())

        /**
         * Shared by the form and multipart calls. Any non-success status fails the test with the
         * server's reply text as the message. Otherwise the whole JSON object is returned as a
         * map.
         */
        private fun send(path: String, body: RequestBody): Map<String, Any?> {
            // The URL is built from server.port(), so the server may listen on any port.
            val request = Request.Builder().url("http://127.0.0.1:${server.port()}/bramenix/$path").post(body).build()
            // use closes the response even when the assertion throws.
            client.newCall(request).execute().use {
                val text = it.body()!!.string()
                assertTrue(text, it.isSuccessful)
                @Suppress("UNCHECKED_CAST")
                return Gson().fromJson(text, Map::class.java) as Map<String, Any?>
            }
        }

        /** Writes a card into this user's book; returns its id. */
        fun newCard(content: String, vararg more: Pair<String, String>): String =
                call("newtextcard_np", "content" to content, "originbookid" to bookid, *more)["textcardid"].toString()

        /** Writes a card with a 600x400 picture into this user's book; returns its id. */
        fun newCardWithPicture(content: String): String {
            // The 600x400 TYPE_INT_RGB image starts all zero, so the PNG is plain black. It is
            // encoded in memory only.
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", it) }
            // A multipart body is needed to carry the file. It goes to "newtextcard" rather than
            // the "_np" path the form call uses.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("content", content)
                    .addFormDataPart("originbookid", bookid)
                    .addFormDataPart("pic", "pic.jpg", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build()
            return send("newtextcard", body)["textcardid"].toString()
        }
    }

    /**
     * Lives in the object, so it outlives a single test. closeScreens must empty it after each
     * one.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()

    /** Opens a screen as the system would (the app hands it its data through IntentExtraManager before). */
    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(screen, intent).setup().also { screens.add(it) }

    /** Closes the screens a test opened, so that they get no events of the next test. */
    fun closeScreens() {
        // Screens are closed newest first. Each step is wrapped in runCatching, so one screen that
        // is already stopped or destroyed does not stop the rest. destroy is separate so it still
        // runs when pause or stop throws.
        screens.asReversed().forEach { runCatching { it.pause().stop() }; runCatching { it.destroy() } }
        screens.clear()
    }

    /**
     * Launches the app and returns the main screen it starts, after a mail login when a mail is given.
     * A login first drops what an earlier test's account left, as the settings' logout does.
     */
    fun startApp(mail: String? = null, password: String? = null): ActivityController<YYMainActivity> {
        // Without a mail nothing is cleared. The stored account and feed of the previous start
        // stay, which is what a restart from the cache needs.
        if (mail != null) {
            AccountManager.getSharedInstance().clearData()
            FeedManager.clearData()
            CardZanManager.getSharedManager().clearData()
        }
        // Opening through open means the launch screen is closed by closeScreens as well.
        val launch = open(YYLaunchScreenActivity::class.java).get()
        if (mail != null) {
            launch.findViewById<View>(R.id.btn_launch_mailLogin).performClick()
            launch.findViewById<EditText>(R.id.et_login_account).setText(mail)
            launch.findViewById<EditText>(R.id.et_login_password).setText(password)
            launch.findViewById<View>(R.id.btn_login_login).performClick()
        }
        // nextStarted skips the permission request, so this waits until the main screen's intent
        // is the next one pending.
        TestBackend.idleUntil { nextStarted(launch)?.component?.className == YYMainActivity::class.java.name }
        // nextStartedActivity consumes that intent and hands it to the main screen as its launch
        // intent.
        return open(YYMainActivity::class.java, shadowOf(launch).nextStartedActivity)
    }

    /**
     * HomeFragment sits inside YYHomepageFragment's child manager. first throws if either fragment
     * is absent.
     */
    fun home(main: YYMainActivity): HomeFragment {
        val homepage = main.supportFragmentManager.fragments.first { it is YYHomepageFragment }
        return homepage.childFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
    }

    /** The next activity this one started with a target, skipping the permission request. */
    fun nextStarted(activity: Activity): Intent? {
        val shadow = shadowOf(activity)
        // Intents without a component, such as the permission request, are popped. The first one
        // with a target is only peeked, so the caller can still consume it.
        while (shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().component == null) {
            shadow.nextStartedActivity
        }
        return shadow.peekNextStartedActivity()
    }

    /** Refreshes the home feed as a push "action" or a re-tap of the home tab does, and waits for it. */
    fun refreshHome(main: YYMainActivity, expectFirst: String? = null): HomeFragment {
        EventBus.getDefault().post(HomePageForceRefresh(0))
        // Because awaitRefreshed evaluates done() after localFeedsCount > 0, first() only runs
        // once something is stored. With expectFirst "newest", the wait lasts until the refreshed
        // list leads with that card.
        awaitRefreshed(home(main)) { expectFirst == null || FeedManager.feedsList.first().content == expectFirst }
        return home(main)
    }

    /** Waits until the feed is stored (and the condition holds) and the refresh header has closed again. */
    fun awaitRefreshed(home: HomeFragment, done: () -> Boolean = { true }) {
        // The header counts as closed once it has slid its full width off to the left. For
        // example, with a width of 200, translationX must be -200 or less.
        val header = home.mPtrFrameLayout!!.headerView
        TestBackend.idleUntil { FeedManager.localFeedsCount > 0 && done() && header.translationX <= -header.width }
        // Runs 600 ms more of looper time after the condition holds.
        idle(600)
    }

    /** Taps the card at this position of the home list and opens the detail screen it starts. */
    fun openFromHome(main: YYMainActivity, position: Int): DetailTextCardActivity {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
        // then throws.
        tap(home(main).shortTextCardListView!!.findViewHolderForAdapterPosition(position)!!.itemView)
        // Drops any permission intent, so the next intent read is the detail screen's.
        nextStarted(main)
        return open(DetailTextCardActivity::class.java, shadowOf(main).nextStartedActivity).get().also { idle(600) }
    }

    /** A finger drawn over the view from one point to another. */
    fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // All events share one down and event time t. Only the position moves.
        val t = SystemClock.uptimeMillis()
        // f is the fraction of the path. For a drag from x 10 to 400, each of the 20 moves
        // advances 19.5 px, ending at 400 with the ACTION_UP.
        fun event(action: Int, f: Float) = MotionEvent.obtain(t, t, action, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f, 0)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0f))
        for (i in 1..20) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, i / 20f))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1f))
    }

    /** Runs the main looper for this many ms of its clock. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps a view once the app's 500 ms tap debounce (which reads the real clock) has passed. */
    fun tap(view: View, thenIdleMs: Long = 300) {
        // 510 ms of real time is just past the 500 ms debounce. Looper time alone would not
        // satisfy it.
        TimeUnit.MILLISECONDS.sleep(510)
        view.performClick()
        idle(thenIdleMs)
    }

    /** The app's toasts carry their text in their own view. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_text)?.text?.toString()

    /** The texts shown under a view, in order (an action sheet's items, for one). */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Taps the shown item with this text (an action sheet's). */
    fun tapText(root: View, text: String) {
        idle(300)
        // Returns the last matching TextView in tree order, so of nested matches the deepest one
        // is chosen.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else if (v is ViewGroup) (0 until v.childCount).mapNotNull { find(v.getChildAt(it)) }.lastOrNull() else null
        var target = find(root)!!
        // Climbs to the nearest ancestor with a click listener. If none has one, the cast fails
        // once the parent is no longer a View.
        while (!target.hasOnClickListeners()) target = target.parent as View
        tap(target)
    }
}
