/*
 * Helpers for app tests that need a server. start must run first in each test: it reopens the
 * database for that test's application, launches a fresh BackendServer on a free port and
 * redirects every app address to it. register and answerAll then act on that setup, and idleUntil
 * drives the main looper in real time while the app waits on it. DeviceInputMethodManager is a
 * Robolectric shadow that reports whether a keyboard was actually hidden.
 */
package com.taltenia.GongMing

import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.view.inputmethod.InputMethodManager
import backend.BackendServer
import com.taltenia.GongMing.db.YYDBManager
import com.taltenia.GongMing.network.YYHttpRequestUtils
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/** Starts the replacement server in-process and points the app at it, as the SERVER setting does. */
object TestBackend {

    fun start(): BackendServer {
        // Robolectric makes a new application for each test: reopen the database for it.
        YYDBManager.instance = null
        YYDBManager.getInstance(RuntimeEnvironment.getApplication())
        // createTempFile reserves a unique name, and deleting the file means the server starts
        // with no data file at that path.
        val data = File.createTempFile("backend", ".json").apply { delete() }
        // Port 0 lets the system choose a free port, which port() reports back.
        val server = BackendServer.start(0, data)
        // Makes the same redirect that the SERVER setting triggers in YYApplication, including the
        // trailing slash that useServer's concatenation needs.
        YYApplication.useServer("http://127.0.0.1:${server.port()}/")
        return server
    }

    /** Registers a mail account on the server directly, outside the app. */
    fun register(server: BackendServer, mail: String, password: String) {
        val body = FormBody.Builder().add("ac", mail).add("p", password).build()
        val request = Request.Builder().url("http://127.0.0.1:${server.port()}/bramenix/yiyanregister").post(body).build()
        // A synchronous call on the test thread, so the account exists before this returns; a
        // non-2xx answer fails the test.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }

    /** Points the app's requests at a server that answers each of them with this body. */
    fun answerAll(body: String): MockWebServer {
        val web = MockWebServer()
        web.setDispatcher(object : Dispatcher() {
            // Every request gets the same body, whatever its path or method.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(body)
        })
        // Only BASE_URL moves; the invite-code, Weibo and WeChat addresses keep whatever useServer
        // last set.
        YYHttpRequestUtils.BASE_URL = web.url("/").toString()
        return web
    }

    /**
     * Runs the main looper, advancing its clock as real time passes, until the condition holds while
     * background threads and the server work.
     */
    fun idleUntil(timeoutMs: Long = 60000, done: () -> Boolean) {
        // Robolectric's clock stands in for System.currentTimeMillis and Thread.sleep here, so real
        // time is read and waited through java.time and TimeUnit.
        val end = Instant.now().plusMillis(timeoutMs)
        while (!done() && Instant.now().isBefore(end)) {
            // Each step advances the looper clock by 10 ms as about 10 ms of real time passes, so
            // delayed main-thread work comes due at roughly real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            TimeUnit.MILLISECONDS.sleep(10)
        }
        assertTrue("condition not reached in time", done())
    }
}

/**
 * The device's keyboard service: hiding a keyboard that is not shown changes nothing and says so.
 * Robolectric's always says it hid one, so YYFragment.onBackPress would take every back press.
 */
@Implements(InputMethodManager::class)
class DeviceInputMethodManager : ShadowInputMethodManager() {
    @Implementation
    override fun hideSoftInputFromWindow(windowToken: IBinder?, flags: Int, resultReceiver: ResultReceiver?): Boolean =
            isSoftInputVisible.also { super.hideSoftInputFromWindow(windowToken, flags, resultReceiver) }
}
