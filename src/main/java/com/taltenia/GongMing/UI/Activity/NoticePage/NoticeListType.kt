package com.taltenia.GongMing.UI.Activity.NoticePage

/**
 * Notice and JustNotice read the same list, and MyLike reads commentList through the else branch.
 */
enum class NoticeListType {
    Notice,     // 所有消息
    JustNotice, // 只有通知消息
    HotUser,    // 近期热度
    MyLike      // 我的赞
}
