/*
 * Event data class wrapping one Book; equality compares that book.
 */
package com.taltenia.GongMing.Beans

data class NewOrEditBookEvent(val book: Book)
