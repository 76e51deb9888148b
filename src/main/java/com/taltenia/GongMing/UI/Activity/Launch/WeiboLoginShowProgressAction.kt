/*
 * Shows the loading overlay with a fixed logging-in label, attached to the content view of the
 * listener's activity.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.view.ViewGroup
import com.taltenia.GongMing.UI.Component.YYToastLoading
import com.taltenia.GongMing.Utils.UIUtils

internal class WeiboLoginShowProgressAction(private val listener: WeiboLoginListener) : () -> Unit {

    override fun invoke() {
        YYToastLoading.instance.show(UIUtils.getContext(), "登录中...", listener.activity.findViewById<ViewGroup>(android.R.id.content))
    }
}
