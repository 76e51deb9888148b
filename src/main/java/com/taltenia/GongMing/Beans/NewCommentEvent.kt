/*
 * Immutable data class wrapping one Comment; equality delegates to it.
 */
package com.taltenia.GongMing.Beans

data class NewCommentEvent(val comment: Comment)
