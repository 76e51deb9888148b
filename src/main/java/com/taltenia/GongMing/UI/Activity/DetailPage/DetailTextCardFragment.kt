/*
 * Shows text cards one per page in a horizontal, snapping RecyclerView, with the cards held in
 * dataSource and drawn by cardListAdapter. The adapter's tap callbacks are wired in onCreate: most
 * of them park a data object in IntentExtraManager under the target activity's name and then start
 * that activity, while like, share and the more-actions sheet are handled here. When a list of
 * more than ten cards is scrolled to its last item, the next page is requested and appended, and
 * the adapter is notified from the first new index; isLoadingMore and noMoreData stop repeat
 * requests. Share, more, collect and comment taps record curTapShareIndex, which the action sheet,
 * delete, the share-image source and the event handlers later read to find the card and its view.
 * Network callbacks go back to the UI thread through asyncUI before they touch the list or any
 * view.
 */
package com.taltenia.GongMing.UI.Activity.DetailPage

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.CollectTextCardEvent
import com.taltenia.GongMing.Beans.DetailTextCardListPauseEvent
import com.taltenia.GongMing.Beans.DidDeleteCardEvent
import com.taltenia.GongMing.Beans.DidEditCardEvent
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewCommentEvent
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectActivity
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectActivityConfig
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectActivityType
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentActivity
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentActivityDataSource
import com.taltenia.GongMing.UI.Activity.CommentPage.CommentListType
import com.taltenia.GongMing.UI.Activity.CreateCardPage.NewTextCardActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Component.DetailTextCardView
import com.taltenia.GongMing.UI.Component.FullScreenHintView
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYImagePreviewView
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYFragmentActivity
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.SPUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.snapShotView
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.taltenia.GongMing.share.YYShareCenter
import com.taltenia.GongMing.share.YYSharePlatform
import com.taltenia.GongMing.share.YYSharedDataType
import com.umeng.analytics.MobclickAgent

import java.io.IOException

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

/**
 * 座右铭列表
 */
class DetailTextCardFragment : YYTitleFragment() , YYShareCenter.YYShareCenterDataSource {


    /**
     * Log tag, used by the Log.v call in onLoadMore.
     */
    private val TAG: String = "DetailTextCardFragment"

    /**
     * Each action sheet item carries one of these values as its tag, and the click handler in
     * showMoreActionSheet branches on it; CheckDeleteTag marks the single item of the second,
     * confirming sheet.
     */
    internal val DislikeTag = 1 //反感
    internal val EditTag = 2 //编辑某条座右铭
    private val TransformTag = 3
    internal val DeleteTag = 4
    private val ContributeTag = 5
    internal val CheckDeleteTag = 6
    internal var CopyTextTag = 0

    /**
     * Set in onCreateView and used as the host for the share panel, image preview, action sheets,
     * loading view and hint overlay, so every rootView!! call needs the view to have been created.
     */
    internal var rootView: ViewGroup? = null //根view

    private var recyclerView: RecyclerView? = null
    /**
     * Set in onAttach only when the host context implements DetailTextCardInteractInterface, and
     * cleared in onDetach.
     */
    private var mListener: DetailTextCardInteractInterface? = null
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * Created with the fragment so that onCreate can attach callbacks before any view exists;
     * onCreateView later hands it to the RecyclerView.
     */
    internal var cardListAdapter = DetailTextCardListAdapter()
    /**
     * Cards whose like or unlike request is in flight. onTapLike ignores taps on a card already
     * listed here, and both of its callbacks remove the card, so each card has at most one such
     * request at a time.
     */
    internal var tmpDoLikeCards = ArrayList<BaseTextCard>()//当前正在进行点赞、取消点赞的座右铭
    /**
     * Holds the card list, current index, paging flags and request builders. Because it is a
     * public var, it can be set from outside before onCreateView reads curIndex and autoRefresh
     * from it.
     */
    var dataSource = TagTextCardListDataSource()
    //<editor-fold desc="life cycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before onCreateView attaches the adapter, so any view bound later
        // already has its callbacks.
        initAdapterTapActions()
    }
    //</editor-fold>

    /**
     * 初始化点击回调
     */
    private fun initAdapterTapActions(){
        //text info
        cardListAdapter.onTapAuthor = { user: User? ->
            if (user != null) {
                // The user is handed over through IntentExtraManager under the activity's name
                // rather than as an Intent extra; a null user does nothing.
                val intent = Intent(activity, UserCenterActivity::class.java)
                IntentExtraManager.addExtra("UserCenterActivity", user)
                startActivity(intent)
                MobclickAgent.onEvent(ContextUtils.getAppContext(), "TapUser")
            }
        }
        // Opens the tag card list for the card's origin book, with autoRefresh set on the new data
        // source.
        cardListAdapter.onTapBook = { card -> if (card != null) {
            val source = TagTextCardListDataSource()
            source.book = card.originbook
            source.autoRefresh = true

            IntentExtraManager.addExtra("TagTextCardListActivity", source)
            val intent = Intent(activity, TagTextCardListActivity::class.java)
            startActivity(intent)
        } }
        //top view
        cardListAdapter.onTapBack = {
            activity?.onBackPressed()
        }
        //action bar
        cardListAdapter.onTapLikeButton = {
            onTapLike(it)
        }
        // The index is stored before the panel opens because sharedImageForPlatform, called back
        // through this fragment as the data source, snapshots the view at that index.
        cardListAdapter.onTapShareButton = {
            curTapShareIndex = dataSource.textCardList.indexOf(it)
            YYShareCenter(this , activity as YYFragmentActivity).showInViewGroup(rootView!!)
        }
        // showMoreActionSheet and its click handler find the card through curTapShareIndex, so the
        // index must be set first.
        cardListAdapter.onTapMoreButton = {
            curTapShareIndex = dataSource.textCardList.indexOf(it)
            showMoreActionSheet()
        }
        // The collect and comment events refill the view at curTapShareIndex, so these set it too.
        cardListAdapter.onTapCollectButton = {
            curTapShareIndex = dataSource.textCardList.indexOf(it)
            val config = CollectActivityConfig()
            config.title = "收藏"
            config.activityType = CollectActivityType.Collect
            config.textCard = it
            IntentExtraManager.addExtra("CollectActivity", config)
            val intent = Intent(activity, CollectActivity::class.java)
            startActivity(intent)
        }
        cardListAdapter.onTapCommentButton = { card ->
            if (card != null) {
                curTapShareIndex = dataSource.textCardList.indexOf(card)
                val source = CommentActivityDataSource()
                source.autoRefresh = true
                source.textCard = card
                // Threshold read through integerValueForCMD, with 5 as the default. The test is
                // strictly greater: with 5, a card with 7 comments opens JustComment, while one
                // with 5 opens LikeAndComment.
                val cmd = CMDManager.getSharedInstance().integerValueForCMD("CMD_SCmtOrAllThrld", 5)
                source.listType = if (card.commentcnt > cmd) {
                    CommentListType.JustComment //仅评论列表
                } else {
                    CommentListType.LikeAndComment//点赞和评论列表
                }
                IntentExtraManager.addExtra("CommentActivity", source)
                val intent = Intent(activity, CommentActivity::class.java)
                startActivity(intent)
            }
        }
        //bottom view
        cardListAdapter.onTapTopImage = { imageView, card ->
            if (imageView.drawable != null) {
                // Runs only when the image view already shows a drawable. Glide loads picpath
                // again as a Bitmap and opens the preview once it is ready; a null resource opens
                // nothing.
                GlideApp.with(this).asBitmap().load(card?.picpath).into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
                        if (resource != null) openImagePreview(imageView, resource)
                    }
                })
            }
        }
        // A null jumpurl is ignored by openWebPage.
        cardListAdapter.onTapJumpButton = { card -> openWebPage(card?.jumpurl) }
    }

    private fun openWebPage(url: String?) {
        if (url != null) {
            val source = YYWebPageDataSource()
            source.url = url
            IntentExtraManager.addExtra("YYWebPageActivity", source)
            startActivity(Intent(activity, YYWebPageActivity::class.java))
        }
    }

    internal fun openImagePreview(imageView: ImageView , image: Bitmap) {
        // The preview animates from the image's on-screen rectangle in window coordinates; a
        // 200x100 view at (40, 300) gives Rect(40, 300, 240, 400).
        val location = intArrayOf(0, 0)
        imageView.getLocationInWindow(location) //获取在当前窗口内的绝对坐标
        val fromF = Rect(location[0], location[1],
                location[0] + imageView.width,
                location[1] + imageView.height)
        YYImagePreviewView(UIUtils.getContext()).showInView(rootView!!, image, fromF)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
            // Inflated with attachToRoot false; the fragment returns this view itself at the end
            // of the method.
            rootView = inflater.inflate(com.taltenia.GongMing.R.layout.fragment_detail_page, container, false) as FrameLayout

            recyclerView = rootView!!.findViewById(com.taltenia.GongMing.R.id.yy_detail_recycler_view)
            mLayoutManager = LinearLayoutManager(context)
            // A horizontal layout together with the PagerSnapHelper below gives one card per page
            // and left/right swiping between cards.
            mLayoutManager?.orientation = LinearLayoutManager.HORIZONTAL
            recyclerView?.layoutManager = mLayoutManager
            // This listener drives both paging and the tracking of the current index.
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    val lManager = recyclerView?.layoutManager as LinearLayoutManager
                    val itemCnt = recyclerView?.adapter!!.itemCount
                    // Runs on every scroll state change, and only for lists of more than ten
                    // items. Example: with 11 items and the last visible position at 10, which
                    // equals itemCnt - 1, tryLoadMore is called; a list of 10 never triggers it
                    // from here.
                    if (itemCnt > 10) {
                        val lastItem = lManager.findLastVisibleItemPosition()
                        val visibleItemCnt = lManager.childCount
                        if (lastItem == itemCnt - 1 && visibleItemCnt > 0) {
                            if (!dataSource.isLoadingMore) {
                                tryLoadMore()
                            }
                        }
                    }
                    // Once scrolling settles, the first visible position becomes curIndex, and
                    // DetailTextCardListPauseEvent carries the updated data source to subscribers.
                    // With snapping, this is the page on screen.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (dataSource.textCardList.size > 0) {
                            val index = (recyclerView?.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
                            dataSource.curIndex = index ?: dataSource.curIndex
                            EventBus.getDefault().post(DetailTextCardListPauseEvent(dataSource))
                        }

                    }
                }
            })
            recyclerView?.adapter = cardListAdapter

            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(recyclerView)

            // A start index of 0 notifies the adapter from the first card.
            notifyDataChanged(0)
            // Restores the saved page only when curIndex is valid; for an empty list the range
            // 0..-1 is empty, so nothing scrolls.
            if (dataSource.curIndex in 0..(dataSource.textCardList.size - 1)) {
                recyclerView?.scrollToPosition(dataSource.curIndex)
            }
            // The flag is cleared so the refresh runs only once for this data source. The 500 ms
            // delay gives the list time to lay out before the visible view is looked up.
            if (dataSource.autoRefresh) {
                dataSource.autoRefresh = false
                asyncUIDelay ({
                    // Position -1 means nothing is laid out yet, so no view is looked up.
                    val currentView = mLayoutManager?.findFirstVisibleItemPosition()?.let { if (it >= 0) mLayoutManager?.findViewByPosition(it) else null }
                    if (currentView is DetailTextCardView) {
                        currentView.autoRefresh()
                    }
                } , 500)
            }
        // The swipe hint is shown once: after it is displayed, the flag under this SPUtils key is
        // set to true, and the check fails on later visits.
        if (!SPUtils.getInstance(ContextUtils.getAppContext())
                .getBoolean("HSH_DetailPage_" , false)) {
            FullScreenHintView(UIUtils.getContext()).showInViewGroup(rootView!! , "左右滑动可切换上/下一条内容")
            SPUtils.getInstance(ContextUtils.getAppContext())
                    .putBoolean("HSH_DetailPage_" , true)
        }
        return rootView
    }

    /**
     * The interface declares no members, so the host reference is kept only as a type check.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is DetailTextCardInteractInterface) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    override fun onPause() {
        super.onPause()
    }

    /**
     * 加载更多
     */
    fun tryLoadMore() {
        // Keeps at most one page request running, and sends none after an empty page has set
        // noMoreData.
        if (dataSource.noMoreData || dataSource.isLoadingMore) {
            return
        } else {
            dataSource.isLoadingMore = true
            onLoadMore()
        }
    }

    fun onLoadMore() {
        if (cardListAdapter == null) return
        // The item-count check comes before textCardList.last() in the log line, so no request
        // starts while the adapter is empty.
        if (cardListAdapter.itemCount <= 0) return

        Log.v(TAG, "onLoadMore: " + dataSource.textCardList.last().feedid)
        // The request is started off the UI thread; both callbacks switch back through asyncUI
        // before they touch dataSource or the adapter.
        asyncDispatch {
            val successBlock: (ResponseBody?) -> Unit = { response ->
                val text = response?.string()
                var getCardList: TextCardList? = null
                try {
                    // If parsing fails, a toast is shown and the loading flag is cleared;
                    // getCardList stays null, so the rest of the block is skipped.
                    getCardList = GsonUtils.getGsonInstance().fromJson(text, TextCardList::class.java) as TextCardList
                } catch (e: Exception) {
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                        onLoadMoreFailed()
                    }
                }

                if (getCardList != null) {
                    // A non-empty page is appended; an empty page calls onNoMoreData, which stops
                    // later calls to tryLoadMore.
                    if (getCardList!!.textcardlist.size > 0) {
                        asyncUI {
                            // For feeds, the page goes to FeedManager.appendFeedsList instead of
                            // being added to textCardList here.
                            if (dataSource.isFeeds) {
                                FeedManager.appendFeedsList(getCardList!!.textcardlist)
                            } else {
                                dataSource.textCardList.addAll(getCardList!!.textcardlist)
                            }
                            // The start index is the new size minus the page size, which is the
                            // first appended card. Example: 20 cards plus a page of 10 gives a
                            // size of 30, so notification starts at 20.
                            notifyDataChanged(dataSource.textCardList.size - getCardList!!.textcardlist.size)
                            onLoadMoreSuccess()
                        }
                    } else {
                        asyncUI { onNoMoreData() }
                    }
                }
            }
            val failBlock: (IOException?, String) -> Unit = { _, errorString ->
                asyncUI { onLoadMoreFailed();YYToast.makeText(UIUtils.getContext(), errorString, 1000).show() }
            }
            // Feeds are fetched by POST with the parameters copied into a HashMap; other sources
            // use GET with the parameters passed as they are.
            if (dataSource.isFeeds) {
                val map = HashMap<String, String>()
                for (entry in dataSource.getLoadMoreHttpParams().entries) {
                    map[entry.key] = entry.value
                }
                //拉取更多feeds
                YYHttpRequestUtils.postRequestForRspBody(
                        dataSource.getHttpURL(),
                        YYHttpRequestUtils.BASE_URL,
                        map,
                        successBlock,
                        failBlock)
            } else {
                YYHttpRequestUtils.getRequestForRspBody(
                        dataSource.getHttpURL(),
                        YYHttpRequestUtils.BASE_URL,
                        dataSource.getLoadMoreHttpParams(),
                        successBlock,
                        failBlock)
            }
        }
    }
    /**
     * Clearing the flag lets the next scroll to the end request the page again.
     */
    fun onLoadMoreFailed() {
        dataSource.isLoadingMore = false
    }

    fun onLoadMoreSuccess() {
        dataSource.isLoadingMore = false
    }

    /**
     * isLoadingMore stays set here, but tryLoadMore already returns early once noMoreData is true.
     */
    fun onNoMoreData() {
        dataSource.noMoreData = true
    }

    /**
     * 刷新座右铭列表
     */
    internal fun notifyDataChanged(notifyStartIndex: Int) {
        // The whole list and the start index are passed to updateDataList.
        cardListAdapter?.updateDataList(dataSource.textCardList, notifyStartIndex)
    }

    /**
     * Returns false for a null card or one with a request already in flight, and true once a
     * request has been queued. The target state is the opposite of hasliked: false becomes like,
     * true becomes cancel.
     */
    private fun onTapLike(baseTextCard: BaseTextCard?): Boolean {
        if (baseTextCard == null) {
            return false
        } else {
            if (tmpDoLikeCards.contains(baseTextCard)) {
                return false
            }
            tmpDoLikeCards.add(baseTextCard)
            val toLike = !baseTextCard.hasliked
            val url = if (toLike) YYHttpRequestUtils.url_NewLike else YYHttpRequestUtils.url_CancelLike
            val params = HashMap<String, String>()
            // The card's id must be set; it is sent as cardid.
            params["cardid"] = baseTextCard.textcardid!!

            asyncUI {
                YYHttpRequestUtils.postRequestForRspMap(
                        url,
                        YYHttpRequestUtils.BASE_URL,
                        params,
                        { _ ->
                            baseTextCard.hasliked = toLike
                            // Records the change by numeric card id, with 1 for like and 2 for
                            // cancel.
                            CardZanManager.getSharedManager().addItem(baseTextCard.textcardid!!.toLong(),
                                    if (toLike) 1 else 2)
                            // The card is removed from tmpDoLikeCards on the UI thread, the same
                            // thread on which onTapLike checks and adds it.
                            asyncUI {
                                tmpDoLikeCards.remove(baseTextCard)
                                val word = if (toLike) "已同感" else "已取消同感"
                                YYToast.makeText(UIUtils.getContext(), word, 1000).show()
                            }
                        }
                ) { _, errorString ->
                    asyncUI {
                        // On failure, hasliked and the icon go back to the state before the tap.
                        // Example: hasliked false means toLike is true, and a failure leaves it
                        // false.
                        baseTextCard.hasliked = !toLike
                        (mLayoutManager?.findViewByPosition(dataSource.textCardList.indexOf(baseTextCard)) as? DetailTextCardView)?.updateLikeState(!toLike)
                        tmpDoLikeCards.remove(baseTextCard)
                        YYToast.makeText(
                                UIUtils.getContext(),
                                errorString,
                                1000
                        ).show()
                    }
                }
            }
            return true
        }
    }

    /**
     * Marker interface with no members; onAttach keeps the host only when it implements it.
     */
    interface DetailTextCardInteractInterface

    /**
     * Index into dataSource.textCardList of the card last tapped for share, more, collect or
     * comment; it starts at 0.
     */
    private var curTapShareIndex : Int = 0

    /**
     * Returns the laid-out view at curTapShareIndex, the card whose share, more, collect or comment
     * button was tapped last, or null when that card is not laid out.
     */
    private fun currentShareView() : DetailTextCardView? {
        return mLayoutManager?.findViewByPosition(curTapShareIndex) as? DetailTextCardView
    }

    /**
     * Reads the list by index, so curTapShareIndex must be within the list's bounds.
     */
    internal fun currentShareTextCard() : BaseTextCard {
        return dataSource.textCardList[curTapShareIndex]
    }

    private fun showMoreActionSheet() {
        val copyText = YYActionSheetItem()
        copyText.title = "复制文字"
        copyText.tag = CopyTextTag

        val dislikeCurrentCardAction = YYActionSheetItem()
        dislikeCurrentCardAction.title = "反感"
        dislikeCurrentCardAction.tag = DislikeTag

        val editTextCard = YYActionSheetItem()
        editTextCard.title = "编辑"
        editTextCard.tag = EditTag

        val transform = YYActionSheetItem()
        transform.title = "转移至其他文集"
        transform.tag = TransformTag

        val delete = YYActionSheetItem()
        delete.title = "删除"
        delete.tag = DeleteTag

        val items = ArrayList<YYActionSheetItem>()
        //复制
        items.add(copyText)

        // Dislike is offered only for other users' cards and edit only for the user's own, so at
        // most one of the two appears; copy is always first.
        if (!currentShareTextCard().isMyTextCard) {
            //点反感
            items.add(dislikeCurrentCardAction)
        }
        //进入编辑页
        if (currentShareTextCard().isMyTextCard) {
            editTextCard.withTopMargin = true
            items.add(editTextCard)
        }
        //删除
        if (dataSource.isInMyBook) {
            // Delete gets a top margin only when edit is absent, since edit already has one.
            // Example: for the user's own card in their own book, edit has the margin and delete
            // does not.
            delete.withTopMargin = !items.contains(editTextCard)
            items.add(delete)
        }

        val sheet = YYActionSheet(UIUtils.getContext(), items)
        sheet.onClickActionSheetItem = { actionItem ->
            val card = currentShareTextCard()
            if (actionItem.tag == CopyTextTag) {
                // Another user's original card cannot be copied; the user's own cards and
                // non-original cards are copied as copyText() into the clipboard.
                if (!card.isMyTextCard && card.original) {
                    YYToast.makeText(UIUtils.getContext(), "他人原创内容不可复制", 1000).show()
                } else {
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("BrameNixContent", card.copyText())
                    clipboard?.primaryClip = clip
                    YYToast.makeText(UIUtils.getContext(), "已复制文字", 1000).show()
                }
            } else if (actionItem.tag == DislikeTag) {
                // The toast is shown before the request is sent; the request goes out only when
                // the id is set, and its response and errors are ignored.
                YYToast.makeText(
                        UIUtils.getContext(),
                        "已反感", 1000
                ).show()
                val params = HashMap<String, String>()
                if (card.textcardid != null) {
                    params["cardid"] = card.textcardid!!
                    YYHttpRequestUtils.postRequestForRspBody(YYHttpRequestUtils.url_DislikeCard,
                            YYHttpRequestUtils.BASE_URL, params, {response -> }) { _, _ -> }
                }
            } else if (actionItem.tag == EditTag) {
                //编辑
                card.editOldBook = card.originbook
                // editOldBook records the card's current book before the card is passed to the
                // editor through IntentExtraManager.
                IntentExtraManager.addExtra("NewTextCardActivity", card)
                startActivity(Intent(activity , NewTextCardActivity::class.java))
            } else if (actionItem.tag == DeleteTag) {
                // Deleting needs a second tap on a confirmation sheet.
                val confirmDeleteItem = YYActionSheetItem()
                confirmDeleteItem.title = "确定删除？"
                confirmDeleteItem.tag = CheckDeleteTag
                confirmDeleteItem.textColor = Color.RED
                val tmpItems = arrayListOf(confirmDeleteItem)
                val confirmSheet = YYActionSheet(UIUtils.getContext(), tmpItems)
                confirmSheet.onClickActionSheetItem = { confirmItem ->
                    if (confirmItem.tag == CheckDeleteTag) {
                        doDeleteCurrentCard()
                    }
                }
                // The confirming sheet opens on top of rootView after the first sheet's click.
                confirmSheet.showInView(rootView)
            }
        }
        sheet.showInView(rootView)
    }

    internal fun doDeleteCurrentCard() {
        // The card is captured up front so a later tap that changes curTapShareIndex does not
        // change which card is removed.
        val card = currentShareTextCard()
        // Shows the loading overlay and turns off swipe-back until one of the callbacks hides it.
        showDotloading(true)
        asyncDispatch {
            //删除card
            YYHttpRequestUtils.postRequestForRspBody(
                    YYHttpRequestUtils.url_DeleteCard,
                    YYHttpRequestUtils.BASE_URL,
                    hashMapOf("cardid" to card.textcardid ),
                    { response ->
                        AccountManager.getSharedInstance().didDeleteTextCard(card)
                        // The list shown by the pager and the list behind it is changed, and
                        // DidDeleteCardEvent posted, on the UI thread.
                        asyncUI {
                            dataSource.textCardList.remove(card)
                            EventBus.getDefault().post(DidDeleteCardEvent(card))
                            showDotloading(false)
                            YYToast.makeText(UIUtils.getContext(), "已删除", 1000).show()

                            // Deleting the last card closes the page; otherwise the adapter
                            // rebinds every item.
                            if (dataSource.textCardList.size <= 0) {
                                activity?.onBackPressed()
                            } else {
                                cardListAdapter?.notifyDataSetChanged()
                            }
                        }
                    },
                    { error, errorString ->
                        asyncUI {
                            showDotloading(false)
                            YYToast.makeText(UIUtils.getContext(), errorString, 1000).show()
                        }
                    })
        }
    }

    /**
     * The loader from the last show call; hiding cancels that instance.
     */
    private var dotLoadingView: YYDotLoading? = null
    internal fun showDotloading(show : Boolean) {
        if (show) {
            // Each show creates a new YYDotLoading over rootView.
            dotLoadingView = YYDotLoading(context)
            dotLoadingView?.setBgTransParent(false)
            dotLoadingView?.startLoading(rootView)
            setSwipeBackEnable(false)
        } else {
            dotLoadingView?.cancel(true)
            setSwipeBackEnable(true)
        }
    }

    /**
     * The shared image is a snapshot of textCardView in the view of the last tapped card, or null
     * when that view is not laid out.
     */
    override fun sharedImageForPlatform(platform: YYSharePlatform): Bitmap? {
        //座右铭图片
        currentShareView()?.let {return snapShotView (it.textCardView)}
        return null
    }
    override fun sharedLinkTitle(): String? {
        return null
    }
    override fun sharedURL(): String? {
        return null
    }
    override fun sharedDataType(): YYSharedDataType {
        // Sharing is image-only, which is why the link title and URL above return null.
        return YYSharedDataType.Image
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread; the view at curTapShareIndex is refilled
     * with its own card so collect state shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveCollectCardEvent(textCardEvent: CollectTextCardEvent) {
        if (currentShareView()?.textCard != null)
            currentShareView()?.fillData(currentShareView()!!.textCard!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveNewCommentEvent(newCommentEvent: NewCommentEvent) {
        if (currentShareView()?.textCard != null)
            currentShareView()?.fillData(currentShareView()!!.textCard!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveEditCardEvent(textCardEvent: DidEditCardEvent) {
        // An edit can change any card's content, so every item is rebound.
        cardListAdapter.notifyDataSetChanged()
    }
}
