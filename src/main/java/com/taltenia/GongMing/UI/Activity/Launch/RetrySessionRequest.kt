package com.taltenia.GongMing.UI.Activity.Launch

import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.network.YYHttpRequestUtils

internal class RetrySessionRequest(val activity: YYLaunchScreenActivity) : () -> Unit {

    override fun invoke() {
        // The URL and the parameter set use the same actype test. AC_BRAMENIX gets the Bramenix pair,
        // and every other type gets the generic check-session pair.
        val url:String = if (AccountManager.getSharedInstance().user.actype == User.AC_BRAMENIX) { YYHttpRequestUtils.url_BrameNixCheckSession } else { YYHttpRequestUtils.url_CheckSession }
        val user: User = AccountManager.getSharedInstance().user
        var params = user.getBramenixCheckSessionParams()
        if (AccountManager.getSharedInstance().user.actype != User.AC_BRAMENIX) {
            params = AccountManager.getSharedInstance().user.getCheckSessionParams()
        }
        // Copied into a HashMap because postRequestForRspMap takes HashMap<String, Any?>.
        val paramMap = HashMap<String, Any?>()
        for ((key, value) in params) {
            paramMap[key] = value
        }
        YYHttpRequestUtils.postRequestForRspMap(url, YYHttpRequestUtils.BASE_URL, paramMap, RetrySessionSuccessHandler(this), RetrySessionFailureHandler(this))
    }
}
