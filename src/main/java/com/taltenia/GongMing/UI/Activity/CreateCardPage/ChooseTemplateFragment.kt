/*
 * Lets the user preview one text card in two layouts side by side, adjust image shape, font and
 * alignment, and then submit the card to the server. onCreateView builds a horizontal paging list
 * whose adapter shows textCard twice, with item i forced into layoutTypeList[i]. The toolbar
 * buttons change those layout objects in place and refresh the list. onRightIconClick stores the
 * visible layout on textCard, writes any pending bitmap to a temp file on a background task, and
 * posts the request. The response handler then records the card as new or edited, broadcasts
 * EventBus events, hides the loading overlay and finishes the activity.
 */
package com.taltenia.GongMing.UI.Activity.CreateCardPage

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.DidAddCardEvent
import com.taltenia.GongMing.Beans.DidEditCardEvent
import com.taltenia.GongMing.Beans.JumpToHomePageEvent
import com.taltenia.GongMing.Beans.TextCardLayoutType
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListAdapter
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListLayout
import com.taltenia.GongMing.UI.Component.TextCardView
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.ImageUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils
import java.io.File
import java.io.FileOutputStream

class ChooseTemplateFragment : YYTitleFragment() {

    /**
     * The card being previewed and submitted; the adapter receives it twice, and the tap handlers
     * and the submit flow mutate it directly.
     */
    var textCard:BaseTextCard? = null

    private var rootView: ViewGroup? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null

    private var imageShapeButton: ImageView? = null
    private var fontButton: ImageView? = null
    private var alignButton: ImageView? = null

    private var cardListAdapter: HomeTextCardListAdapter? = null
    /**
     * Index i is the layout forced on adapter item i; the buttons mutate these same objects, so
     * their changes persist across taps and are what gets submitted.
     */
    private var layoutTypeList: ArrayList<TextCardLayoutType> = arrayListOf(TextCardLayoutType.DefaultLayouts.yyvTextCardLayoutType(), TextCardLayoutType.DefaultLayouts.yyhTextCardLayoutType())

    /**
     * Non-null with an attached parent only while a submission is running; onBackPress checks this
     * to block back navigation.
     */
    private var dotLoadingView: YYDotLoading?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_choose_template, container, false) as ViewGroup
        addBackButton = true
        addTitleViewToRoot(rootView!!)

        recyclerView = rootView?.findViewById(R.id.tpl_recyclerview)
        imageShapeButton = rootView?.findViewById(R.id.tpl_iv_image_shape)
        fontButton = rootView?.findViewById(R.id.tpl_iv_font)
        alignButton = rootView?.findViewById(R.id.tpl_iv_align)

        imageShapeButton?.onClick { onTapImageShape() }
        fontButton?.onClick { onTapFont() }
        alignButton?.onClick { onTapAlign() }

        layoutManager = HomeTextCardListLayout(context)
        layoutManager?.setOrientation(LinearLayoutManager.HORIZONTAL)
        recyclerView?.setLayoutManager(layoutManager)
        // Worked example: with a screen width of 1080 and a card height of 900, padding is
        // -((1080-900)/2) = -90 on each side; with clipToPadding off, the list draws past its own
        // edges.
        val itemPadding=-((UIUtils.screenWidth - UIUtils.textCardHeightWithShadow) / 2)
        recyclerView?.setPadding(itemPadding, 0, itemPadding,0)
        recyclerView?.setClipToPadding(false)
        // Snapping makes one card settle fully in view, which is what
        // findFirstCompletelyVisibleItemPosition relies on when submitting.
        PagerSnapHelper().attachToRecyclerView(recyclerView)

        // Passes the same card twice so the item count matches the two entries of layoutTypeList.
        cardListAdapter = HomeTextCardListAdapter(arrayListOf(textCard, textCard))
        cardListAdapter?.forceLayoutTypes = layoutTypeList
        cardListAdapter?.needLoadMoreItem = false
        cardListAdapter?.setAuthorLine = false
        cardListAdapter?.forceNotShowTime = true
        recyclerView?.setAdapter(cardListAdapter)

        // The image-shape toggle is meaningless without a picture, so it is disabled and dimmed
        // when there is neither a pending bitmap nor a stored picture path.
        if (textCard?.tmpImage == null && textCard?.picpath.isNullOrEmpty()){
            imageShapeButton?.setEnabled(false)
            imageShapeButton?.alpha = 0.3f
        }

        return attachToSwipeBack(rootView).apply { setEnableGesture(true) }
    }

    /**
     * Toggles the top-image type on every layout and redraws the attached child views directly
     * instead of notifying the adapter; textCard.layoutType ends on the last layout, but
     * onRightIconClick reassigns it before upload.
     */
    private fun onTapImageShape(){
        for (i in 0..layoutTypeList.size-1) {
            val layoutType = layoutTypeList[i]
            layoutType.switchTopImageType()
            textCard?.layoutType = layoutType
            val cardView: TextCardView? = recyclerView?.getChildAt(i)?.findViewById(R.id.shortTextCardView_CardView)
            cardView?.updateTopImage(true)
            cardView?.updateWebViewContent(false)
        }
    }

    /**
     * Switches the font on every layout, then rebinds all items; the toast shows the message
     * returned by the last layout switched.
     */
    private fun onTapFont(){
        var msg = ""
        for (i in 0..layoutTypeList.size-1) {
            val layoutType = layoutTypeList[i]
            msg = layoutType.switchFont()
        }
        //reload data
        cardListAdapter?.notifyDataSetChanged()

        YYToast.makeText(UIUtils.getContext(), msg, 1000).show()
    }

    /**
     * Only layout 1 supports alignment here, so only that layout is switched and only item 1 is
     * rebound.
     */
    private fun onTapAlign(){
        val layoutType = layoutTypeList[1]
        val msg = layoutType.switchAlignment()
        //reload data
        cardListAdapter?.notifyItemChanged(1)
        YYToast.makeText(UIUtils.getContext(), msg, 1000).show()
    }

    /**
     * Shows the overlay, picks the chosen layout, and hands the image work and network call to a
     * background task.
     */
    override fun onRightIconClick() {
        if (textCard == null) return
        showDotloading(true)

        //textCard set layoutType
        var position: Int? = layoutManager?.findFirstCompletelyVisibleItemPosition()
        // -1 means no item is fully visible, for example mid-scroll; fall back to the first partly
        // visible item, then to 0 if that is also negative or the manager is null.
        if (position == null || position < 0){
            position = layoutManager?.findFirstVisibleItemPosition()
        }
        if (position == null || position < 0) position = 0

        textCard?.layoutType = layoutTypeList[position]

        //newTextCard
        var url:String = if (textCard?.tmpImage == null) YYHttpRequestUtils.url_NewTextCard_np else YYHttpRequestUtils.url_NewTextCard
        asyncDispatch {
            //handle image
            if (textCard?.tmpImage != null) {
                //compress the image and save it to a temp file
                textCard?.tmpImage = ImageUtils.compressBitmap(textCard?.tmpImage!!, ImageUtils.MAX_IMAGE_WIDTH, ImageUtils.MAX_IMAGE_BYTES)
                val tmpFile = File(FileUtils.tmpUploadImageCachePath("yytmp.jpg"))
                var result = true
                try {
                    if(tmpFile.exists()){
                        tmpFile.delete()
                    }
                    FileOutputStream(tmpFile).use { fos ->
                        textCard?.tmpImage?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                    }
                }catch (e: Exception) {
                    result = false
                }
                // If the write failed, the overlay is hidden and the task returns before any
                // request is sent.
                if (!result) {
                    asyncUI{
                        showDotloading(false)
                        YYToast.makeText(UIUtils.getContext(), "\u56fe\u7247\u5904\u7406\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", 1000).show()
                    }
                    return@asyncDispatch
                }
                // Set before parametersForNewTextCard runs on the next step.
                textCard?.tmpImageFile = tmpFile
            }

            val parameters = textCard!!.parametersForNewTextCard()
            YYHttpRequestUtils.postRequestForRspBody(url, YYHttpRequestUtils.BASE_URL, parameters, { response ->
                val newTextCard = try {
                    // A parse exception shows a toast and yields null; Gson also returns null for
                    // a null body. Both cases end the handler after hiding the overlay.
                    GsonUtils.getGsonInstance().fromJson<BaseTextCard>(response?.string(), BaseTextCard::class.java)
                }catch (e: Exception){
                    asyncUI{
                        YYToast.makeText(UIUtils.getContext(), "Sorry, \u8bf7\u91cd\u8bd5", 1000).show()
                    }
                    null
                }
                if (newTextCard == null) {
                    asyncUI { showDotloading(false) }
                    return@postRequestForRspBody
                }

                // An empty id means the card was never saved, so the server's copy fills it in as
                // a new card. Otherwise only the returned picture path is taken and it is treated
                // as an edit.
                if (textCard?.textcardid.isNullOrEmpty()){
                    textCard?.fillDataAfterNewTextCard(newTextCard)
                    AccountManager.getSharedInstance().didNewTextCard(textCard)
                    //jump to the home page
                    EventBus.getDefault().post(JumpToHomePageEvent(0))
                    //notify that a new card was added
                    EventBus.getDefault().post(DidAddCardEvent(textCard!!))
                }else{
                    // The edit branch runs on the UI thread. The new-card branch above runs on
                    // whatever thread delivers the callback.
                    asyncUI {
                        textCard?.picpath = newTextCard.picpath
                        AccountManager.getSharedInstance().didEditTextCard(textCard)
                        //notify that the card was edited
                        EventBus.getDefault().post(DidEditCardEvent(textCard!!))
                        YYToast.makeText(UIUtils.getContext(), "\u7f16\u8f91\u6210\u529f", 1000).show()
                    }
                }

                // Queued after the branch above, so in the edit case the success toast is posted
                // before the activity finishes.
                asyncUI { showDotloading(false);activity?.finish() }
            }, {e, errString ->
                asyncUI {
                    showDotloading(false)
                    YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                }
            })
        }

        // Recorded as soon as submission starts, whether or not the upload later succeeds.
        MobclickAgent.onEvent(ContextUtils.getAppContext(), "NewTextCard")
    }

    /**
     * Each show creates a fresh overlay on rootView. Swipe-back is turned off while it is visible
     * so the page cannot be dismissed mid-request.
     */
    fun showDotloading(isShow:Boolean){
        if (isShow) {
            dotLoadingView = YYDotLoading(context)
            dotLoadingView?.setBgTransParent(false)
            dotLoadingView?.startLoading(rootView)
            setSwipeBackEnable(false)
        }else{
            dotLoadingView?.cancel(true)
            setSwipeBackEnable(true)
        }
    }

    override fun onBackPress(): Boolean {
        // Consumes the back press while the overlay is attached, matching the swipe-back lock in
        // showDotloading.
        if (dotLoadingView?.getParent() != null) return true
        return super.onBackPress()
    }

    override fun getRightTextViewContent(): String {
        return "\u5b8c\u6210"
    }

    override fun getTitleContent(): String {
        return "\u300e\u9009\u62e9\u6a21\u677f\u300f"
    }

}
