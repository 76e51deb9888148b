/*
 * Runs the new-book editor end to end against a fresh backend per test. The first test reaches the
 * editor from the user centre's create tile, picks and crops a cover through CardAndBookJobs, then
 * checks the server's book, its stored cover, the shared account and the redrawn grid. The second
 * opens the editor directly and walks the name through its refusals before one valid name is
 * accepted.
 */
package com.taltenia.GongMing.UI.Activity.NewBook

import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J31: a new book, named and with a cover, from the user centre; the name checks (NB1 to NB3). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class NewBookJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // A new backend for every test, stopped in tearDown, so accounts and books never carry
        // over.
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aFirstBookWithACoverFromTheUserCentre() {
        val account = CardAndBookJobs.signIn(server, "reader@example.com")
        // Granted before the editor opens, so the cover tap goes on to the gallery pick that pick
        // answers.
        CardAndBookJobs.grantStorage()
        val main = Robolectric.buildActivity(YYMainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_user_center).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // a user with no book yet gets the create tile
        val grid = main.findViewById<GridView>(R.id.yy_uc_gv_book)
        // With no books the grid holds only the create tile.
        assertEquals(1, grid.adapter.count)
        grid.getChildAt(0).findViewById<View>(R.id.yy_uc_book_layout).performClick()
        // The editor is built from the intent the user centre started.
        val editor = Robolectric.buildActivity(NewBookActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        editor.findViewById<View>(R.id.yy_nb_imageview).performClick()
        // A 300-pixel gallery picture cropped to 200, so the cover's width tells which picture
        // reached the server.
        CardAndBookJobs.pick(editor, CardAndBookJobs.galleryPicture(300, 300), cropSide = 200)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.yy_nb_imagehint_tv).visibility)
        editor.findViewById<EditText>(R.id.yy_nb_edittext).setText("诗集")
        editor.findViewById<View>(R.id.yy_nb_done).performClick()
        // The editor finishes once the server has answered the save.
        TestBackend.idleUntil { editor.isFinishing }

        val book = CardAndBookJobs.onServer(account.user.uid).booklist.single()
        assertEquals("诗集", book.bookname)
        // Fetches the cover from the address the server gives; a width of 200 means the crop was
        // uploaded.
        OkHttpClient().newCall(Request.Builder().url(book.picpath!!).build()).execute().use {
            val picture = it.body()!!.bytes()
            assertEquals(200, BitmapFactory.decodeByteArray(picture, 0, picture.size).width)
        }
        // The shared account gained the same book locally.
        assertEquals(listOf(book.bookid), account.booklist.map { it.bookid })
        // Lets the user centre redraw before its counts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", main.findViewById<TextView>(R.id.yy_uc_tv_collection).text.toString())
        // The new book plus the create tile, with the book first.
        assertEquals(2, grid.adapter.count)
        assertEquals("诗集", grid.getChildAt(0).findViewById<TextView>(R.id.yy_uc_book_name).text.toString())
    }

    @Test
    fun anEmptyOrTooLongNameOrOneAlreadyUsedIsRefused() {
        val account = CardAndBookJobs.signIn(server, "namer@example.com")
        // Made through CardAndBookJobs, so both the server and the shared account hold a book with
        // this name.
        CardAndBookJobs.newBook("旧集")
        // Built without an intent, the editor gets its data source from the extra stored under its
        // class's simple name.
        IntentExtraManager.addExtra("NewBookActivity", NewBookDataSource())
        val editor = Robolectric.buildActivity(NewBookActivity::class.java).setup().get()
        val name = editor.findViewById<EditText>(R.id.yy_nb_edittext)
        // An empty name, 81 characters and an existing name, each followed by a wait for its own
        // refusal toast.
        for ((typed, refusal) in listOf("" to "文集名不可为空", "长".repeat(81) to "文集名过长", "旧集" to "已有同名文集")) {
            name.setText(typed)
            editor.findViewById<View>(R.id.yy_nb_done).performClick()
            TestBackend.idleUntil { CardAndBookJobs.toast() == refusal }
        }
        assertFalse(editor.isFinishing)
        // None of the refused names reached the server.
        assertEquals(1, CardAndBookJobs.onServer(account.user.uid).booklist.size)
        // 80 characters is accepted where 81 was refused.
        name.setText("长".repeat(80))
        editor.findViewById<View>(R.id.yy_nb_done).performClick()
        TestBackend.idleUntil { editor.isFinishing }
        assertEquals(listOf("旧集", "长".repeat(80)), CardAndBookJobs.onServer(account.user.uid).booklist.map { it.bookname })
    }
}
