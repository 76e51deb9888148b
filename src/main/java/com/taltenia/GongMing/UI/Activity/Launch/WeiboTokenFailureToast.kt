/*
 * Shows a fixed toast saying the Weibo authorization token step failed and asking for a retry.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils

internal object WeiboTokenFailureToast : () -> Unit {

    override fun invoke() {
        YYToast.makeText(UIUtils.getContext(), "微博授权token失败，请重试", 1000).show()
    }
}
