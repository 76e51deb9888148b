/*
 * Integer notice-type codes plus a mutable Notice whose nullable fields are turned into JSON by
 * the Gson from GsonUtils.
 */
package com.taltenia.GongMing.Beans

import java.util.Date

import bramenix.kyle.library_third.gson.GsonUtils

val notiType_Collect = 1
val notiType_Comment = 2
val NotiType_Sys = 3
val notiType_Rec = 4
val notiType_Follow = 5
val notiType_Like = 6
val notiType_Reply = 7
val notiType_ZanComment = 8

class Notice {
    /**
     * Defaults to 0, which matches none of the type codes above.
     */
    var notitype: Int = 0
    var textcard: BaseTextCard? = null
    var collectbook: Book? = null
    var creator: User? = null
    var noti_datetime: Date? = null
    var content: String? = null
    var notiid: String? = null

    fun toJsonString(): String {
        return GsonUtils.getGsonInstance().toJson(this)
    }
}
