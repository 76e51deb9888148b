/*
 * Gives a test another user that calls the backend over HTTP with OkHttp, outside the app.
 * Construction registers the mail with the fixed password, logs in, and keeps the session cookie
 * and uid. post sends form fields with that cookie, fails the test on a non-success status and
 * returns the JSON answer as a map. newBook and newCard read the new id from that answer. The
 * companion's appLogin instead logs the app itself in through its own request helper and account
 * store.
 */
package com.taltenia.GongMing.UI.Activity

import backend.BackendServer
import bramenix.kyle.library_third.gson.GsonUtils
import com.google.gson.Gson
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.network.YYHttpRequestUtils
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue

/** Another user, acting on the server over its HTTP API (outside the app), to make the data a job shows. */
class SecondAccount(private val server: BackendServer, mail: String) {

    private val client = OkHttpClient()
    private val cookie: String
    val uid: String

    init {
        TestBackend.register(server, mail, PASSWORD)
        val request = Request.Builder().url(url("yiyanlogin"))
                .post(FormBody.Builder().add("ac", mail).add("p", PASSWORD).build()).build()
        client.newCall(request).execute().use {
            // Only the name=value part before the first ';' is kept, since that is what a Cookie
            // header sends back; the !! fails if login sets no cookie.
            cookie = it.header("Set-Cookie")!!.substringBefore(';')
            // The uid is read from the user object inside the login answer.
            uid = (Gson().fromJson(it.body()!!.string(), Map::class.java)["user"] as Map<*, *>)["uid"] as String
        }
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port()}/bramenix/$path"

    fun post(path: String, vararg params: Pair<String, String>): Map<*, *> {
        val form = FormBody.Builder()
        params.forEach { form.add(it.first, it.second) }
        val request = Request.Builder().url(url(path)).header("Cookie", cookie).post(form.build()).build()
        client.newCall(request).execute().use {
            val body = it.body()!!.string()
            // The body is the assertion message, so a failing call shows what the server answered.
            assertTrue(body, it.isSuccessful)
            return Gson().fromJson(body, Map::class.java)
        }
    }

    fun newBook(name: String) = post("newbook_np", "bookname" to name)["bookid"] as String

    /**
     * Extra fields are spread after the book id and content, so callers can add any other field
     * the endpoint takes.
     */
    fun newCard(bookid: String, content: String, vararg more: Pair<String, String>) =
            post("newtextcard_np", "originbookid" to bookid, "content" to content, *more)["textcardid"] as String

    companion object {
        const val PASSWORD = "secret1"

        /** Logs the app in as this mail user through the app's own request and account store, as the login screen does. */
        fun appLogin(mail: String): User {
            var done = false
            YYHttpRequestUtils.clearSession()
            // The answer arrives through a callback that fills the shared AccountManager much as a
            // login screen would and saves it; done lets idleUntil know when it has run.
            YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_BrameNixLogin, YYHttpRequestUtils.BASE_URL,
                    hashMapOf("ac" to mail, "p" to PASSWORD), {
                val answer = GsonUtils.gsonInstance.fromJson(it!!.string(), AccountManager::class.java)
                val account = AccountManager.getSharedInstance()
                account.user = answer.user
                account.user.mail = mail
                account.user.actype = User.AC_BRAMENIX
                account.booklist = answer.booklist
                account.saveToDB()
                done = true
            }, { _, error -> throw AssertionError(error) })
            TestBackend.idleUntil { done }
            return AccountManager.getSharedInstance().user
        }
    }
}
