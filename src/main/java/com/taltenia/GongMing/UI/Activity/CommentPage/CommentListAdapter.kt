/*
 * RecyclerView adapter that draws the comment page from dataSource.commentList plus one trailing
 * load-more footer. getItemViewType maps each list entry to a view type using its flags and its
 * type field, onCreateViewHolder builds the matching holder, and onBindViewHolder fills it and
 * routes taps to the public callback properties. A like tap changes the Comment object in place
 * before it reports to onTapZan. insertNewComment edits the shared list directly, so the adapter's
 * positions shift with it.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListAdapter
import com.taltenia.GongMing.UI.Component.YYSettingItemView
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.Utils.UIUtils

import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 评论列表适配器
 */
class CommentListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created from the first parent's context and reused for every later inflation.
     */
    private var mInflater: LayoutInflater? = null
    var dataSource: CommentActivityDataSource? = null
    /**
     * Read on each footer bind to choose between the no-more-data state and the loading animation.
     */
    var noMoreData = false
    var isLoadingMore = false

    var onTapMoreHotComment: (() -> Unit)? = null
    var onTapUserAvatar: ((User) -> Unit)? = null
    var onTapCommentContent: ((Comment) -> Unit)? = null
    /**
     * Receives the comment after its like state has been toggled, the new liked state and the
     * adapter position.
     */
    var onTapZan: ((Comment, Boolean, Int) -> Unit)? = null
    var onTapAllComment: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.context)
        }

        // Plain comments and likes share one layout, and the view type is handed to the holder to
        // tell them apart.
        if (viewType == ViewType_Comment || viewType == ViewType_Like) {
            val view = mInflater?.inflate(R.layout.ui_comment, null)
            return CommentListViewHolder(view!!, viewType)
        } else if (viewType == ViewType_MoreHotComment) {
            val view = mInflater?.inflate(R.layout.ui_more_hot_comment, null)
            // The dimension resource is converted to whole pixels for a full-width row of fixed
            // height.
            val height = UIUtils.getContext().resources.getDimension(R.dimen.st_item_height).toInt()
            view?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            view?.onClick { onTapMoreHotComment?.invoke() }
            return MoreHotCommentViewHolder(view!!)
        } else if (viewType == ViewType_CommentCount) {
            val view = YYSettingItemView(parent.context)
            view.showBottomLine = true
            return CommentCountViewHolder(view)
        } else {
            val view = mInflater?.inflate(R.layout.ui_shorttextcard_loadmore, null)
            val height = UIUtils.getContext().resources.getDimension(R.dimen.st_item_height).toInt()
            view?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            return HomeTextCardListAdapter.LoadMoreCardViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentListViewHolder) {
            // Positions index commentList directly, which is safe because the footer position is
            // bound as a LoadMoreCardViewHolder.
            val comment = dataSource?.commentList?.get(position)!!
            holder.fillData(comment)
            // Listeners are set again on every bind so that recycled holders capture the comment
            // now at this position.
            holder.avatarImageView?.onClick {
                onTapUserAvatar?.invoke(comment.creator)
            }
            holder.onClickAuthor = { user ->
                onTapUserAvatar?.invoke(user)
            }
            holder.onClickReceiver = { user ->
                onTapUserAvatar?.invoke(user)
            }
            holder.zanButton?.onClick {
                // Repeated taps that FastClickUtils.isFastClick(1000) flags are dropped.
                if (FastClickUtils.isFastClick(1000)) {
                    return@onClick
                }
                // Users cannot like their own comments
                if (comment.creator.uid == AccountManager.getSharedInstance().user.uid) {
                    return@onClick
                }

                // The new state is taken before toggling; for example hasZaned false with likecnt
                // 5 becomes likecnt 6, hasZaned true, and isZan true.
                val isZan = !comment.hasZaned

                if (comment.hasZaned) {
                    // likecnt must be non-null here, or the !! throws.
                    comment.likecnt = comment.likecnt!! - 1
                    comment.hasZaned = false
                } else {
                    comment.likecnt = comment.likecnt!! + 1
                    comment.hasZaned = true
                }

                holder.updateZan(comment)
                onTapZan?.invoke(comment, isZan, position)
            }
            holder.itemView.onClick {
                onTapCommentContent?.invoke(comment)
            }
        } else if (holder is MoreHotCommentViewHolder) {

        } else if (holder is CommentCountViewHolder) {
            if (dataSource?.textCard != null) {
                val textcard = dataSource?.textCard!!
                // A count of 3 gives "3 感悟：", while 0 gives "0 感悟" with no colon.
                val justCommentCountStr = if (textcard.justCommentCount > 0) { "" + textcard.justCommentCount + " 感悟："} else { "0 感悟" }
                holder.settingItemView?.leftText = justCommentCountStr
                val samecountStr = "" + textcard.commentcnt + " 同感"
                holder.settingItemView?.rightText = samecountStr
            }
            holder.itemView.onClick {
                onTapAllComment?.invoke()
            }
        } else if (holder is HomeTextCardListAdapter.LoadMoreCardViewHolder) {
            if (noMoreData) {
                holder.dotLoading.noMoreData()
            } else {
                holder.dotLoading.startLoading()
            }
        }
    }

    override fun getItemCount(): Int {
        // Throws if dataSource or its list is null.
        val commentCount = dataSource?.commentList?.size!!
        // An empty list shows nothing, not even the footer.
        return if (commentCount <= 0) {
            0
        } else {
            // Extra trailing item for the load-more footer
            commentCount + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The last position is always the footer; with 4 entries itemCount is 5 and position 4 is
        // the footer.
        if (position == itemCount -1) {
            return ViewType_LoadMore
        }

        val comment = dataSource?.commentList?.get(position)!!
        if (comment.isCommentCountItem) {
            return ViewType_CommentCount
        } else if (comment.isViewAllHotItem) {
            return ViewType_MoreHotComment
        } else {
            // A null type or any non-zero type is shown as a like, and only type 0 is shown as a
            // comment.
            val type = comment.type ?: return ViewType_Like
            if (type != 0) {
                return ViewType_Like
            } else {
                return ViewType_Comment
            }
        }
    }

    companion object {
        val ViewType_Comment = 0
        val ViewType_Like = 1
        val ViewType_MoreHotComment = 2
        val ViewType_CommentCount = 3
        val ViewType_LoadMore = 4
    }

    fun insertNewComment(comment: Comment) {
        var countItemIndex = 0
        if (dataSource?.commentList == null) {
            return
        }

        // Insert right after the comment-count item or the "view all hot" item
        for (item in dataSource?.commentList!!) {
            if (item.isCommentCountItem) {
                countItemIndex = 1
            }
            if (item.isViewAllHotItem) {
                countItemIndex = dataSource?.commentList!!.indexOf(item) + 1
            }
        }

        // No notify method is called here, so the new row appears only after the owner refreshes
        // the adapter.
        dataSource?.commentList!!.add(countItemIndex, comment)
    }
}
