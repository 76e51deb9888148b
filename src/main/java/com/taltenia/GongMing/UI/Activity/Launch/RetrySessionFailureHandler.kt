/*
 * Handles a failed session check by closing the loading overlay and switching the launch screen
 * from the login view to the retry view. It then toasts the error text.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.Component.YYToastLoading
import java.io.IOException

internal class RetrySessionFailureHandler(private val request: RetrySessionRequest) : (IOException?, String) -> Unit {

    /**
     * The exception is not read.
     */
    override fun invoke(e: IOException?, errString: String) {
        asyncUI {
            YYToastLoading.instance.finish()
            request.activity.mLaunchFragment?.showLoginView(false)
            request.activity.mLaunchFragment?.showRetryView(true)
            YYToast.makeText(request.activity, errString, 1).show()
        }
    }
}
