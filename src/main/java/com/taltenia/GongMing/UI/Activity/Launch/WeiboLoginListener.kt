/*
 * Turns Weibo SDK auth callbacks into launch-screen actions: a usable token shows progress and
 * then continues in the background, while anything else posts a failure toast.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage

// Receives the Weibo auth result for the launch screen login.
class WeiboLoginListener : WbAuthListener {

    internal val activity: YYLaunchScreenActivity

    internal constructor(activity: YYLaunchScreenActivity) : super() {
        this.activity = activity
    }

    /**
     * Cancelling the login dispatches nothing, neither a toast nor progress.
     */
    override fun cancel() {

    }

    override fun onSuccess(token: Oauth2AccessToken?) {
        // A token that lacks its uid or its token string is handled as a failure, not a success.
        if (token != null && token.uid != null && token.token != null) {
            asyncUI(WeiboLoginShowProgressAction(this))
            asyncDispatch(WeiboTokenSuccessAction(this, token))
        } else {
            asyncUI(WeiboTokenFailureToast)
        }
    }

    override fun onFailure(error: WbConnectErrorMessage?) {
        asyncUI(WeiboLoginFailureToast)
    }


}
