/*
 * Holds one YYWechatApi for the whole process, so every caller shares the same registration.
 */
package com.taltenia.GongMing.share

object YYWechatUtils {
    private val instance: YYWechatApi

    init {
        instance = YYWechatApi()
    }

    fun getInstance(): YYWechatApi {
        return instance
    }
}
