/*
 * Describes which set of text cards to load (a book's, a user's, a tag's, the followed feed or a
 * search result) and turns that into a request. getHttpURL picks the endpoint,
 * getRefreshHttpParams builds first-page parameters, and getLoadMoreHttpParams adds paging keys
 * taken from the cards already in textCardList. Each method checks the fields in its own order, so
 * when several are set, the first match wins.
 */
package com.taltenia.GongMing.UI.Activity.TagCardListPage

import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Beans.YanTag
import com.taltenia.GongMing.Utils.DateTimeUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

class TagTextCardListDataSource {
    var curIndex: Int = -1
    var enableFragmentBackGesture: Boolean = false

    var book:Book? = null //当展示某本书所有文字卡时，此值有效
    var user:User? = null //当展示某用户所有文字卡时，此值有效
    var yanTag:YanTag? = null //当展示文字卡相关Tag时，此值有效
    var isFeeds:Boolean = false //当展示关注信息流时，此值有效
    var searchWord:String? = null

    var autoRefresh: Boolean = false //自动刷新数据
    var isLoadingMore: Boolean = false
    var isInMyBook:Boolean = false//是否在我的书柜中
    var noMoreData: Boolean = false

    /**
     * getLoadMoreHttpParams reads this list's last element and its size to build the next-page
     * request.
     */
    var textCardList:ArrayList<BaseTextCard> = ArrayList<BaseTextCard>()
        set(value) {
            field = value
        }

    /**
     * Priority: feeds, then user, book, the two special tags, search word, and other tags. For
     * example, with both book and searchWord set, url_GetTextCardInBook is returned.
     */
    fun getHttpURL(): String {
        if (isFeeds) {
            return YYHttpRequestUtils.url_GetFeeds
        } else if (user != null) {
            return YYHttpRequestUtils.url_GetTextCardByUser
        } else if (book != null) {
            return YYHttpRequestUtils.url_GetTextCardInBook
        } else if (yanTag?.isOriginTag() == true) {
            return YYHttpRequestUtils.url_GetOriginalTextCard
        } else if (yanTag?.isGetAllCardTag() == true) {
            return YYHttpRequestUtils.url_GetAllTextCard
        } else if (searchWord?.isBlank()==false) {
            return YYHttpRequestUtils.url_Search
        } else if (yanTag != null) {
            // Only tagtype 1 picks the commercial endpoint; 0 and every other value fall back to
            // url_GetAllTextCard.
            return if (yanTag?.tagtype == 0) {
                YYHttpRequestUtils.url_GetAllTextCard
            } else if (yanTag?.tagtype == 1){
                YYHttpRequestUtils.url_GetCommercialTagTextCard
            } else {
                YYHttpRequestUtils.url_GetAllTextCard
            }
        } else {
            return YYHttpRequestUtils.url_GetAllTextCard
        }
    }

    fun getRefreshHttpParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        // Book is checked before user here, the reverse of getHttpURL. Original and all-card tags
        // add no key. A tag with tagtype 1 and tagid 7 yields commercialtag=7.
        if (book?.bookid != null) {
            params["bookid"] = book?.bookid ?: throw NullPointerException()
        } else if (user?.uid != null) {
            params["uid"] = user?.uid ?: throw NullPointerException()
        } else if (yanTag?.isOriginTag() == true) {
        } else if (yanTag?.isGetAllCardTag() == true) {
        } else if (searchWord?.isBlank()==false) {
            params["c"] = searchWord ?: throw NullPointerException()
        } else if (yanTag?.tagtype == 1) {
            params["commercialtag"] = "" + yanTag?.tagid
        } else {
            params["category"] =  "" + yanTag?.tagid
        }

        return params
    }

    fun getLoadMoreHttpParams(): HashMap<String, String> {
        val params = getRefreshHttpParams()
        var tid: String? = null
        var cibDate: String? = null
        // The paging cursor is the last card's feedid when non-empty, otherwise its textcardid.
        // With an empty list, no cursor is set and keys that need one are left out.
        if (textCardList.size > 0) {
            val tmpcard: BaseTextCard = textCardList.last()
            tid = if (tmpcard.feedid != null && (tmpcard.feedid?.length ?: 0) > 0) {
                tmpcard.feedid
            } else {
                tmpcard.textcardid
            }
            if (tmpcard.cibdatetime != null) {
                cibDate = DateTimeUtils.stringFromDate(tmpcard.cibdatetime)
            }
        }

        // The feed cursor comes from FeedManager.feedsList, not textCardList; last() throws
        // NoSuchElementException if that list is empty.
        if (isFeeds) {
            val feedTID = FeedManager.feedsList.last().feedid
            params["ltid"] = feedTID ?:throw NullPointerException()
        }

        // User and book lists page by date, while original, all-card and ordinary tags page by the
        // last card id. Search and find-more-user tags page by count, so with 20 cards loaded they
        // send i=20.
        if (user != null) {
            if (cibDate != null)
                params["datetime"] = cibDate
        } else if (book != null) {
            if (cibDate != null)
                params["datetime"] = cibDate
        } else if (yanTag?.isOriginTag() == true) {
            if (tid != null)
                params["i"] = tid
        } else if (yanTag?.isGetAllCardTag() == true) {
            if (tid != null)
                params["i"] = tid
        } else if (searchWord != null && !(searchWord?.isBlank() ?: true)) {
            params["c"] = searchWord  ?: throw NullPointerException()
            params.put("i", "" + textCardList.size)
        } else if (yanTag != null) {
            if (yanTag?.isFindMoreUserTag() == true) {
                params.put("i", "" + textCardList.size)
            } else if (tid != null) {
                params["i"] = tid
            }
        }

        return params
    }

    /**
     * A book name is wrapped in 『』 and a user name is shown bare. In the last branch, a tag name
     * takes precedence over searchWord.
     */
    fun getTitle():String {
        // With no book, user or tag, the title is the search word, e.g. "『月亮』".
        return if(book!= null)
            '『'.toString() + book?.bookname + '』'
        else if(user!= null)
            ""+user?.username
        else if(yanTag?.isOriginTag() == true)
            "『原创』"
        else if(yanTag?.isGetAllCardTag() == true)
            "『所有』"
        else
            '『'.toString() + (yanTag?.tagname ?: searchWord ?: "") + '』'
    }
}
