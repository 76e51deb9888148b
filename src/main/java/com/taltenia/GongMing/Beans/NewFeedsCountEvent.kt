package com.taltenia.GongMing.Beans

/**
 * 事件类，携带用户未读新feeds的数量。
 */
data class NewFeedsCountEvent(val i: Int)
