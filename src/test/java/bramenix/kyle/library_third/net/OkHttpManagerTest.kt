/*
 * Robolectric tests of OkHttpManager against a local MockWebServer. They cover GET query encoding,
 * form versus multipart POST bodies, cookie persistence across clearSession, downloads and their
 * failure paths, and refused connections. Each helper waits for a flag set in the callback by
 * idling the main looper between short sleeps, so callbacks delivered through the main looper can
 * run while the request finishes on another thread. ContextUtils is set up before every test
 * because the download tests read the cache directory through it.
 */
package bramenix.kyle.library_third.net

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import bramenix.kyle.library_third.context.ContextUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class OkHttpManagerTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh server with an
     * empty response queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        ContextUtils.init(RuntimeEnvironment.getApplication())
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // Each idle runs whatever is due on the main looper, such as a posted callback; the
            // short sleep gives the request thread time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("callback not called", done())
    }

    private fun get(path: String, params: HashMap<String, String> = HashMap()): String? {
        var body: String? = null
        var done = false
        // The headers argument is null. The body is read to a string inside the callback before
        // done is set, so the caller sees it once the wait ends.
        OkHttpManager.getRequestForRspBody(server.url(path).toString(), params, null) { _, response, _ ->
            body = response?.string()
            done = true
        }
        idleUntil { done }
        return body
    }

    private fun post(params: HashMap<String, Any?>) {
        var done = false
        OkHttpManager.postRequestForRspBody(server.url("/p").toString(), params, hashMapOf("X-Test" to "1")) { _, _, _, ok ->
            done = ok
        }
        idleUntil { done }
    }

    @Test
    fun getSendsParametersInTheQuery() {
        // MockWebServer answers requests in the order responses were enqueued, one response per
        // request.
        server.enqueue(MockResponse().setBody("ok"))
        assertEquals("ok", get("/q", hashMapOf("a" to "x y", "b" to "2")))
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        // "x y" comes back decoded, which shows the space was encoded in the outgoing query.
        assertEquals("x y", request.requestUrl.queryParameter("a"))
        assertEquals("2", request.requestUrl.queryParameter("b"))
    }

    @Test
    fun postSendsAFormOrMultipartWithPicParts() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        post(hashMapOf("a" to "1", "skipped" to null))
        val form = server.takeRequest()
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"))
        // With only String values, the body is a url-encoded form, and the entry with a null value
        // is left out.
        assertEquals("a=1", form.body.readUtf8())
        assertEquals("1", form.getHeader("X-Test"))

        val file = File.createTempFile("pic", ".jpg").apply { writeBytes(byteArrayOf(7, 8)) }
        // The File and the ByteArray each become a part named pic with filename pic.jpg, whatever
        // their map key, so two such parts appear and none is named image; String values stay as
        // named fields.
        post(hashMapOf("content" to "text", "image" to file, "thumb" to byteArrayOf(1, 2, 3)))
        val multipart = server.takeRequest()
        assertTrue(multipart.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = multipart.body.readUtf8()
        assertEquals(2, Regex("name=\"pic\"; filename=\"pic.jpg\"").findAll(body).count())
        assertTrue(body.contains("name=\"content\""))
        assertFalse(body.contains("name=\"image\""))
    }

    @Test
    fun cookiesComeBackAndOnlyPersistentOnesOutliveTheSession() {
        // sid carries Max-Age and so is persistent, while tmp has no expiry and is a session
        // cookie.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=abc; Max-Age=3600").addHeader("Set-Cookie", "tmp=1"))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        get("/login")
        server.takeRequest()
        get("/next")
        val cookies = server.takeRequest().getHeader("Cookie")!!
        assertTrue(cookies.contains("sid=abc"))
        assertTrue(cookies.contains("tmp=1"))

        // clearSession rebuilds the jar's cache from the stored cookies, as a new jar would
        OkHttpManager.clearSession()
        get("/after")
        // Only the persistent sid is still sent; the session cookie tmp is gone after
        // clearSession.
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun downloadFileWritesTheBody() {
        server.enqueue(MockResponse().setBody("file content"))
        // cacheDir comes from the context set up in setUp, and mkdirs makes sure the target
        // directory exists before the download.
        val dir = File(ContextUtils.getAppContext().cacheDir, "dl").apply { mkdirs() }
        var done = false
        OkHttpManager.downloadFile(server.url("/f").toString(), dir.path, "a.txt", { done = true }, { })
        idleUntil { done }
        assertEquals("file content", File(dir, "a.txt").readText())
    }

    @Test
    fun downloadAnsweredWithAnErrorStatusFails() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))
        val dir = File(ContextUtils.getAppContext().cacheDir, "dl").apply { mkdirs() }
        var ok: Boolean? = null
        OkHttpManager.downloadFile(server.url("/f").toString(), dir.path, "b.txt", { ok = true }, { ok = false })
        idleUntil { ok != null }
        assertEquals(false, ok)
        // A 404 goes to the failure callback, and the error body is never written to disk.
        assertFalse(File(dir, "b.txt").exists())
    }

    @Test
    fun aDownloadThatCannotBeWrittenPassesItsError() {
        server.enqueue(MockResponse().setBody("file content"))
        // No test creates this directory, so writing a.txt inside it fails and the error callback
        // receives the IOException.
        val missing = File(ContextUtils.getAppContext().cacheDir, "missing")
        var error: IOException? = null
        var done = false
        OkHttpManager.downloadFile(server.url("/f").toString(), missing.path, "a.txt", { }, { error = it; done = true })
        idleUntil { done }
        assertNotNull(error)
    }

    @Test
    fun failedConnectionReachesTheFailCallback() {
        val url = server.url("/gone").toString()
        // Stopping the server before the request makes the connection attempt fail.
        server.shutdown()
        var error: IOException? = null
        var ok: Boolean? = null
        // The post callback receives the IOException first and the success flag last; the failure
        // path sets both.
        OkHttpManager.postRequestForRspBody(url, hashMapOf("a" to "1"), null) { e, _, _, success ->
            error = e
            ok = success
        }
        idleUntil { ok != null }
        assertNotNull(error)
        assertEquals(false, ok)
    }
}
