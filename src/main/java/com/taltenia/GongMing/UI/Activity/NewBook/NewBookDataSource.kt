/*
 * Holds the book, user and mode that NewBookActivity gives to NewBookFragment; mode starts as
 * NEWOREDIT.
 */
package com.taltenia.GongMing.UI.Activity.NewBook

import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.User

class NewBookDataSource {
    var book : Book? = null
    var mode : NewBookMode? = NewBookMode.NEWOREDIT
    var user : User? = null
}
