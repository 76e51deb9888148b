/*
 * Builds and sends the request that reloads a card's comment list. It picks the endpoint and the
 * hot filter from the fragment's list type, then hands the outcome to CommentRefreshSuccessAction
 * or CommentRefreshErrorAction, both of which receive this action.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.taltenia.GongMing.network.YYHttpRequestUtils

internal class CommentRefreshAction(internal val fragment: CommentFragment) : Function0<Unit> {
    override fun invoke() {
        val params = HashMap<String, String?>()
        // A null dataSource or card puts a null cardid into the map instead of skipping the
        // request.
        params["cardid"] = fragment.dataSource?.textCard?.textcardid
        if (fragment.dataSource?.listType == CommentListType.JustHotComment) {
            params["hot"] = "1"
        }
        // JustComment, JustHotComment and a null dataSource all use the plain comment endpoint,
        // and only LikeAndComment switches URL.
        val url = if (fragment.dataSource?.listType == CommentListType.LikeAndComment) YYHttpRequestUtils.url_GetTextCardComment else YYHttpRequestUtils.url_GetJustComment
        YYHttpRequestUtils.postRequestForRspBody(
                url, YYHttpRequestUtils.BASE_URL, params,
                CommentRefreshSuccessAction(this),
                CommentRefreshErrorAction(this)
        )
    }
}
