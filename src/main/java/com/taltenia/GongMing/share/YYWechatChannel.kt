/*
 * Picks the WeChat target: a chat session or the timeline.
 */
package com.taltenia.GongMing.share

enum class YYWechatChannel {
    Friend,
    FriendCircle
}
