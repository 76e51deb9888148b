/*
 * Wraps one BaseTextCard in an immutable data-class value with generated equality.
 */
package com.taltenia.GongMing.Beans

data class TextCardLikeStateChanged(val textCard: BaseTextCard)
