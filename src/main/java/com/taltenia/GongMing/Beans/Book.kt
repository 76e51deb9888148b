/*
 * Holds a book; Gson reads and writes it, with BooleanTypeAdapter on the flag fields.
 * fillDataWithBook merges a newer copy into this instance. isMyBook checks the id against the
 * signed-in account's book list. The companion builds a placeholder entry flagged isCreateBook
 * whose id is CreateBookId.
 */
package com.taltenia.GongMing.Beans

import com.google.gson.annotations.JsonAdapter
import bramenix.kyle.library_third.gson.BooleanTypeAdapter
import java.util.Date

class Book {
    var bookid: String? = null
    var bookname: String? = null
    var picpath: String? = null
    var b_picpath: String? = null
    var creator: User? = null
    var cardcnt = 0
    var followcnt = 0
    @JsonAdapter(BooleanTypeAdapter::class)
    var isCreateBook = false
    var datetime: Date? = null

    @JsonAdapter(BooleanTypeAdapter::class)
    var ava = true
    /**
     * Id, name, picpath and counts are always overwritten. creator, a non-empty b_picpath and
     * datetime are copied only when present. isCreateBook and ava are left alone.
     */
    fun fillDataWithBook(book: Book) {
        this.bookid = book.bookid
        this.bookname = book.bookname
        if (book.creator != null) {
            this.creator = book.creator
        }

        this.picpath = book.picpath
        if (!book.b_picpath.isNullOrEmpty()) {
            this.b_picpath = book.b_picpath
        }
        this.cardcnt = book.cardcnt
        this.followcnt = book.followcnt
        if (book.datetime != null) {
            this.datetime = book.datetime
        }
    }

    val isMyBook: Boolean
        get() {
            // A linear scan by bookid. A null bookid matches any listed book whose id is also
            // null.
            val books = AccountManager.getSharedInstance().booklist
            for (book in books) {
                if (book.bookid == bookid) {
                    return true
                }
            }
            return false
        }

    companion object {
        val CreateBookId = "-1"

        fun newBookWithCreateType(): Book {
            val book = Book()
            book.isCreateBook = true
            book.bookid = CreateBookId
            return book
        }
    }

}
