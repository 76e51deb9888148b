/*
 * Runs the WeChat sign-in in two nested requests. The first exchanges the given params for an
 * access token and openid. The second starts only from the first one's success branch and fetches
 * the user's profile. A successful profile fills a fresh shared User and hands off to
 * activity.loginFromThirdPlatform for the server login. Every failure branch hides the loading
 * toast and shows a message, with UI work wrapped in asyncUI.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.UI.Component.YYToastLoading
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.taltenia.GongMing.share.YYWechatUtils

class WechatAccessTokenRequest(private val activity: YYLaunchScreenActivity, val params: HashMap<String, Any>): Function0<Unit> {
    override fun invoke() {
        YYHttpRequestUtils.getRequestForRspMap(
                YYWechatUtils.getInstance().WECHAT_ACCESS_TOKEN_URL,
                null,
                params,
                { obj ->
                    if (obj?.get("errorcode") != null)
                    {
                        asyncUI {
                            YYToastLoading.instance.finish()
                            UIUtils.showToast("获取信息失败-0")
                        }
                    }
                    else
                    {
                        // A missing token or openid becomes an empty string, and the profile
                        // request is still sent with it.
                        val accessToken = obj?.get("access_token") as String? ?: ""
                        val openid = obj?.get("openid") as String? ?: ""
                        YYHttpRequestUtils.getRequestForRspMap(
                                YYWechatUtils.getInstance().WECHAT_USER_INFO_URL,
                                null,
                                hashMapOf(
                                        "access_token" to accessToken,
                                        "openid" to openid
                                ),
                                { info ->
                                    if (info?.get("errorcode") != null && info?.get("unionid") == null)
                                    {
                                        asyncUI {
                                            YYToastLoading.instance.finish()
                                            UIUtils.showToast("获取信息失败-0-1")
                                        }
                                    }
                                    else
                                    {
                                        // A new User replaces the shared one, so no field of an
                                        // earlier account remains before the WeChat values are
                                        // set.
                                        AccountManager.getSharedInstance().user = User()
                                        val user = AccountManager.getSharedInstance().user
                                        user?.actype = User.AC_WECHAT
                                        user?.accesstoken = accessToken
                                        user?.platuid = info?.get("unionid").toString()
                                        user?.username = info?.get("nickname").toString()
                                        // sex is turned into text and parsed as a float, so both 1
                                        // and 1.0 give M, while any other value, such as 0 or 2,
                                        // gives F.
                                        val gender = if (info?.get("sex").toString()?.toFloat() == 1f) "M" else "F"
                                        user?.setGenderWithString(gender)
                                        // The single headimgurl serves as both the small and the
                                        // large avatar.
                                        user?.smallavatar = info?.get("headimgurl").toString()
                                        user?.largeavatar = info?.get("headimgurl").toString()

                                        // The server login starts only after the shared user holds
                                        // all the WeChat fields above.
                                        activity.loginFromThirdPlatform()
                                    }

                                },
                                { e, errString ->
                                    asyncUI {
                                        YYToastLoading.instance.finish()
                                        UIUtils.showToast("获取信息失败-1")
                                    }
                                }
                        )
                    }
                },
                { e, errString ->
                    asyncUI {
                        YYToastLoading.instance.finish()
                        UIUtils.showToast(errString)
                    }
                }
        )
    }
}
