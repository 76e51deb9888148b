/*
 * Shows one non-paged list of cards from the recent-author request, using the list, adapter and
 * pull-to-refresh frame of NoticeFragment. Paging is switched off: the adapter is flagged as
 * having no more data once the view exists, and both load-more hooks do nothing. A refresh sends
 * the user type as a parameter on a background task, parses the body with Gson, then replaces the
 * whole card list on the UI thread. Parse failures and network errors both stop the refresh
 * spinner and show a toast.
 */
package com.taltenia.GongMing.UI.Activity.Find

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragment
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

import okhttp3.ResponseBody

import java.io.IOException

import bramenix.kyle.library_third.gson.GsonUtils

class RecentHotUserFragment: NoticeFragment() {
    /**
     * Sent as the usertype parameter on every refresh; stays 0 unless set before one.
     */
    var userType = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Set only after the base view is built, so the list starts with no further pages to load.
        adapter?.noMoreData = true
        return v
    }

    override fun tryLoadMore() {
        // do nothing
    }

    override fun onLoadMore() {
        //do nothing
    }

    override fun onRefresh() {
        val map = hashMapOf<String,String>("usertype" to userType.toString())

        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(
                YYHttpRequestUtils.url_GetRecentAuthor,
                YYHttpRequestUtils.BASE_URL,
                map,
                fun(response: ResponseBody?) {
                    var result: TextCardList? = null
                    try {
                        // If this throws, the current cards stay as they were; a null result still
                        // clears them below.
                        result = GsonUtils.getGsonInstance().fromJson<TextCardList>(response?.string(), TextCardList::class.java)
                    }catch (e: Exception) {
                        asyncUI {
                            ptrFrameLayout?.refreshComplete()
                            YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                        }
                        return
                    }
                    asyncUI {
                        dataSource?.cardList?.clear()
                        if (result != null) {
                            dataSource?.cardList?.addAll(result.textcardlist)
                        }
                        // With fewer than 20 cards, e.g. 12, onNoMoreData runs; with 20 or more it
                        // does not.
                        if (dataSource?.cardList?.size!! < 20) {
                            onNoMoreData()
                        }
                        ptrFrameLayout?.refreshComplete()
                        // Also an empty result redraws, as the old cards are gone.
                        adapter?.notifyDataSetChanged()
                    }
                },
                fun(response: IOException?, errString: String) {
                    asyncUI {
                        ptrFrameLayout?.refreshComplete()
                        YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                    }
                }
            )
        }
    }
}
