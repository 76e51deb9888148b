/*
 * Shows the current list of a NoticeFragmentDataSource as RecyclerView rows, adding one trailing
 * load-more row when that list is not empty. getItemViewType gives follow notices a one-line type,
 * other rows a two-line type and the last position the load-more type; onCreateViewHolder inflates
 * by that type, and onBindViewHolder passes the click callbacks to each row and fills it from
 * whichever list curDataList returns. noMoreData, set from outside, decides what the load-more row
 * shows.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.support.v7.widget.RecyclerView
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Beans.notiType_Follow
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListAdapter
import com.taltenia.GongMing.Utils.UIUtils

open class NoticeListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created from the first parent's context and reused for every later row.
     */
    private var mInflater: LayoutInflater? = null

    var dataSource: NoticeFragmentDataSource? = null
    var isLoadingMore = false
    var noMoreData = false

    /**
     * Copied onto the row holder on every bind, so a replaced handler reaches only rows bound
     * afterwards.
     */
    var onClickAvatar: ((User?)->Unit)? = null
    var onClickBook: ((Book?) -> Unit)? = null
    var onClickTextCard: ((BaseTextCard?) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (mInflater === null) {
            mInflater = LayoutInflater.from(parent.context)
        }

        if (viewType == viewType_LoadMore) {

            val holderView = mInflater?.inflate(R.layout.ui_shorttextcard_loadmore, null)
            val ctx = UIUtils.getContext()
            // Gives the load-more row the list item height, because inflating with a null parent
            // drops the layout's own size params.
            val itemHeight = (ctx.resources.getDimension(R.dimen.st_item_height)).toInt()
            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, itemHeight)
            holderView?.layoutParams = layoutParams

            val holder = HomeTextCardListAdapter.LoadMoreCardViewHolder(holderView)
            holder.dotLoading.setNoMoreDataText("")

            return holder
        }

        val holderView = mInflater?.inflate(R.layout.ui_notice_item, null)
        val holder = NoticeListViewHolder(holderView!!)
        // Follow notices get the one-line style and every other row gets the two-line style.
        holder.setOneLineStyle(viewType == viewType_OneLine)

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // 优先判断是不是 loadmore ViewHolder
        if (holder is HomeTextCardListAdapter.LoadMoreCardViewHolder) {
            // The load-more row shows the end-of-list state when noMoreData is set and starts
            // loading otherwise.
            if (noMoreData) {
                holder.dotLoading.noMoreData()
            } else {
                holder.dotLoading.startLoading()
            }
            return
        }

        val noticeListViewHolder = holder as NoticeListViewHolder
        noticeListViewHolder.onClickAvatar = onClickAvatar
        noticeListViewHolder.onClickBook = onClickBook
        noticeListViewHolder.onClickTextCard = onClickTextCard

        // The current list is found by comparing curDataList with each list in turn using ==, and
        // the first branch that matches picks the list to read at position.
        if (dataSource?.curDataList() == dataSource?.noticeList) {
            val notice = dataSource?.noticeList!![position]
            noticeListViewHolder.fillData(notice)
        } else if (dataSource?.curDataList() == dataSource?.cardList) {
            val card = dataSource?.cardList!![position]
            noticeListViewHolder.fillData(card)
        } else if (dataSource?.curDataList() == dataSource?.commentList) {
            val comment = dataSource?.commentList!![position]
            noticeListViewHolder.fillData(comment)
        }
    }

    override fun getItemCount(): Int {
        // An empty current list gives zero rows and no load-more row; three notices give four
        // rows, and the fourth is load-more.
        if (dataSource?.curDataList() != null &&
            dataSource?.curDataList()!!.size == 0) {
            return 0
        }
        // 加1 作为 loadmore cell
        return (dataSource?.curDataList()!!.size) + 1
    }

    override fun getItemViewType(position: Int): Int {
        // 最后一个 cell 为 LoadMore
        if (position == itemCount - 1) {
            return viewType_LoadMore
        }
        // Only rows from noticeList whose notitype is notiType_Follow become one-line; card and
        // comment rows stay two-line.
        if (position < dataSource?.curDataList()!!.size) {
            if (dataSource?.curDataList() == dataSource?.noticeList) {
                val notice = dataSource?.noticeList!![position]
                if (notice != null && notice.notitype == notiType_Follow) {
                    return viewType_OneLine
                }
            } else if (dataSource?.curDataList() == dataSource?.cardList) {
                return viewType_TwoLine
            }
        }

        return viewType_TwoLine
    }


    /**
     * Row type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        val viewType_TwoLine = 0
        val viewType_OneLine = 1
        val viewType_LoadMore = 2
    }
}
