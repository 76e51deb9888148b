/*
 * Wraps a RecyclerView row view with no fields or binding logic.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.support.v7.widget.RecyclerView
import android.view.View

class MoreHotCommentViewHolder(view: View): RecyclerView.ViewHolder(view) {
}
