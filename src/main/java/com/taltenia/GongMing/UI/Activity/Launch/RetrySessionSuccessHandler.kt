/*
 * On a successful session check, loads cached notices and feeds, then closes the overlay and opens
 * the home page. The response map is not read.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.UI.Component.YYToastLoading

internal class RetrySessionSuccessHandler(private val request: RetrySessionRequest) : (HashMap<String, Any>?) -> Unit {

    override fun invoke(map: HashMap<String, Any>?) {
        NoticeManager.readNoticeListFromLocal()
        FeedManager.readFeedListFromLocal()
        asyncUI {
            YYToastLoading.instance.finish()
            // Set before jumpToHomePage, so that call already sees it as true.
            request.activity.trySessionSucceed = true
            request.activity.jumpToHomePage()
        }
    }
}
