/*
 * Wraps a list of BaseTextCard; the list itself stays mutable.
 */
package com.taltenia.GongMing.Beans

data class TextCardList(val textcardlist:ArrayList<BaseTextCard>)
