/*
 * Builds and shows an action sheet for one comment: it decides from the current account which of
 * reply and delete apply, adds them in that order, and sends a tapped item back to the fragment's
 * delete or reply handler by matching its tag.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.graphics.Color
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.Utils.UIUtils

class CommentActionsHandler(private val fragment: CommentFragment) : (Comment) -> Unit {

    override fun invoke(comment: Comment) {
        var hasDeleteBtn = false;
        // Delete goes to the comment's author, or else to the card's author; a missing dataSource
        // or textCard makes cardUid null.
        if (comment.creator.uid == AccountManager.getSharedInstance().user.uid) {
            hasDeleteBtn = true;
        } else {
            val cardUid = fragment.dataSource?.textCard?.creator?.uid;
            if (cardUid == AccountManager.getSharedInstance().user.uid) {
                hasDeleteBtn = true;
            }
        }

        // Reply is only for other people's comments, so each comment gets at least one entry: your
        // own gives just delete, and someone else's on your card gives reply then delete.
        val hasReplyBtn = comment.creator.uid != AccountManager.getSharedInstance().user.uid;

        val replyItem = YYActionSheetItem();
        replyItem.title = "回复";
        replyItem.tag = fragment.ActionSheetTag_Reply;

        val deleteItem = YYActionSheetItem();
        deleteItem.title = "删除";
        deleteItem.tag = fragment.ActionSheetTag_Delete;
        deleteItem.textColor = Color.RED;

        val dataSource = ArrayList<YYActionSheetItem>();
        if (hasReplyBtn) {
            dataSource.add(replyItem);
        }
        if (hasDeleteBtn) {
            dataSource.add(deleteItem);
        }

        val actionSheet = YYActionSheet(UIUtils.getContext(), dataSource);
        actionSheet.onClickActionSheetItem = { item ->
            val tag = item.tag
            if (tag == fragment.ActionSheetTag_Delete) {
                fragment.onDeleteComment(comment);
            } else if (tag == fragment.ActionSheetTag_Reply) {
                fragment.onReply(comment);
            }
        }
        actionSheet.showInView(fragment.rootView);
    }

}
