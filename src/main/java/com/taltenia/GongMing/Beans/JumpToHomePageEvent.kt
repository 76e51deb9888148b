/*
 * Immutable holder of one Int named hashcode, with generated equals.
 */
package com.taltenia.GongMing.Beans

data class JumpToHomePageEvent(val hashcode : Int)
