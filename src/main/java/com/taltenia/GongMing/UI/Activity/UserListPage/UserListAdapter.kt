/*
 * Feeds a RecyclerView with one row per user from the shared UserListDataSource, followed by one
 * load-more footer row. The item count, the view type and the binding all rely on the footer being
 * the final position. Row clicks go to onClickAvatar, and the isLoadingMore and noMoreData flags
 * are set from outside the adapter.
 */
package com.taltenia.GongMing.UI.Activity.UserListPage

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListAdapter
import com.taltenia.GongMing.Utils.UIUtils
import org.jetbrains.anko.sdk25.coroutines.onClick

class UserListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        val ViewType_User = 0
        val ViewType_LoadMore = 1
    }

    private var mInflater: LayoutInflater? = null
    var dataSource: UserListDataSource? = null
    var onClickAvatar: ((User?)->Unit)? = null
    var isLoadingMore: Boolean = false
    var noMoreData = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.context)
        }

        return if (viewType == ViewType_LoadMore) {
            // Inflating without a parent leaves the view with no layout params, so the footer's
            // full width and fixed item height are set by hand.
            var view = mInflater?.inflate(R.layout.ui_shorttextcard_loadmore, null)
            val context = UIUtils.getContext()
            val height = context.resources.getDimension(R.dimen.st_item_height).toInt()
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            view?.layoutParams = params
            val holder = HomeTextCardListAdapter.LoadMoreCardViewHolder(view)
            // An empty text means the finished state shows no message.
            holder.dotLoading.setNoMoreDataText("")
            holder
        }
        else {
            var view = mInflater?.inflate(R.layout.ui_user_list_item, null)
            UserListItemViewHolder(view!!)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HomeTextCardListAdapter.LoadMoreCardViewHolder) {
            if (this.noMoreData) {
                holder.dotLoading.noMoreData()
            } else {
                holder.dotLoading.startLoading()
            }
            return
        }

        // User rows map straight to list indexes; for example, with 3 users, positions 0 to 2 are
        // users and 3 is the footer.
        val user = this.dataSource?.userList?.get(position)
        val viewHolder = holder as UserListItemViewHolder
        // The listener is replaced on each bind, so a recycled row reports its current user, which
        // can be null.
        holder.itemView?.onClick {
            this.onClickAvatar?.invoke(user)
        }
        if (user != null) {
            viewHolder.fillData(user)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position is the footer, so this depends on getItemCount adding exactly one
        // extra row.
        if (position == itemCount - 1) {
            return ViewType_LoadMore
        }

        return ViewType_User
    }

    override fun getItemCount(): Int {
        if (this.dataSource == null) {return 0}
        // An empty list shows no rows at all, not even a lone footer.
        if (dataSource!!.userList.size == 0) {
            return 0
        }
        return dataSource!!.userList.size + 1
    }
}
