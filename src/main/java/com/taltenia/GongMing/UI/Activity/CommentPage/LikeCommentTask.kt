/*
 * Sends a like or unlike request for one comment, chosen by toLike, and brings the comment in line
 * with the reply. Success records code 1 in CommentZanManager for a like request and code 2
 * otherwise; failure shows the error text, sets hasZaned and likecnt opposite to toLike, and
 * redraws the row at index.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.CommentZanManager
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

class LikeCommentTask(private val fragment: CommentFragment,
                      private val params: HashMap<String, Any>,
                      private val toLike: Boolean,
                      private val comment: Comment,
                      private val index: Int

) : () -> Unit {

    override fun invoke() {
        YYHttpRequestUtils.postRequestForRspMap(YYHttpRequestUtils.url_ZanComment,
                YYHttpRequestUtils.BASE_URL,
                params,
                { jsonMap ->

                    val objResult = jsonMap?.get("result");
                    // A missing result reads as 0; a result that is not an integer string makes
                    // toInt throw.
                    val nResult = objResult?.toString()?.toInt() ?: 0
                    if (toLike) {
                        // When the server reports the comment as already liked, likecnt drops by
                        // one, e.g. 8 to 7, while hasZaned is left as it is and code 1 is still
                        // recorded.
                        if (nResult == CommentFragment.LikeCommentResult_HasLiked) {
                            comment.likecnt = comment.likecnt!! - 1
                            asyncUI {
                                com.taltenia.GongMing.UI.Component.YYToast.makeText(UIUtils.getContext(),
                                        "已赞过", 1000).show()
                                fragment.adapter?.notifyItemChanged(index);
                            }
                        }
                        CommentZanManager.getSharedManager().addItem(comment.commentid.toLong(), 1);
                    } else {
                        CommentZanManager.getSharedManager().addItem(comment.commentid.toLong(), 2);
                    }
                },
                { e, errString ->
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), errString, 1000).show();
                        // A failed like sets hasZaned false and the count one lower; a failed
                        // unlike sets it true and the count one higher.
                        if (toLike) {
                            comment.hasZaned = false;
                            comment.likecnt = comment.likecnt!! - 1;
                        } else {
                            comment.hasZaned = true;
                            comment.likecnt = comment.likecnt!! + 1;
                        }
                        fragment.adapter?.notifyItemChanged(index);
                    }
                }
        )

    }
}
