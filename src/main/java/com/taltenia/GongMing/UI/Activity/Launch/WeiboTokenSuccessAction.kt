/*
 * Turns a granted Weibo token into the current user. It installs a new User with the token data,
 * fetches the Weibo profile and copies its fields, then starts third-party login.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.sina.weibo.sdk.auth.Oauth2AccessToken

internal class WeiboTokenSuccessAction(private val listener: WeiboLoginListener, private val token: Oauth2AccessToken) : () -> Unit {

    override fun invoke() {
        val uid = token.uid
        val weiboToken = token.token
        val user = User()
        AccountManager.getSharedInstance().user = user
        user.actype = User.AC_WEIBO
        user.accesstoken = weiboToken
        user.expirationdate = token.expiresTime.toString()
        user.platuid = uid
        val paramMap = hashMapOf<String, Any?>("access_token" to weiboToken, "uid" to uid)
        // GET request with a null base URL. The access token and uid are the only parameters, and
        // failures go to WeiboUserInfoErrorHandler.
        YYHttpRequestUtils.getRequestForRspMap(YYHttpRequestUtils.url_WeiboUserInfo, null, paramMap, { responseMap ->
            user.username = responseMap?.get("name")?.toString()
            user.setGenderWithString(responseMap?.get("gender")?.toString())
            // Each plain field here is null when the map is null or lacks the key. For example, a
            // response with no "avatar_large" leaves largeavatar null.
            user.smallavatar = responseMap?.get("profile_image_url")?.toString()
            user.largeavatar = responseMap?.get("avatar_large")?.toString()
            listener.activity.loginFromThirdPlatform()
            }, WeiboUserInfoErrorHandler)
    }
}
