/*
 * Builds a bottom action sheet that covers its parent, with a dimming mask behind and a column of
 * tappable rows. Setting the item list rebuilds the rows and records their total height in
 * itemsHeight. showInView and cancel both use that height to slide the row container in from below
 * or back out. Plain rows report taps through onClickActionSheetItem, and share rows report the
 * chosen platform through onTapShareToPlatform. Tapping the mask, a cancel row or a plain row runs
 * cancel, which removes the sheet from its parent after the fade.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.Utils.fadeAnimation
import com.taltenia.GongMing.Utils.translateAnimation
import com.taltenia.GongMing.share.YYSharePlatform
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The constructor list is passed through the actionItems setter, so the rows are built during
 * construction.
 */
open class YYActionSheet(context: Context, actionItems: ArrayList<YYActionSheetItem>): FrameLayout(context){
    /**
     * Sum of every row's height plus top margin, in pixels, from the last rebuild; it is the slide
     * distance for both animations.
     */
    var itemsHeight = 0f

    var itemContainer: LinearLayout? = null
    var maskView: View? = null

    var actionItems: ArrayList<YYActionSheetItem>? = null
        set(value) {
            field = value
            // Every assignment rebuilds the rows, including the one made in init.
            reLayoutItems()
        }

    init {
        val actionSheetView = LayoutInflater.from(context).inflate(R.layout.ui_actionsheet,null)
        this.itemContainer = actionSheetView.findViewById(R.id.as_item_container)
        this.addView(actionSheetView,ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        // This must come after itemContainer is set, because the setter's rebuild adds rows to
        // that container.
        this.actionItems = actionItems

        maskView = actionSheetView.findViewById(R.id.as_item_bg_mask)
        // Returning true consumes every touch on the mask, so nothing underneath receives it; only
        // the finger lifting dismisses the sheet.
        maskView?.setOnTouchListener { _, motionEvent ->
            if(motionEvent!= null && motionEvent.action == MotionEvent.ACTION_UP){
                cancel()
            }
            true
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // callback
    ///////////////////////////////////////////////////////////////////////////
    var onClickActionSheetItem: ((YYActionSheetItem)->Unit)? = null
    /**
     * Only the platform views inside share rows call this; a share row's own tap does nothing.
     */
    var onTapShareToPlatform: ((YYSharePlatform)->Unit)? = null

    ///////////////////////////////////////////////////////////////////////////
    // layout
    ///////////////////////////////////////////////////////////////////////////
    open fun reLayoutItems(){
        // The list must not be empty, because last() throws on an empty list.
        val items = actionItems ?: return
        // always add default cancel item if last item is not a cancel item
        if(items.last().isCancelItem == false){
            // This appends to the caller's list itself. A second rebuild adds no further cancel
            // row, because the last row is now a cancel row.
            items?.add(YYActionSheetItem.DefaultCancelItem())
        }

        // Rows are cleared first so a rebuild replaces them instead of stacking them.
        itemContainer?.removeAllViews()
        var computedTotalItemHeight = 0f
        // Each item's index is taken from indexOf, which gives the position of the first equal
        // element.
        items.forEach { actionSheetItem ->
            actionSheetItem.index = items.indexOf(actionSheetItem)
            // Create layout view
            if (actionSheetItem.isShareItem){
                val shareItemView = LayoutInflater.from(context).inflate(R.layout.ui_share_actionsheet_item,null)

                val shareToWechatCircleLayout = shareItemView.findViewById<ViewGroup>(R.id.rl_share_wechat_circle)
                val shareToWechatLayout = shareItemView.findViewById<ViewGroup>(R.id.rl_share_wechat)
                val shareToWeiboLayout = shareItemView.findViewById<ViewGroup>(R.id.rl_share_weibo)
                val shareToPhotoAlbumLayout = shareItemView.findViewById<ViewGroup>(R.id.rl_share_photo_album)

                shareToWechatCircleLayout.onClick { onTapShareToPlatform?.invoke(YYSharePlatform.WechatCircle) }
                shareToWechatLayout.onClick { onTapShareToPlatform?.invoke(YYSharePlatform.Wechat) }
                shareToWeiboLayout.onClick { onTapShareToPlatform?.invoke(YYSharePlatform.Weibo) }
                shareToPhotoAlbumLayout.onClick { onTapShareToPlatform?.invoke(YYSharePlatform.PhotoAlbum) }

                // 根据配置显示或隐藏项目
                if(!actionSheetItem.sharePlatforms.contains(YYSharePlatform.WechatCircle)){
                    // All four platform views are wired up, and any not listed in sharePlatforms
                    // is set to GONE, so only the configured ones show.
                    shareToWechatCircleLayout.visibility = View.GONE
                }
                if(!actionSheetItem.sharePlatforms.contains(YYSharePlatform.Wechat)){
                    shareToWechatLayout.visibility = View.GONE
                }
                if(!actionSheetItem.sharePlatforms.contains(YYSharePlatform.Weibo)){
                    shareToWeiboLayout.visibility = View.GONE
                }
                if(!actionSheetItem.sharePlatforms.contains(YYSharePlatform.PhotoAlbum)){
                    shareToPhotoAlbumLayout.visibility = View.GONE
                }

                // Create layout params and add view to container
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,context.resources.getDimensionPixelSize(R.dimen.share_item_height))
                // A larger top margin separates this row from the one above; the margin counts
                // toward itemsHeight.
                if(actionSheetItem.withTopMargin){
                    params.topMargin = context.resources.getDimensionPixelSize(R.dimen.as_item_sep_line_large)
                }else{
                    params.topMargin = context.resources.getDimensionPixelSize(R.dimen.as_item_sep_line)
                }
                // For example, rows 150 pixels tall with 2-pixel margins add 152 each.
                computedTotalItemHeight += params.height +params.topMargin
                itemContainer?.addView(shareItemView,params)
            }else{
                val actionSheetItemView = LayoutInflater.from(context).inflate(R.layout.ui_actionsheet_item,null)
                val actionTitle = actionSheetItemView.findViewById<TextView>(R.id.as_item_text)
                actionTitle.text = actionSheetItem.title
                actionTitle.setTextColor(actionSheetItem.textColor)

                // Create layout params
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,context.resources.getDimensionPixelSize(R.dimen.as_item_height))
                if(actionSheetItem.withTopMargin){
                    params.topMargin = context.resources.getDimensionPixelSize(R.dimen.as_item_sep_line_large)
                }else{
                    params.topMargin = context.resources.getDimensionPixelSize(R.dimen.as_item_sep_line)
                }
                computedTotalItemHeight += params.height +params.topMargin
                // Set item tap listener
                actionSheetItemView.onClick {
                    // Taps that FastClickUtils flags as too quick are dropped, so a double tap
                    // cannot fire twice.
                    if(FastClickUtils.isFastClick()){
                        return@onClick
                    }
                    if(actionSheetItem.isCancelItem){
                        cancel()
                    }else if(actionSheetItem.isShareItem){
                        // share items react through their platform views
                    }else{
                        // The dismissal starts before the callback, so the callback runs while the
                        // sheet is sliding out.
                        cancel()
                        onClickActionSheetItem?.invoke(actionSheetItem)
                    }
                }
                // Add item to container
                itemContainer?.addView(actionSheetItemView,params)
            }

        }
        // itemsHeight is only updated after all rows are measured, so animations use the finished
        // total.
        itemsHeight = computedTotalItemHeight
        itemContainer?.requestLayout()
    }

    ///////////////////////////////////////////////////////////////////////////
    // External Function
    ///////////////////////////////////////////////////////////////////////////
    public fun cancel(){
        // The container slides from wherever it currently sits down by itemsHeight, moving it
        // below its resting place.
        translateAnimation(itemContainer,0f,0f, itemContainer!!.translationY, itemsHeight,250,action = {})
        // The sheet is removed from its parent only when the mask fade ends.
        fadeAnimation(maskView,1f,0f,duration = 250, action = {
            (parent as ViewGroup?)?.removeView(this)
        })
    }

    public fun showInView(viewGroup: ViewGroup?){
        // The sheet fills the given group. With a null group the animations still run, but nothing
        // is shown.
        viewGroup?.addView(this,ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        maskView?.alpha = 0f
        // The container starts one itemsHeight below its resting place and slides up to 0 while
        // the mask fades in.
        itemContainer?.translationY = itemsHeight
        fadeAnimation(maskView,0f,1f,duration = 250, action = {})
        translateAnimation(itemContainer,0f,0f, itemsHeight, 0f,250,action = {})
    }
}
