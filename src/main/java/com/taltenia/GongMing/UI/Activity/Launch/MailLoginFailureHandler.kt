/*
 * Undoes the locked state of the login form after a failed mail login and shows the error text.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.Component.YYToastLoading
import com.taltenia.GongMing.Utils.UIUtils
import java.io.IOException

internal class MailLoginFailureHandler(private val request: MailLoginRequest) : (IOException?, String) -> Unit {

    /**
     * The exception is ignored and only errString is shown. A null mLoginFragment skips the
     * re-enabling, but the overlay still closes and the toast still shows.
     */
    override fun invoke(e: IOException?, errString: String) {
        asyncUI {
            request.activity.mLoginFragment?.mLoginBtn?.isEnabled = true
            request.activity.mLoginFragment?.mLoginPwdInput?.isEnabled = true
            request.activity.mLoginFragment?.mLoginAccountInput?.isEnabled = true
            YYToastLoading.instance.finish()
            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
        }
    }
}
