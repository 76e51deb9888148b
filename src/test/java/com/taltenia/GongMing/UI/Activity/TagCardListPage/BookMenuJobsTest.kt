/*
 * Tests the menu of a book's card list against the test backend. openMenu hands the book to
 * TagTextCardListActivity through IntentExtraManager as the user centre would and taps the list
 * fragment's right icon; tapSheetItem then picks from the sheet. The first test renames the
 * signed-in user's own book and checks that the server keeps the cover path and the list title
 * changes. It then opens another user's book, whose editor is read-only. The second deletes an
 * empty book at once, and a book with a card only after a second, confirming item.
 */
package com.taltenia.GongMing.UI.Activity.TagCardListPage

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.NewBook.CardAndBookJobs
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

/** J33: the menu of a book's card list: edit the book (a rename keeps its cover), or delete it, with a warning when it holds cards (T5). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class BookMenuJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the book's card list as the user centre does, and taps its menu. */
    private fun openMenu(book: Book): TagTextCardListActivity {
        IntentExtraManager.addExtra("TagTextCardListActivity", TagTextCardListDataSource().apply {
            this.book = book
            // isInMyBook marks the book as the signed-in user's own.
            autoRefresh = true
            isInMyBook = true
        })
        val list = Robolectric.buildActivity(TagTextCardListActivity::class.java).setup().get()
        CardAndBookJobs.pastDebounce()
        (list.supportFragmentManager.fragments.first { it is TagTextCardListFragment } as TagTextCardListFragment)
                .mIvRightWrapper!!.performClick()
        return list
    }

    private fun openBookEditor(list: TagTextCardListActivity) =
            Robolectric.buildActivity(NewBookActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()

    @Test
    fun editMyBookFromItsMenu_andOnlyViewAnotherUsersBook() {
        // This book is made while the other account is signed in, so after the next sign-in it
        // belongs to someone else.
        val theirs = CardAndBookJobs.signIn(server, "other@example.com").let { CardAndBookJobs.newBook("他的文集") }
        val account = CardAndBookJobs.signIn(server, "owner@example.com")
        // A 300 by 300 JPEG at quality 90 becomes the cover of the user's own book.
        val cover = ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val mine = CardAndBookJobs.newBook("旧名", cover)
        // The server's cover path is kept so it can be compared after the rename.
        val coverPath = mine.picpath!!
        val list = openMenu(mine)
        CardAndBookJobs.tapSheetItem(list, "编辑文集")
        val editor = openBookEditor(list)
        val name = editor.findViewById<EditText>(R.id.yy_nb_edittext)
        assertEquals("旧名", name.text.toString())
        // the cover shows before the user is done
        TestBackend.idleUntil { editor.supportFragmentManager.fragments.filterIsInstance<NewBookFragment>().single().tmpTopImage != null }
        name.setText("新名")
        editor.findViewById<View>(R.id.yy_nb_done).performClick()
        TestBackend.idleUntil { editor.isFinishing }
        // only the name changed: the server keeps the cover
        assertEquals(listOf("新名" to coverPath), CardAndBookJobs.onServer(account.user.uid).booklist.map { it.bookname to it.picpath })
        assertEquals("新名", account.booklist.single().bookname)
        // The list title shows the new name inside 『』.
        TestBackend.idleUntil { list.findViewById<TextView>(R.id.tv_title).text.toString() == "『新名』" }

        // For another user's book the editor only shows the name: the field is disabled and done
        // is hidden.
        val viewer = openBookEditor(openMenu(theirs))
        assertEquals("他的文集", viewer.findViewById<EditText>(R.id.yy_nb_edittext).text.toString())
        assertFalse(viewer.findViewById<View>(R.id.yy_nb_edittext).isEnabled)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.yy_nb_done).visibility)
    }

    @Test
    fun anEmptyBookIsDeletedAtOnce_aBookWithCardsAfterTheWarning() {
        val account = CardAndBookJobs.signIn(server, "tidy@example.com")
        val empty = CardAndBookJobs.newBook("空")
        val full = CardAndBookJobs.newBook("满")
        CardAndBookJobs.newCard(full, "一句话")

        var list = openMenu(empty)
        CardAndBookJobs.tapSheetItem(list, "删除文集")
        // A book without cards needs no warning: one tap deletes it and closes the list.
        TestBackend.idleUntil { list.isFinishing }
        assertEquals("已删除文集", CardAndBookJobs.toast())
        assertEquals(listOf("满"), CardAndBookJobs.onServer(account.user.uid).booklist.map { it.bookname })

        list = openMenu(full)
        CardAndBookJobs.tapSheetItem(list, "删除文集")
        // A book with cards shows a warning item instead of closing.
        assertFalse(list.isFinishing)
        CardAndBookJobs.tapSheetItem(list, "确认删除(文集内所有文字也将被删除)")
        TestBackend.idleUntil { list.isFinishing }
        assertTrue(CardAndBookJobs.onServer(account.user.uid).booklist.isEmpty())
        // The signed-in account's local book list is emptied too, not just the server's.
        assertTrue(account.booklist.isEmpty())
    }
}
