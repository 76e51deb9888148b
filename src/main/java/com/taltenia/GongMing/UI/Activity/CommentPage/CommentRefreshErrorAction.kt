/*
 * Handles a failed refresh request. On the UI thread, it stops the pull-to-refresh animation and
 * shows the error text as a toast; the IOException is ignored.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import java.io.IOException

internal class CommentRefreshErrorAction(private val refresh: CommentRefreshAction): (IOException?, String) -> Unit {

    override fun invoke(e: IOException?, errString: String) {
        asyncUI {
            refresh.fragment.mPtrFrameLayout?.refreshComplete()
            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
        }
    }
}
