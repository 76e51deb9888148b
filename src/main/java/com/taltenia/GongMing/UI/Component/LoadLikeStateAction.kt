/*
 * Works out whether the card in a DetailTextCardView is liked. It checks the shared cache first
 * and sends a network request only when the cache has no entry. Both paths mark the card as
 * checked, store the flag on it and update the view on the UI thread. The network path also writes
 * the result back to the cache as 1 or 2. The card and its textcardid must be non-null.
 */
package com.taltenia.GongMing.UI.Component

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

class LoadLikeStateAction(private val view: DetailTextCardView): ()->Unit{

    override fun invoke() {
        // cached state: 0 = unknown, 1 = liked, 2 = not liked
        val zanState = CardZanManager.getSharedManager().getZanState(view.textCard!!.textcardid!!.toLong())
        // Any nonzero cached state is used as is, and the return skips the request.
        if(zanState != 0){
            view.textCard?.hasCheckedLikeState = true
            view.textCard?.hasliked = zanState == 1
            asyncUI{
                view.updateLikeState(view.textCard!!.hasliked)
            }
            return
        }

        YYHttpRequestUtils.getRequestForRspMap(
                YYHttpRequestUtils.url_CheckLiked,
                YYHttpRequestUtils.BASE_URL,
                hashMapOf("cardid" to view.textCard!!.textcardid!!),
                { rspmap->
                    val lNum = StringUtils.getIntValue(rspmap?.get("l"), 0)
                    // A missing or unparsable "l" value defaults to 0, so it counts as not liked.
                    // For example, "3" counts as liked and is cached as type 1.
                    val hasliked = lNum > 0
                    view.textCard?.hasliked = hasliked
                    view.textCard?.hasCheckedLikeState = true
                    val type = if(hasliked) 1 else 2
                    CardZanManager.getSharedManager().addItem(view.textCard!!.textcardid!!.toLong(), type)
                    asyncUI {
                        view.updateLikeState(view.textCard!!.hasliked)
                    }


                },
                { e, s ->

                }
    )
    }
}
