/*
 * Acts as a () -> Unit bound to the launch screen: it closes the keyboard, reads the two inputs of
 * the activity's login fragment, checks the address with StringUtils.isMail, and posts "ac" and
 * "p" to the register URL on a background task. Both outcomes return to the UI thread through
 * asyncUI: success calls activity.mailLogin with the same input, failure shows the error text as a
 * toast.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

/**
 * Registers the mail and password typed in the login form, then logs in with them as mail login
 * does. Empty input is ignored.
 */
internal class RegisterClickHandler(private val activity: YYLaunchScreenActivity) : () -> Unit {

    override fun invoke() {
        activity.mLoginFragment?.closeKeyBoard()
        val account = activity.mLoginFragment?.mLoginAccountInput?.text?.toString()?.trim()
        val pwd = activity.mLoginFragment?.mLoginPwdInput?.text?.toString()?.trim()
        if (account.isNullOrEmpty() || pwd.isNullOrEmpty()) return
        if (!StringUtils.isMail(account)) {
            YYToast.makeText(UIUtils.getContext(), "邮箱格式不正确", 1000).show()
            return
        }
        val params = hashMapOf<String, Any?>("ac" to account, "p" to pwd)
        asyncDispatch {
            // The response is closed unread, since only the fact of success is used.
            YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_BrameNixRegister, YYHttpRequestUtils.BASE_URL, params,
                    { response -> response?.close(); asyncUI { activity.mailLogin(account, pwd) } },
                    { _, errString -> asyncUI { YYToast.makeText(UIUtils.getContext(), errString, 1000).show() } })
        }
    }
}
