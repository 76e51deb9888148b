/*
 * Reloads the card shown in a DetailTextCardView from the server when the user pulls to refresh.
 * The response body is parsed into a BaseTextCard. Only a result that has a textcardid is merged
 * into the current card and drawn again. The success callback and the error callback each stop the
 * refresh indicator on the UI thread.
 */
package com.taltenia.GongMing.UI.Component

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.network.YYHttpRequestUtils
import bramenix.kyle.library_third.gson.GsonUtils

class RefreshAction(val view: DetailTextCardView): ()->Unit{

    override fun invoke() {
        YYHttpRequestUtils.getRequestForRspBody(
                YYHttpRequestUtils.url_GetTextCard,
                YYHttpRequestUtils.BASE_URL,
                hashMapOf("cardid" to view.textCard?.textcardid!!),
                { respBody->
                    var tmpTextCard: BaseTextCard? = null

                    // Read and parse errors are swallowed, so tmpTextCard stays null and the
                    // response is handled like an empty one.
                    try {
                        val jsonString = respBody?.string()
                        tmpTextCard = GsonUtils.getGsonInstance().fromJson(jsonString, BaseTextCard::class.java)
                    }catch (e: Exception){
                    }

                    // textcardid is the sign that parsing worked. The merge runs inside the
                    // request callback, before the UI block below.
                    if(tmpTextCard?.textcardid != null){
                        view.textCard?.fillDataWithTextCard(tmpTextCard)
                    }

                    asyncUI {
                        //停止刷新
                        view.ptrFrameLayout?.refreshComplete()


                        // The same check is repeated here, and view.textCard is checked too
                        // because it is nullable, before the merged card is rendered.
                        if(tmpTextCard?.textcardid != null && view.textCard != null){
                            view.fillData(view.textCard!!)
                        }

                    }

                },
                { e, errString->
                    asyncUI {
                        //停止刷新
                        view.ptrFrameLayout?.refreshComplete()
                    }
                }
        )

    }
}
