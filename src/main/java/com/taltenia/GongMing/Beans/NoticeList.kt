/*
 * Holds notices in a mutable ArrayList that is empty by default rather than null.
 */
package com.taltenia.GongMing.Beans

data class NoticeList(var noticelist: ArrayList<Notice> = arrayListOf())
