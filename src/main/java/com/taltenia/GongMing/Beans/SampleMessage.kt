package com.taltenia.GongMing.Beans

/**
 * 这是一个通用消息发送类
 */
data class SampleMessage (
    val info:String?
)
