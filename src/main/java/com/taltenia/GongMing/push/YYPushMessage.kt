/*
 * Holds the fields parsed from a push notification's JSON custom content, plus two action
 * constants.
 */
package com.taltenia.GongMing.push

class YYPushMessage {
    var webviewurl: String? = null
    var textcardid: String? = null
    var action: Int? = null
    var tag: String? = null

    companion object {
        val Action_HomePageRefresh = 1
        val Action_RecommendRefresh = 2
    }
}
