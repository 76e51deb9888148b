/*
 * Carries what the comment screen receives: an optional card, the list type, an auto-refresh flag
 * (default true) and a comment list.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Comment
import java.util.ArrayList

class CommentActivityDataSource{
    var textCard: BaseTextCard? = null
    var listType = CommentListType.LikeAndComment
    var autoRefresh = true
    var commentList : ArrayList<Comment> = ArrayList()
}
