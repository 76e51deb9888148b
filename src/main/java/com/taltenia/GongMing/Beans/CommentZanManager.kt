/*
 * One shared instance storing its states in the separate "commentzan" preferences file.
 */
package com.taltenia.GongMing.Beans

/**
 * Like state of comments, keyed by commentid.
 */
object CommentZanManager : ZanStateCache("commentzan") {
    fun getSharedManager() = this
}
