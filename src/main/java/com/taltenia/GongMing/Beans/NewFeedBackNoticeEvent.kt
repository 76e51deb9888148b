/*
 * Immutable data class holding one Int; equality compares only it.
 */
package com.taltenia.GongMing.Beans

data class NewFeedBackNoticeEvent(val i: Int)
