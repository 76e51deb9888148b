/*
 * Three list modes that decide which endpoint and extra parameters the comment refresh request
 * uses.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

enum class CommentListType {
    JustComment,
    LikeAndComment,
    JustHotComment
}
