/*
 * Fetches the next page of comments for the fragment's text card and appends it to the shown list.
 * The request and parsing run in the network callback, and all list and adapter changes are posted
 * to the UI thread with asyncUI. Every path ends with either onLoadMoreFailed, or
 * onLoadMoreSuccess plus a possible onNoMoreData.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.CommentList
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentListType.JustHotComment
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentListType.LikeAndComment
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import bramenix.kyle.library_third.gson.GsonUtils

class CommentLoadMoreAction(private val fragment: CommentFragment) : (() -> Unit) {
    override fun invoke() {
        val params = hashMapOf<String, Any?>()
        params["cardid"] = fragment.dataSource?.textCard?.textcardid
        // The hot-only list pages by offset, sending the current row count as ltid. Other list
        // types page by cursor, sending the id of the last loaded comment.
        if (fragment.dataSource?.listType == JustHotComment) {
            params["ltid"] = fragment.dataSource?.commentList?.size
            params["hot"] = "1"
        } else {
            // This needs at least one loaded comment, because last() throws on an empty list.
            params["ltid"] = fragment.dataSource?.commentList?.last()?.commentid
        }
        // Only LikeAndComment uses the text card endpoint; every other type, JustHotComment
        // included, uses the just-comment endpoint.
        val url = if (fragment.dataSource?.listType == LikeAndComment) {
            YYHttpRequestUtils.url_GetTextCardComment
        } else {
            YYHttpRequestUtils.url_GetJustComment
        }
        YYHttpRequestUtils.postRequestForRspBody(url, YYHttpRequestUtils.BASE_URL, params, { body ->
            var result: CommentList? = null
            try {
                // The body is read here on the callback thread. A parse error shows a retry toast
                // and ends the attempt without touching the list.
                result = GsonUtils.gsonInstance.fromJson(body?.string(), CommentList::class.java)
            } catch (e: Exception) {
                asyncUI {
                    YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                    fragment.onLoadMoreFailed()
                }
                return@postRequestForRspBody
            }

            asyncUI {
                // Taken before the append, so it marks the first new row.
                val itemCount = fragment.adapter?.itemCount!! - 1
                // If the fragment's list is null, the fetched comments are dropped, yet the
                // success and paging calls below still run.
                if (result?.commentlist != null && fragment.dataSource?.commentList != null) {
                    fragment.dataSource?.commentList?.addAll(result.commentlist)
                }

                fragment.onLoadMoreSuccess()
                if (result != null) {
                    // A page with fewer than 5 comments, or with no comment list, is treated as the
                    // last one; a null result also ends paging.
                    if ((result.commentlist?.size ?: 0) < 5) {
                        fragment.onNoMoreData()
                    }
                } else {
                    fragment.onNoMoreData()
                }
                // Example: 21 items before gives start 20; after 10 are added there are 31, so 10
                // rows are inserted at 20 and the footer, now at 30, is redrawn.
                fragment.adapter?.notifyItemRangeInserted(itemCount, fragment.adapter?.itemCount!! - 1 - itemCount)
                fragment.adapter?.notifyItemChanged(fragment.adapter?.itemCount!! - 1)
            }

        }, { _, errString ->
            asyncUI {
                // A network failure shows the server's error text and reports failure the same way
                // a parse error does.
                YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                fragment.onLoadMoreFailed()
            }
        })


    }
}
