/*
 * Handles the answer to a mail login by parsing the body with Gson into an AccountManager and
 * copying the returned user and book list into the shared AccountManager. It then saves that state
 * and moves the launch screen to the home page on the UI thread. An empty body or one that fails
 * to parse goes to the failure callback instead.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.umeng.analytics.MobclickAgent
import okhttp3.ResponseBody
import java.io.IOException
import bramenix.kyle.library_third.gson.GsonUtils

class MailLoginResponseHandler(private val activity: YYLaunchScreenActivity, private val failure: (IOException?, String) -> Unit): Function1<ResponseBody?, Unit> {
    override fun invoke(body: ResponseBody?) {
        val str = body?.string()
        var value: AccountManager? = null
        try
        {
            value = str?.run { GsonUtils.gsonInstance.fromJson(str, AccountManager::class.java) }
        }
        catch (e: Exception){
        }

        if (value != null)
        {
            AccountManager.getSharedInstance().user.fillData(value.user)
            AccountManager.getSharedInstance().user
                    .actype = User.AC_BRAMENIX
            AccountManager.getSharedInstance().booklist = value.booklist
            AccountManager.getSharedInstance().saveToDB()
        }
        else
        {
            // An answer without account data is a failed login.
            failure(null, "Sorry, 请重试")
            return
        }
        if (AccountManager.getSharedInstance().user?.uid != null)
        {
            MobclickAgent.onProfileSignIn(AccountManager.getSharedInstance().user?.uid)
        }
        // The flag is set before jumpToHomePage, so it is already true when the navigation runs.
        asyncUI {
            activity.trySessionSucceed = true
            activity.jumpToHomePage()
        }
    }
}
