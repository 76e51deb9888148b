/*
 * Event payload carrying only an integer hashcode.
 */
package com.taltenia.GongMing.Beans

data class ReloadMyUserCenterHeaderInfo (
    val hashcode:Int
)
