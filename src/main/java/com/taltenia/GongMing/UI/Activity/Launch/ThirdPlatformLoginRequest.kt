/*
 * Signs in to the app's server with another platform's identity that is already stored on the
 * shared AccountManager user. It clears the HTTP session, builds the form parameters and posts
 * them. The success lambda parses the answer, merges the returned user and book list into the
 * shared account, saves it and opens the home page. An unparseable answer or a request error hides
 * the loading toast and shows a message instead. The user's platuid and actype must be filled
 * before invoke runs.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.UI.Component.YYToastLoading
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.umeng.analytics.MobclickAgent
import bramenix.kyle.library_third.gson.GsonUtils

class ThirdPlatformLoginRequest(private val activity: YYLaunchScreenActivity): Function0<Unit> {
    override fun invoke() {
        YYHttpRequestUtils.clearSession()
        val user = AccountManager.getSharedInstance().user
        // ac comes from StringUtils.md5 over platuid and the account type as text, and it is sent
        // alongside both of them.
        val ac = StringUtils.md5(user.platuid, user.actype.toString())

        val params: HashMap<String, Any> = hashMapOf(
                "username" to user.username,
                "gender" to user.gender,
                "actype" to user.actype.toString(),
                "ac" to ac,
                "platuid" to user.platuid
        )
        // Avatars are added only when present, so no avatar key is ever sent with a null value.
        if (user.smallavatar != null)
        {
            params["smallavatar"] = user.smallavatar
        }
        if (user.largeavatar != null)
        {
            params["largeavatar"] = user.largeavatar
        }

        // The type is captured before the request and written back after fillData. After the
        // merge, the account type is therefore always the one this login started with.
        val actype = user.actype
        YYHttpRequestUtils.postRequestForRspBody(
                YYHttpRequestUtils.url_LoginFromOtherPlatform,
                YYHttpRequestUtils.BASE_URL,
                params,
                { body ->
                    val str = body?.string()
                    var value: AccountManager? = null
                    try
                    {
                        value = str?.run { GsonUtils.gsonInstance.fromJson(str, AccountManager::class.java) }
                    }
                    catch (e: Exception){
                    }


                    // A null here covers an empty body, a Gson exception and JSON that maps to
                    // null, and all three end in the same retry toast.
                    if (value != null)
                    {
                        AccountManager.getSharedInstance().user.fillData(value.user)
                        AccountManager.getSharedInstance().user.actype = actype
                        AccountManager.getSharedInstance().booklist = value.booklist
                        AccountManager.getSharedInstance().saveToDB()

                    }
                    else
                    {
                        // An answer without account data is a failed login.
                        asyncUI {
                            YYToastLoading.instance.finish()
                            UIUtils.showToast("Sorry, 请重试")
                        }
                        return@postRequestForRspBody
                    }
                    if (AccountManager.getSharedInstance().user?.uid != null)
                    {
                        MobclickAgent.onProfileSignIn(AccountManager.getSharedInstance().user?.uid)
                    }
                    asyncUI {
                        activity.trySessionSucceed = true
                        activity.jumpToHomePage()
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
