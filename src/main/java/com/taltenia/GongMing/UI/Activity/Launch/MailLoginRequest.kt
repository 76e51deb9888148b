/*
 * Clears the stored session, then posts the mail login parameters.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.taltenia.GongMing.network.YYHttpRequestUtils

internal class MailLoginRequest(val activity: YYLaunchScreenActivity, private val params: HashMap<String, Any?>) : () -> Unit {

    override fun invoke() {
        YYHttpRequestUtils.clearSession()
        // Two separate MailLoginFailureHandler instances are built, both bound to this request.
        // One is the request's failure callback, and the other is handed to
        // MailLoginResponseHandler.
        YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_BrameNixLogin, YYHttpRequestUtils.BASE_URL, this.params, MailLoginResponseHandler(activity, MailLoginFailureHandler(this)), MailLoginFailureHandler(this))
    }
}
