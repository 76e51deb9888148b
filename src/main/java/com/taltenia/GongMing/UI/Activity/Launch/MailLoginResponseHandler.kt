package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.umeng.analytics.MobclickAgent
import okhttp3.ResponseBody
import bramenix.kyle.library_third.gson.GsonUtils

class MailLoginResponseHandler(private val activity: YYLaunchScreenActivity): Function1<ResponseBody?, Unit> {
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
            AccountManager.sharedInstance.user.fillData(value.user)
            AccountManager.sharedInstance.user
                    .actype = User.AC_BRAMENIX
            AccountManager.sharedInstance.booklist = value.booklist
            AccountManager.sharedInstance.saveToDB()
        }
        if (AccountManager.sharedInstance.user?.uid != null)
        {
            MobclickAgent.onProfileSignIn(AccountManager.sharedInstance.user?.uid)
        }
        asyncUI {
            activity.trySessionSucceed = true
            activity.jumpToHomePage()
        }
    }
}
