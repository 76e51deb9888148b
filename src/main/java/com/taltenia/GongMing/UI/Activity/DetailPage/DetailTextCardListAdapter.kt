/*
 * Shows BaseTextCard items in a RecyclerView, each as a DetailTextCardView that fills the whole
 * list area. Callers set the onTap callbacks, then call updateDataList with the list of cards.
 * onCreateViewHolder copies the callbacks that are set at that moment into each new view, so a
 * callback changed later reaches only views created after the change. Binding passes the card at
 * each position through the holder to its view.
 */
package com.taltenia.GongMing.UI.Activity.DetailPage

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.UI.Component.DetailTextCardView

class DetailTextCardListAdapter : RecyclerView.Adapter<DetailTextCardListAdapter.DetailTextCardViewHolder>() {

    private var mInflater: LayoutInflater? = null

    /**
     * These are read only in onCreateViewHolder. Reassigning one does not update views that
     * already exist.
     */
    var onTapAuthor: ((user: User?) -> Unit)? = null
    var onTapBook: ((baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapBack: ((baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapCollectButton: ((baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapCommentButton: ((baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapLikeButton: ((baseTextCard: BaseTextCard?) -> Boolean)? = null
    var onTapShareButton: ((baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapMoreButton: ((baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapTopImage: ((topImageView: ImageView, baseTextCard: BaseTextCard?) -> Unit)? = null
    var onTapJumpButton: ((baseTextCard: BaseTextCard?) -> Unit)? = null

    /**
     * updateDataList replaces this with the caller's own list, not a copy. Later changes the
     * caller makes to that list show up here without any notify call.
     */
    private var cardList: ArrayList<BaseTextCard> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailTextCardViewHolder {
        if (null == mInflater) {
            mInflater = LayoutInflater.from(parent.context)
        }
        val detailTextCardView = DetailTextCardView(parent.context)
        detailTextCardView.onTapAuthor = onTapAuthor
        detailTextCardView.onTapBook = onTapBook
        detailTextCardView.onTapBack = onTapBack
        detailTextCardView.onTapCollectButton = onTapCollectButton
        detailTextCardView.onTapCommentButton = onTapCommentButton
        detailTextCardView.onTapLikeButton = onTapLikeButton
        detailTextCardView.onTapShareButton = onTapShareButton
        detailTextCardView.onTapMoreButton = onTapMoreButton
        detailTextCardView.onTapTopImage = onTapTopImage
        detailTextCardView.onTapJumpButton = onTapJumpButton
        // Both dimensions are MATCH_PARENT, so each card takes up the full size of the
        // RecyclerView.
        detailTextCardView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        return DetailTextCardViewHolder(detailTextCardView)
    }

    override fun onBindViewHolder(holder: DetailTextCardViewHolder, position: Int) {
        // The item view's tag holds the position it was last bound at.
        holder.itemView.tag = position
        val baseTextCard = cardList[position]
        holder.fillData(baseTextCard)
    }

    override fun getItemCount(): Int {
        return cardList.size
    }

    fun updateDataList(cardList: ArrayList<BaseTextCard>, notifyStartIndex: Int) {
        this.cardList = cardList
        // The cards from the start on are new. Example: 10 cards, start 4 inserts positions 4 to 9
        // (6 items). A start at or past the last index, or an empty list, forces a full refresh.
        if (notifyStartIndex < this.cardList.size - 1) {
            // itemCount already reflects the new list, so the count covers every item from the
            // start index to the end.
            notifyItemRangeInserted(notifyStartIndex, itemCount - notifyStartIndex)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * The id equals the position, so it follows the slot and not the card shown there.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class DetailTextCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var detailTextCardView: DetailTextCardView? = null

        init {
            // The cast would throw for any other view type. onCreateViewHolder always passes a
            // DetailTextCardView.
            detailTextCardView = view as DetailTextCardView
        }

        fun fillData(baseTextCard: BaseTextCard) {
            // detailTextCardView is set in init, so this call always reaches the view.
            detailTextCardView?.fillData(baseTextCard)
        }

    }
}
