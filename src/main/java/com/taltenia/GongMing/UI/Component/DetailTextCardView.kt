/*
 * Shows one text card on a detail screen. The screen has a top bar with author and book, the card
 * body drawn by TextCardView, a tag line, a pull-to-refresh frame around the scroll view and a
 * bottom tab bar of actions. Construction inflates the layout, caches its child views and wires
 * each tap to an optional callback property. Taps read textCard at the moment of the tap, so
 * callbacks may be set before or after fillData. fillData stores the card, fills the views and
 * starts loadLikeState, while a pull or autoRefresh ends in onRefresh.
 */
package com.taltenia.GongMing.UI.Component

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrHandler
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.scaleAnimation

import org.jetbrains.anko.sdk25.coroutines.onClick

import bramenix.kyle.library_third.GlideApp

class DetailTextCardView: RelativeLayout{

    var onTapAuthor: ((User?)->Unit)?= null
    var onTapBook: ((BaseTextCard?)->Unit)?=null

    var onTapJumpButton: ((BaseTextCard?)->Unit)?=null
    var onTapBack: ((BaseTextCard?)->Unit)?=null
    var onTapCollectButton: ((BaseTextCard?)->Unit)?=null
    var onTapCommentButton: ((BaseTextCard?)->Unit)?=null
    /**
     * Unlike the other callbacks, this one returns a result. True makes this view flip its like
     * icon itself, while false or no callback leaves the icon as it was.
     */
    var onTapLikeButton: ((BaseTextCard?)->Boolean)?=null
    var onTapShareButton: ((BaseTextCard?)->Unit)?=null

    /**
     * The card on screen. Only fillData sets it, and every tap handler, onRefresh and
     * loadLikeState read it.
     */
    var textCard: BaseTextCard?= null

    /**
     * Root of the inflated layout; commonInit adds it to this RelativeLayout as a child once all
     * listeners are wired.
     */
    var view: View?=null

    var textCardView: TextCardView? = null
    var avatarView: ImageView? = null
    var authorTextView: TextView? = null
    var bookTextView: TextView? = null

    var scrollView: NestedScrollView? = null
    var tagTextView: TextView? = null
    var backBtn: LinearLayout? = null
    var collectBtn: LinearLayout? = null
    var collectTv: TextView? = null
    var commentBtn: LinearLayout? = null
    var commentTv: TextView? = null
    var likeBtn: LinearLayout? = null
    var shareBtn: LinearLayout? = null
    var moreBtn: LinearLayout? = null
    var likeImage: ImageView? = null

    var onTapTopImage: ((ImageView, BaseTextCard?)->Unit) ?= null
    var onTapMoreButton: ((BaseTextCard?)->Unit)?=null

    var ptrFrameLayout: PtrFrameLayout? =null

    constructor(context: Context):super(context){
        commonInit(context)
    }

    constructor(context: Context, attributeSet: AttributeSet):super(context,attributeSet){
        commonInit(context)
    }

    private fun commonInit(context: Context):Unit{
        // Inflating with no parent ignores the size params of the layout root, so the addView call
        // at the end supplies MATCH_PARENT in both directions instead.
        this.view=   LayoutInflater.from(context).inflate(R.layout.ui_detail_textcard,null)
        textCardView=this.view?.findViewById(R.id.yy_detailcard_textcardview)
        textCardView?.setDetailStyle()
        avatarView=this.view?.findViewById(R.id.detail_top_bar_avatar)
        authorTextView=this.view?.findViewById(R.id.detail_top_bar_author)
        bookTextView=this.view?.findViewById(R.id.detail_top_bar_book)
        scrollView = this.view?.findViewById(R.id.detail_scrollview)
        // The avatar and the author name share one callback and pass the card's creator, which is
        // null while no card is set.
        avatarView?.onClick {
            onTapAuthor?.invoke(textCard?.creator)
        }
        authorTextView?.onClick {
            onTapAuthor?.invoke(textCard?.creator)
        }
        bookTextView?.onClick {
            onTapBook?.invoke(textCard)
        }
        // Both top image views report to onTapTopImage with whichever view curTopImageView
        // returns, so the callback gets the image in use rather than the one tapped.
        textCardView?.roundImageView?.onClick {
            onTapTopImage?.invoke(textCardView?.curTopImageView()!!,textCard)
        }
        textCardView?.rectImageView?.onClick {
            onTapTopImage?.invoke(textCardView?.curTopImageView()!!,textCard)
        }
        // Taps that FastClickUtils.isFastClick flags are dropped, here and on each tab bar button
        // below, so a quick double tap fires the callback once.
        textCardView?.jumpButton?.onClick {
            if(FastClickUtils.isFastClick())return@onClick
            onTapJumpButton?.invoke(textCard)
        }

        backBtn = this.view?.findViewById(R.id.detail_tabbar_back)
        collectBtn = this.view?.findViewById(R.id.detail_tabbar_collectbtn)
        collectTv = this.view?.findViewById(R.id.detail_tabbar_collecttv)
        commentBtn = this.view?.findViewById(R.id.detail_tabbar_commentbtn)
        commentTv = this.view?.findViewById(R.id.detail_tabbar_commenttv)
        likeBtn = this.view?.findViewById(R.id.detail_tabbar_like)
        shareBtn = this.view?.findViewById(R.id.detail_tabbar_share)
        moreBtn = this.view?.findViewById(R.id.detail_tabbar_more)
        likeImage = this.view?.findViewById(R.id.detail_tabbar_like_image)
        ptrFrameLayout = this.view?.findViewById(R.id.store_house_ptr_frame)
        tagTextView = this.view?.findViewById(R.id.detail_tag_textview)

        ptrFrameLayout?.setPtrHandler(object :PtrHandler{
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                onRefresh()
            }

            // Returning true lets a pull start whenever the frame asks, with no check of the
            // scroll position here.
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return true
            }
        })

        ptrFrameLayout?.attachToScrollView(scrollView)

        ptrFrameLayout?.disableWhenHorizontalMove(true)

        // The header is drawn from the R.array.pullRefreshRect resource and padded 10 dp from the
        // top. It is registered as the frame's header view and also added as a UI handler of the
        // frame.
        var header = com.taltenia.GongMing.UI.Component.PtrRefresh.header.StoreHouseHeader(context)
        header.setPadding(0, UIUtils.dip2Px(10), 0, 0)
        header.initWithStringArray(R.array.pullRefreshRect)
        header.setTextColor(R.color.basicGray)
        ptrFrameLayout?.setDurationToCloseHeader(3000)
        ptrFrameLayout?.setHeaderView(header, true)
        ptrFrameLayout?.addPtrUIHandler(header)

        backBtn?.onClick {
            onTapBack?.invoke(textCard)
        }

        // The button and its count label trigger the same collect callback; the comment button and
        // label below are paired the same way.
        collectBtn?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            onTapCollectButton?.invoke(textCard)
        }
        collectTv?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            onTapCollectButton?.invoke(textCard)
        }
        commentBtn?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            onTapCommentButton?.invoke(textCard)
        }
        commentTv?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            onTapCommentButton?.invoke(textCard)
        }
        likeBtn?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            // Flips the icon to the opposite of textCard.hasliked. For example, with hasliked
            // false and the callback returning true, updateLikeState(true) shows the filled heart.
            // The card's own hasliked field is not changed here.
            if (onTapLikeButton?.invoke(textCard) == true) {
                updateLikeState(!textCard!!.hasliked)
            }
        }

        shareBtn?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            onTapShareButton?.invoke(textCard)
        }
        moreBtn?.onClick {
            if (FastClickUtils.isFastClick()) {
                return@onClick
            }
            onTapMoreButton?.invoke(textCard)
        }

        addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))

    }

    /**
     * With no card, the header closes at once. Otherwise RefreshAction reloads the card from the
     * server in the background and closes the header when it answers.
     */
    fun onRefresh() {
        if (textCard == null) {
            ptrFrameLayout?.refreshComplete()
        } else {
            asyncDispatch(RefreshAction(this))
        }
    }

    /**
     * Waits 100 through asyncUIDelay, then asks the frame to start a refresh, which reaches
     * onRefresh through the handler set in commonInit.
     */
    fun autoRefresh() {
        asyncUIDelay({
            ptrFrameLayout?.autoRefresh(false, 1000)
        }, 100)

    }

    fun fillData(baseTextCard: BaseTextCard):Unit{
        // The card is stored before any view is filled, so taps and loadLikeState below already
        // see the new card.
        textCard = baseTextCard
        // With an avatar URL, the default avatar is the placeholder while it loads; without one,
        // the default avatar is loaded directly.
        if(baseTextCard.creator?.smallavatar!=null){
            GlideApp.with(UIUtils.getContext()).load(baseTextCard.creator?.smallavatar).placeholder(R.mipmap.yy_default_avatar).into(avatarView)
        } else {
            GlideApp.with(UIUtils.getContext()).load(R.mipmap.yy_default_avatar).into(avatarView)
        }

        authorTextView?.text = (if (baseTextCard?.creator?.username != null) "" + baseTextCard.creator?.username + " 创建于" else "")
        // Missing fields give empty text; for example, bookname X becomes 「X」.
        bookTextView?.text = if (baseTextCard?.originbook?.bookname != null) 
            "「" + baseTextCard.originbook?.bookname + "」" 
            else ""
         
        tagTextView?.text = baseTextCard.getTagLine()
        collectTv?.text = getCollectString(baseTextCard.collectcnt)
        commentTv?.text = getCommentString(baseTextCard.commentcnt)

        // Shows the card's cached like state at once, treating a null as not liked. loadLikeState
        // may then fetch the state in the background.
        updateLikeState((textCard?.hasliked) ?: false)
        loadLikeState()

        textCardView?.fillData(baseTextCard,true)
    }

    /**
     * Small screens show only the number, others a label with the count in brackets; collectcnt 12
     * gives "12" or "收藏(12)". getCommentString follows the same rule.
     */
    private fun getCollectString(collectCount: Int): String {
        if (UIUtils.isSmallScreen()) {
            return "" + collectCount
        } else {
            return "收藏(" + collectCount + ")"
        }
    }

    private fun getCommentString(commentCount: Int): String {
        if (UIUtils.isSmallScreen()) {
            return "" + commentCount
        } else {
            return "感悟(" + commentCount + ")"
        }
    }

    /**
     * Does nothing until the card has an id, or once hasCheckedLikeState is set. Otherwise
     * LoadLikeStateAction reads the state from the like cache, or from the server, in the
     * background.
     */
    fun loadLikeState() {
        if (textCard?.textcardid == null) {
            return
        }
        if (textCard!!.hasCheckedLikeState) {
           return
        }
        asyncDispatch(LoadLikeStateAction(this))
    }

    fun updateLikeState(toLike: Boolean) {
        if (toLike) {
            likeImage?.setImageResource(R.mipmap.icon_heart_fill_36_gray_3x)
        } else {
            likeImage?.setImageResource(R.mipmap.heart_line_gray_50)
        }

        // The button stays disabled while it scales from 1.0 to 1.2 and back, with duration 300
        // and one reversed repeat. The trailing block passed to scaleAnimation turns it on again,
        // so taps during the animation are ignored.
        likeBtn?.setEnabled(false)

        scaleAnimation(likeBtn, 1.0f, 1.2f, 300, 1, ValueAnimator.REVERSE){
            likeBtn?.setEnabled(true)
        }
    }

}
