/*
 * Holds the lists and settings behind a notice screen; listType picks which of the three lists is
 * current.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.Notice
import com.taltenia.GongMing.Beans.User

class NoticeFragmentDataSource {
    var autoRefresh: Boolean = false

    var enableFragmentBackGesture: Boolean = false

    var listType: NoticeListType = NoticeListType.Notice
    var noticeList = ArrayList<Notice>()
    var cardList = ArrayList<BaseTextCard>()
    var commentList = ArrayList<Comment>()

    var user: User? = null
    var title: String? = null

    /**
     * Notice and JustNotice share noticeList, HotUser uses cardList, and MyLike reaches
     * commentList through else; NoticeListAdapter compares this result with each list to decide
     * how to read a row.
     */
    fun curDataList(): ArrayList<*> {
        return when(listType) {
            NoticeListType.Notice, NoticeListType.JustNotice -> noticeList
            NoticeListType.HotUser -> cardList
            else -> commentList
        }
    }
}
