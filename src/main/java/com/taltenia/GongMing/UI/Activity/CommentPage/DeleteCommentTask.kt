/*
 * Deletes one comment on the server and, on success, mirrors that locally: it removes the comment
 * from the fragment's list, lowers the card's two comment counters, refreshes the adapter and
 * title, and posts a NewCommentEvent carrying the deleted comment. Either outcome hides the
 * fragment's dot loader.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.NewCommentEvent
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import org.greenrobot.eventbus.EventBus

class DeleteCommentTask(private val fragment: CommentFragment, private val comment: Comment) : () -> Unit {

    override fun invoke() {
        YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_DeleteComment,
                YYHttpRequestUtils.BASE_URL,
                hashMapOf("commentid" to comment.commentid),
                { body ->
                    if(comment.type == 1){
                        val cardid = fragment.dataSource?.textCard?.textcardid;
                        if (cardid != null && comment.creator.uid == AccountManager.getSharedInstance().user.uid) {
                            CardZanManager.getSharedManager().addItem(cardid.toLong(), 2);
                        }
                    }

                    asyncUI {
                        fragment.showDotloading(false)
                        fragment.dataSource?.commentList?.remove(comment);
                        if (fragment.dataSource?.textCard != null) {
                            // Both counters drop by one, so a card with commentcnt 5 shows 4; the
                            // !! throws if either counter is null.
                            fragment.dataSource?.textCard?.commentcnt = fragment.dataSource?.textCard?.commentcnt!! - 1;
                            fragment.dataSource?.textCard?.justCommentCount = fragment.dataSource?.textCard?.justCommentCount!! - 1;
                        }
                        fragment.adapter?.notifyDataSetChanged();
                        fragment.updateTitle();

                        EventBus.getDefault().post(NewCommentEvent(comment));
                    }
                },
                { e, errString ->
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), errString, 1000).show();
                        fragment.showDotloading(false)
                    }
                }
        )
    }
}
