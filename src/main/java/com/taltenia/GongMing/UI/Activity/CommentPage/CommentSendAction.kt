/*
 * Posts a new comment for the fragment's card, optionally addressed to a receiver, then builds a
 * local Comment from the parsed reply and the data that was sent. On success, inside asyncUI, it
 * clears the input and receiver, raises the card's counters, inserts the comment into the adapter,
 * redraws the title and posts a NewCommentEvent. A reply that cannot be parsed only stops the
 * loading indicator. Parse exceptions and request errors also show a toast.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.NewCommentEvent
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.gson.GsonUtils
import java.io.IOException
import java.util.Date

/**
 * commentContent is what gets sent as content, while inputText is the raw field text, used only to
 * test for the reply header.
 */
internal class CommentSendAction(private val fragment: CommentFragment, private val commentContent: String?, private val inputText: CharSequence) : Function0<Unit> {
    override fun invoke() {
        val params = HashMap<String, String?>()
        params["content"] = commentContent
        params["cardid"] = fragment.dataSource?.textCard?.textcardid
        // Remembers whether receiverid was sent, so the local Comment gets a receiver only when
        // the server was told of one.
        var isReplyAuthor = false
        // Only address the receiver while the input still starts with the reply header
        if (fragment.commentReceiver != null && fragment.commentReceiver?.username != null && fragment.commentReceiver?.username?.isNotEmpty() == true) {
            if (inputText.startsWith(fragment.receiverHeader().toString())) {
                params["receiverid"] = fragment.commentReceiver?.uid
                isReplyAuthor = true
            }
        }
        YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_NewComment, YYHttpRequestUtils.BASE_URL, params, { body: ResponseBody? ->
            val gson = GsonUtils.getGsonInstance()
            var result: Comment? = null
            try {
                // With Gson, a null body yields a null result. Malformed JSON throws, which shows
                // a retry toast and then falls through to the null branch below.
                result = gson.fromJson(body?.string(), Comment::class.java)
            } catch (e: Exception) {
                asyncUI {
                    YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                }
            }
            if (result == null) {
                asyncUI {
                    fragment.showDotloading(false)
                }
            } else {
                // Fields are filled from local state rather than from the reply: the current user,
                // the sent text, the card, type 0 and the current time.
                result.creator = AccountManager.getSharedInstance().user
                result.content = commentContent
                if (isReplyAuthor) {
                    result.receiver = fragment.commentReceiver
                }
                result.textcard = fragment.dataSource?.textCard
                result.type = 0
                result.datetime = Date()
                asyncUI {
                    fragment.showDotloading(false)
                    fragment.closeKeyBoard()
                    fragment.commentInputView?.setText(null)
                    // Clearing the receiver makes the next send a plain comment unless a receiver
                    // is chosen again.
                    fragment.commentReceiver = null
                    if (fragment.dataSource?.textCard != null) {
                        // Both the total and the just-comment counts grow by one, for example 4
                        // becomes 5, before the adapter and title are refreshed.
                        fragment.dataSource?.textCard?.commentcnt = fragment.dataSource?.textCard?.commentcnt!! + 1
                        fragment.dataSource?.textCard?.justCommentCount = fragment.dataSource?.textCard?.justCommentCount!! + 1
                    }
                    fragment.adapter?.insertNewComment(result)
                    fragment.adapter?.notifyDataSetChanged()
                    fragment.updateTitle()
                    // Listeners receive the same Comment object that was just inserted into the
                    // adapter.
                    EventBus.getDefault().post(NewCommentEvent(result))
                }
            }
        }, { _: IOException?, errString: String ->
            asyncUI {
                // On a request error the loading state is cleared, but the input text and receiver
                // are kept so the user can resend.
                fragment.showDotloading(false)
                YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
            }
        })
    }
}
