/*
 * Shows text cards in a horizontal, center-snapping RecyclerView inside a pull-to-refresh frame
 * sized to the screen minus the bars. A pull-down calls onRefresh, which fetches the full card
 * list on a background task, parses it with Gson and hands it to the adapter on the UI thread.
 * Reaching the last card calls tryLoadMore, which checks the paging flags in dataSource and then
 * calls the overridable onLoadMore. EventBus handlers on the main thread redraw cards, refresh the
 * title, or scroll back to dataSource.curIndex.
 */
package com.taltenia.GongMing.UI.Activity.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.CollectTextCardEvent
import com.taltenia.GongMing.Beans.DetailTextCardListPauseEvent
import com.taltenia.GongMing.Beans.DidDeleteCardEvent
import com.taltenia.GongMing.Beans.DidEditCardEvent
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewCommentEvent
import com.taltenia.GongMing.Beans.NewOrEditBookEvent
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListAdapter
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListLayout
import com.taltenia.GongMing.UI.Activity.Home.SnapCenterHelper
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.header.StoreHouseHeader
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import bramenix.kyle.library_third.gson.GsonUtils

/**
 * Implements the adapter's ItemInteractInterface, so card clicks in the adapter reach onClickItem
 * and onClickCardJumpButton.
 */
open class CommonCardListFragment : YYTitleFragment(), HomeTextCardListAdapter.ItemInteractInterface {

    private val TAG = "CommonCardListFragment"
    var rootView: ViewGroup? = null
    var mPtrFrameLayout: PtrFrameLayout? = null
    /**
     * Holds the paging flags noMoreData and isLoadingMore, plus curIndex and textCardList, which
     * onDetailListPause and notifyDataChanged read.
     */
    var dataSource: TagTextCardListDataSource = TagTextCardListDataSource()
    var hintWrapper: ViewGroup? = null
    var hintTextView: TextView? = null
    var hintSlideImage: ImageView? = null
    private var dotLoadingView: YYDotLoading? = null
    var shortTextCardListView: RecyclerView? = null
    /**
     * Built with an empty list when the fragment is constructed, so it exists before any view
     * does.
     */
    var cardListAdapter: HomeTextCardListAdapter? = HomeTextCardListAdapter(ArrayList())
    /**
     * Set by the caller; it runs whenever scrolling settles to idle.
     */
    var onScrollStopped:(()->Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The cast throws if the layout's root view is not a FrameLayout.
        val rootView = inflater.inflate(R.layout.fragment_home, container, false) as FrameLayout
        this.addTitleViewToRoot(rootView)
        var contentContainer =
            rootView.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)
        val layoutParam = contentContainer.layoutParams as FrameLayout.LayoutParams
        val screenWidth = UIUtils.screenWidth
        val navbarHeight = UIUtils.navbarheight
        // Height is the screen minus the tab bar, nav bar and status bar, e.g. 1920 - 150 - 130 -
        // 60 = 1580. topMargin = navbarHeight then places the list below the title bar.
        val screenHeight = UIUtils.screenHeight - UIUtils.tabBarHeight - navbarHeight - UIUtils.statusbarheight
        layoutParam.width = screenWidth
        layoutParam.height = screenHeight
        layoutParam.topMargin = navbarHeight
        contentContainer.layoutParams = layoutParam
        mPtrFrameLayout = contentContainer

        hintTextView = rootView.findViewById(R.id.commonlist_hint)
        hintWrapper = rootView.findViewById(R.id.commonlist_hint_wrapper)
        hintSlideImage = rootView.findViewById(R.id.commonlist_slide_right_iv)
        shortTextCardListView = rootView.findViewById(R.id.shortTextCardListView)
        var recyclerViewLayoutParams = shortTextCardListView?.layoutParams
        recyclerViewLayoutParams?.width = screenWidth
        recyclerViewLayoutParams?.height = screenHeight
        shortTextCardListView?.layoutParams = recyclerViewLayoutParams
        shortTextCardListView?.setHasFixedSize(true)
        // The 20dp left padding with clipToPadding false insets the first card while other cards
        // still scroll through the padding area.
        shortTextCardListView?.setPadding(UIUtils.dip2Px(20), 0, 0, 0)
        shortTextCardListView?.clipToPadding = false
        shortTextCardListView?.setClipChildren(true)
        val mLayoutManager = HomeTextCardListLayout(context)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        shortTextCardListView?.layoutManager = mLayoutManager
        shortTextCardListView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                // Casts to LinearLayoutManager, so the layout manager set above must be one, or
                // this listener throws.
                val layoutManager = recyclerView?.layoutManager as LinearLayoutManager
                val itemCount = recyclerView?.adapter!!.itemCount
                // Checked on every scroll state change, not only on idle. With 10 items and item 9
                // visible, tryLoadMore runs, and it checks the flags again.
                if (itemCount > 2) {
                    val lastItemPosition = layoutManager.findLastVisibleItemPosition()
                    val childCount = layoutManager.childCount
                    if (lastItemPosition == itemCount - 1 && childCount > 0 && !dataSource.isLoadingMore) {
                        tryLoadMore()
                    }
                }
                // onScrollStopped runs once each time scrolling settles to idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollStopped?.invoke()
                }
            }
        })

        cardListAdapter?.interactInterface = this
        shortTextCardListView?.adapter = cardListAdapter

        // Snapping settles each scroll on one card, so getCurrentCardPosition usually finds a
        // fully visible card.
        val snapHelper = SnapCenterHelper()
        snapHelper.attachToRecyclerView(shortTextCardListView)

        mPtrFrameLayout?.requestLayout();
        shortTextCardListView?.requestLayout()
        mPtrFrameLayout?.attachToRecyclerView(shortTextCardListView)
        val header = StoreHouseHeader(this.context)
        header.setPadding(0, 0, UIUtils.dip2Px(10), 0)
        header.initWithStringArray(R.array.pullRefreshRect)
        header.setTextColor(R.color.basicGray)
        contentContainer.durationToCloseHeader = 3000
        contentContainer.setHeaderView(header, false)
        contentContainer.addPtrUIHandler(header)
        contentContainer.addPtrUIHandler(object : PtrUIHandler {
            override fun onUIReset(frame: PtrFrameLayout) {}

            override fun onUIRefreshPrepare(frame: PtrFrameLayout) {}

            override fun onUIRefreshBegin(frame: PtrFrameLayout) {}

            override fun onUIRefreshComplete(frame: PtrFrameLayout) {}

            override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) {}
        })
        contentContainer.ptrHandler = object : PtrHandler {


            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                onRefresh(frame);
            }

            /**
             * 负责判定是否允许下拉刷新.
             */
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return true
            }
        };

        this.rootView = rootView

        return rootView
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Set again on attach, as well as in onCreateView, so the adapter's callbacks point at
        // this instance.
        cardListAdapter?.interactInterface = this
    }

    override fun onDetach() {
        super.onDetach()

    }

    /**
     * Jumps to the first card, then waits 100 ms before calling autoRefresh. That call leads to
     * onRefreshBegin and then onRefresh.
     */
    fun forceRefresh() {
        scrollToPosition(0);
        asyncUIDelay({
            mPtrFrameLayout?.autoRefresh(false,1000)
        },100L)
    }


    /**
     * 下拉事件，获取全量卡片
     */
    open fun onRefresh(frame: PtrFrameLayout?) {
        // Sends the request with empty params off the UI thread. Every path, whether success,
        // parse failure or request error, calls refreshComplete on the UI thread so the header
        // closes.
        asyncDispatch {
            var params: MutableMap<String, String> = HashMap()
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_GetAllTextCard, YYHttpRequestUtils.BASE_URL, params, { result ->

                var string = result?.string()
                var textCardList: TextCardList? = null

                try {
                    textCardList = GsonUtils.gsonInstance.fromJson(string, TextCardList::class.java) as TextCardList
                } catch (e : Exception) {
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                        frame?.refreshComplete();
                    }
                    return@getRequestForRspBody;
                }

                asyncUI {
                    // A response of fewer than 5 cards is taken as the last page, e.g. 3 cards
                    // sets noMoreData so paging stops; a full page turns paging on again.
                    if (textCardList!!.textcardlist.size < 5) {
                        onNoMoreData()
                    } else {
                        dataSource.noMoreData = false
                        cardListAdapter?.noMoreData = false
                    }
                    // The parsed list goes straight to the adapter with start index 0;
                    // dataSource.textCardList is not written here.
                    cardListAdapter?.updateDataList(textCardList!!.textcardlist, 0)
                    frame?.refreshComplete();
                }
            }, { e, errorString ->
                run {
                    asyncUI {
                        frame?.refreshComplete();
                        YYToast.makeText(UIUtils.getContext(), errorString, 1000).show()
                    }
                }
            })
        }
    }

    /**
     * Does nothing here. An override must end by calling onLoadMoreSuccess or onLoadMoreFailed, or
     * isLoadingMore stays true and tryLoadMore never fires again.
     */
    open fun onLoadMore() {

    }

    override fun onClickItem(textCard: BaseTextCard?): Boolean {
        // Opens the page only when jumpurl is non-empty and jumpbuttontext is an empty string. A
        // null jumpbuttontext gives null, which is not 0, so it returns false. Returning true
        // tells the adapter the click was handled.
        if (textCard?.jumpurl != null && textCard?.jumpurl!!.length > 0 && (textCard?.jumpbuttontext?.length == 0)) {
            openWebPage(textCard?.jumpurl!!)
            return true
        } else {
            return false
        }
    }

    /**
     * The jump button opens any non-empty jumpurl, whatever the button text is.
     */
    override fun onClickCardJumpButton(textCard: BaseTextCard?) {
        if (textCard?.jumpurl != null && textCard?.jumpurl!!.length > 0) {
            openWebPage(textCard?.jumpurl!!)
        }
    }

    /**
     * The URL travels through IntentExtraManager under the key "YYWebPageActivity", not through
     * Intent extras, so the started Intent carries no data.
     */
    private fun openWebPage(url : String) {
        val dataSource = YYWebPageDataSource()
        dataSource.url = url
        IntentExtraManager.addExtra("YYWebPageActivity", dataSource)
        startActivity(Intent(activity, YYWebPageActivity::class.java))
    }

    override fun getTitleContent(): String {
        return this.getString(R.string.home_nav_title)
    }

    /**
     * 请求下一页内容
     */
    fun tryLoadMore() {
        // Setting isLoadingMore before calling onLoadMore blocks repeat calls from later scroll
        // events until the flag is cleared.
        if (!dataSource.noMoreData && !dataSource.isLoadingMore) {
            dataSource.isLoadingMore = true
            onLoadMore();
        }
    }

    open fun onLoadMoreFailed() {
        dataSource.isLoadingMore = false
    }

    open fun onLoadMoreSuccess() {
        dataSource.isLoadingMore = false
    }

    open fun onNoMoreData() {
        dataSource.noMoreData = true
        cardListAdapter?.noMoreData = true
        // Redraws the last adapter position so it reflects the new noMoreData state.
        cardListAdapter?.notifyItemChanged(cardListAdapter!!.itemCount - 1)
    }

    fun scrollToPosition(position: Int) {
        shortTextCardListView?.scrollToPosition(position)
        // The 1px smoothScrollBy after the jump starts a real scroll, so the scroll listener sees
        // state changes and the idle callback fires.
        shortTextCardListView?.smoothScrollBy(1,0)
    }

    /**
     * Falls back from the first fully visible card to the first partly visible one, and then to 0.
     * An empty list gives -1 twice, so the result is 0.
     */
    fun getCurrentCardPosition() : Int {
        var layoutManager = shortTextCardListView?.layoutManager as LinearLayoutManager?
        var position = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
        if (position < 0) {
            position = layoutManager?.findFirstVisibleItemPosition() ?: -1
        }
        if (position < 0) {
            position = 0
        }
        return position
    }

    /**
     * 刷新列表
     */
    open fun notifyDataChanged(notifyStartIndex: Int) {
        // Pushes dataSource.textCardList, not the adapter's own list, starting the notify at
        // notifyStartIndex.
        cardListAdapter?.updateDataList(dataSource.textCardList, notifyStartIndex)
    }


    /**
     * 开启/关闭转菊花加载
     */
    fun showDotloading(show: Boolean) {
        // Needs rootView, so it only works after onCreateView. Swipe-back is off while the dots
        // show and back on when they are cancelled.
        if (show == true) {
            dotLoadingView = YYDotLoading(this.context)
            dotLoadingView?.setBgTransParent(false)
            dotLoadingView?.startLoading(rootView!!)
            setSwipeBackEnable(false)
        } else {
            dotLoadingView?.cancel(true)
            setSwipeBackEnable(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onDetailListPause(event: DetailTextCardListPauseEvent) {
        // Syncs this list with the card the detail list was on. With 10 adapter items and curIndex
        // 12, notifyDataChanged(10) first adds the extra cards from dataSource, then the list
        // scrolls to 12.
        if (cardListAdapter == null || dataSource.curIndex < 0) {
            return
        }
        if (getCurrentCardPosition() != dataSource.curIndex) {
            if (dataSource.curIndex >= cardListAdapter!!.itemCount) {
                notifyDataChanged(cardListAdapter!!.itemCount)
            }
            scrollToPosition(dataSource.curIndex)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveCollectCardEvent(textCardEvent: CollectTextCardEvent) {
        // Collect and comment events redraw only the card currently in view.
        cardListAdapter?.notifyItemChanged(getCurrentCardPosition())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveNewCommentEvent(commentEvent: NewCommentEvent) {
        cardListAdapter?.notifyItemChanged(getCurrentCardPosition())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveDeleteTextCardEvent(deleteCardEvent: DidDeleteCardEvent) {
        // A delete or edit can change any card, so the whole list is redrawn.
        cardListAdapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveEditCardEvent(textCardEvent: DidEditCardEvent) {
        cardListAdapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveNewOrEditBookEvent(bookEvent: NewOrEditBookEvent) {
        // A new or edited book can change the title, so it is rebuilt through getTitleContent.
        this.updateTitle()
    }
}
