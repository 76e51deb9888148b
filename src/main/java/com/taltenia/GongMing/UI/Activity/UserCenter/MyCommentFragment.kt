/*
 * Lists a user's comments using NoticeFragment's refresh and paging. onRefresh replaces
 * dataSource.commentList with the first result, and onLoadMore appends results from a request that
 * also carries the last loaded comment id. Each method posts the user's uid from a background
 * dispatch and parses the body into CommentList. It then sets every comment's creator to
 * dataSource.user and, on the UI thread, updates the shared list, the adapter and the refresh or
 * load-more state. Failures show a toast and end that state.
 */
package com.taltenia.GongMing.UI.Activity.UserCenter

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.CommentList
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragment
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import bramenix.kyle.library_third.gson.GsonUtils

class MyCommentFragment: NoticeFragment() {

    override fun onRefresh() {
        val map = HashMap<String, String?>()
        // A missing dataSource or user puts a null uid into the map, which accepts null values.
        map["u"] = dataSource?.user?.uid
        asyncDispatch {
            YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_GetUserComment, YYHttpRequestUtils.BASE_URL, map, Response@{ body ->
                var commentList: CommentList? = null
                // Any exception while reading or parsing the body ends up here, and
                // return@Response leaves only this callback, so the list keeps its old items.
                try {
                    commentList = GsonUtils.gsonInstance.fromJson(body?.string(), CommentList::class.java)
                } catch (e: Exception) {
                    asyncUI {
                        ptrFrameLayout?.refreshComplete()
                        YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                    }
                    return@Response
                }
                commentList?.let {
                    // Every parsed comment gets the same User object as creator, replacing
                    // whatever was parsed; without a user the parsed creators stay.
                    if (dataSource?.user != null) {
                        for (comment in it.commentlist) {
                            comment.creator = dataSource?.user
                        }
                    }
                }

                asyncUI {
                    // Clearing and refilling happen in the same UI block, before the adapter is
                    // notified; a null parse result leaves the list empty.
                    dataSource?.commentList?.clear()
                    commentList?.let { dataSource?.commentList?.addAll(it.commentlist) }
                    // Fewer than 20 items after a refresh means no further pages are requested,
                    // a full page turns paging on again; the `!!` throws if dataSource or its list
                    // is null.
                    if (dataSource?.commentList!!.size < 20) {
                        onNoMoreData()
                    } else {
                        adapter?.noMoreData = false
                    }
                    ptrFrameLayout?.refreshComplete()
                    // Also an empty refresh redraws, as the old items are gone.
                    adapter?.notifyDataSetChanged()
                }
            }, failCallback = { e, errString ->
                asyncUI {
                    ptrFrameLayout?.refreshComplete()
                    YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                }
            })
        }

    }

    override fun onLoadMore() {
        val map = HashMap<String, String?>()
        // last() throws on an empty list, so a load-more expects a refresh to have loaded at least
        // one comment.
        map["ltid"] = dataSource?.commentList?.last()?.commentid
        map["u"] = dataSource?.user?.uid
        asyncDispatch {
            YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_GetUserComment, YYHttpRequestUtils.BASE_URL, map, Response@{ body ->
                var commentList: CommentList? = null
                try {
                    commentList = GsonUtils.gsonInstance.fromJson(body?.string(), CommentList::class.java)
                } catch (e: Exception) {
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                        // The list stays unchanged, and onLoadMoreFailed follows the toast.
                        onLoadMoreFailed()
                    }
                    return@Response
                }

                commentList?.let {
                    if (dataSource?.user != null) {
                        for (comment in it.commentlist) {
                            comment.creator = dataSource?.user
                        }
                    }
                }
                asyncUI {
                    // Taken before addAll, so the inserted range starts at the first appended
                    // item: with 20 old items, the range starts at 20.
                    val oldCount = dataSource?.commentList?.size!!
                    commentList?.let { dataSource?.commentList?.addAll(it.commentlist) }
                    onLoadMoreSuccess()
                    if (commentList != null) {
                        // Here paging stops below 5 new items, not the 20 used on refresh: 3 new
                        // comments call onNoMoreData, while 7 keep paging on, and a null result
                        // also stops paging.
                        if (commentList.commentlist.size < 5) {
                            onNoMoreData()
                        }
                    } else {
                        onNoMoreData()
                    }

                    // The count is how much the list grew: 20 old items plus 7 new inserts 7 at
                    // position 20, and a null result inserts 0.
                    adapter?.notifyItemRangeInserted(oldCount, dataSource?.commentList!!.size - oldCount)
                }
            }, failCallback = { e, errString ->
                asyncUI {
                    YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                    onLoadMoreFailed()
                }
            })
        }

    }
}
