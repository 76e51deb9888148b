/*
 * One shared instance storing its states in the "cardzan" preferences file.
 */
package com.taltenia.GongMing.Beans

/**
 * Like state of cards, keyed by textcardid.
 */
object CardZanManager : ZanStateCache("cardzan") {
    fun getSharedManager() = this
}
