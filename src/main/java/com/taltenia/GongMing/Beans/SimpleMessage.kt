/*
 * Message carrying an integer code, matched against the companion constants.
 */
package com.taltenia.GongMing.Beans

data class SimpleMessage(
    val code:Int
){
    companion object{
        val Code_CMDChanged = 1
        val Code_YanTagListChangedEvent = 2
    }
}
