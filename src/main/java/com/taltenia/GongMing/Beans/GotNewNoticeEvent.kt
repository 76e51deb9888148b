/*
 * Immutable data class holding one Int; equality compares only it.
 */
package com.taltenia.GongMing.Beans

data class GotNewNoticeEvent(val i: Int)
