/*
 * Ignores the error details and schedules the fixed profile-failure toast through asyncUI.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import java.io.IOException

internal object WeiboUserInfoErrorHandler : (IOException?, String) -> Unit {

    override fun invoke(e: IOException?, errString: String) {
        asyncUI(WeiboUserInfoFailureToast )
    }
}
