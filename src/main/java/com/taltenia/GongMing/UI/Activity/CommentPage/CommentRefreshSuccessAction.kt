/*
 * Handles a successful refresh by parsing the response into hot and regular comments and building
 * a fresh row list. For JustComment, the list is a header row, then hot comments and a view-all
 * row, then regular comments. The new list, the card's comment count and the paging flag are then
 * applied together on the UI thread. After that, the refresh animation ends, the adapter redraws
 * and the title updates.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.CommentList
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentListType.JustComment
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import okhttp3.ResponseBody
import bramenix.kyle.library_third.gson.GsonUtils

internal class CommentRefreshSuccessAction(private val refresh: CommentRefreshAction) : (ResponseBody?) -> Unit {

    override fun invoke(body: ResponseBody?) {
        refresh.fragment.apply {
            var result: CommentList? = null
            // The body is read once, outside the try, so a read failure is not caught by the parse
            // handler.
            val json = body?.string()
            try {
                result = GsonUtils.gsonInstance.fromJson(json, CommentList::class.java)
            } catch (e: Exception) {
                asyncUI {
                    YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                    mPtrFrameLayout?.refreshComplete()
                }
                // apply is inline, so this return leaves invoke and skips all list updates.
                return
            }
            if (result?.commentlist != null) {
                result.commentlist.forEach {
                    fillCommentZanState(it)
                }
            }
            if (result?.hotlist != null) {
                result.hotlist.forEach {
                    fillCommentZanState(it)
                    // Hot comments are flagged so they can be told apart from regular comments in
                    // the same flat list.
                    it.isHotItem = true
                }
            }

            val commentList = arrayListOf<Comment>()

            if (dataSource?.listType == JustComment) {
                // 热门评论 | 最新评论 的判定列表
                val commentCountItem = Comment()
                commentCountItem.isCommentCountItem = true
                commentList.add(commentCountItem)
            }

            // An empty hot list adds neither hot rows nor the view-all row.
            if (result?.hotlist != null && result.hotlist.size > 0) {
                commentList.addAll(result.hotlist)
                if (dataSource?.listType == JustComment) {
                    // 查看全部热评 item
                    val viewAll = Comment()
                    viewAll.isViewAllHotItem = true
                    commentList.add(viewAll)
                }
            }

            if (result?.commentlist != null) {
                commentList.addAll(result.commentlist)
            }

            asyncUI {
                // The whole list is replaced, dropping any pages that were loaded earlier.
                dataSource?.commentList = commentList
                // The count is set only when parsing produced a result; a null body parses to null
                // and leaves it unchanged.
                result?.let { dataSource?.textCard?.justCommentCount = it.count }

                // 10 rows or fewer, header and view-all rows included, stops further paging; more
                // rows turn it back on.
                if (dataSource?.commentList != null && dataSource?.commentList!!.size <= 10) {
                    // For example, JustComment with 3 hot and 5 regular comments gives 1 + 3 + 1 +
                    // 5 = 10 rows, so paging is turned off.
                    adapter?.noMoreData = true
                } else {
                    adapter?.noMoreData = false
                }
                // The title is updated after the count is set, so it reflects the new total.
                mPtrFrameLayout?.refreshComplete()
                adapter?.notifyDataSetChanged()
                updateTitle()
            }
        }

    }
}
