/*
 * Closes the loading overlay, then shows a fixed message that fetching Weibo info failed and the
 * user should retry.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.Component.YYToastLoading
import com.taltenia.GongMing.Utils.UIUtils

internal object WeiboUserInfoFailureToast : () -> Unit {

    override fun invoke() {
        YYToastLoading.instance.finish()
        YYToast.makeText(UIUtils.getContext(), "获取微博信息失败，请重试", 1000).show()
    }
}
