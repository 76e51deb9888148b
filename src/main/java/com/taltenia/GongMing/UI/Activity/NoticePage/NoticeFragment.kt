/*
 * Shows a pull-to-refresh, paged RecyclerView of notices: either the main notice list or the
 * comment-only list, as chosen by the data source's listType. onCreateView builds the views, binds
 * the data source to a NoticeManager list and wires the pull header to onRefresh. Scrolling to the
 * last row calls tryLoadMore, which guards on the adapter's noMoreData and isLoadingMore flags
 * before onLoadMore runs. Both requests run inside asyncDispatch and write their results into
 * NoticeManager from asyncUI blocks. The data source must be set before onCreateView, because it
 * decides the back button, the bound list, auto-refresh and the swipe-back gesture.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.GotNewNoticeEvent
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NoticeList
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.header.StoreHouseHeader
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator
import com.taltenia.GongMing.UI.Component.SwipeBackFragment.SwipeBackLayout
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.gson.GsonUtils
import java.io.IOException

open class NoticeFragment : YYTitleFragment() {

    var rootView: ViewGroup? = null
    var recyclerView: RecyclerView? = null
    var ptrFrameLayout: PtrFrameLayout? = null
    var layoutManager: LinearLayoutManager? = null
    var adapter: NoticeListAdapter? = null
    var hintTextView: TextView? = null

    /**
     * Read throughout and never created here. If it is null, listType is null, so the back button
     * is added, no NoticeManager list is bound and the swipe-back gesture stays off.
     */
    var dataSource: NoticeFragmentDataSource? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_notice, container, false) as ViewGroup
        // Only the main Notice list goes without a back button. The flag is set before
        // addTitleViewToRoot is called.
        if (dataSource?.listType != NoticeListType.Notice) {
            addBackButton = true
        }
        addTitleViewToRoot(rootView!!)
        hintTextView = rootView?.findViewById<TextView>(R.id.yy_notice_hint)
        recyclerView = rootView?.findViewById<RecyclerView>(R.id.noti_recyclerview)
        ptrFrameLayout = rootView?.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)!!
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        // Fires on every scroll state change. With 21 adapter items, a last visible position of 20
        // (itemCount - 1) calls tryLoadMore. With 2 or fewer items, paging is never triggered from
        // here.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                val localAdapter = recyclerView?.adapter
                var lastElementPosition = localAdapter?.itemCount!!
                if (lastElementPosition > 2) {
                    val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition()
                    val countOnScreen = layoutManager?.childCount!!
                    lastElementPosition -= 1
                    if (lastVisibleItemPosition != null
                            && lastVisibleItemPosition == lastElementPosition
                            && countOnScreen > 0) {
                        // tryLoadMore checks this flag again, together with noMoreData.
                        if (adapter?.isLoadingMore == false) {
                            tryLoadMore()
                        }
                    }
                }
            }
        })

        adapter = NoticeListAdapter()
        adapter?.dataSource = dataSource
        // A cached main list of 1 to 19 entries is taken as complete, so 12 entries turn paging
        // off. An empty cache only shows the hint, and paging stays on until a refresh decides.
        if (dataSource?.listType == NoticeListType.Notice) {
            dataSource?.noticeList = NoticeManager.noticeList
            if (NoticeManager.noticeList.size > 0 && NoticeManager.noticeList.size < 20) {
                onNoMoreData()
            }
            if (NoticeManager.noticeList.size == 0) {
                hintTextView?.visibility = View.VISIBLE
            }
        }
        // The comment list gets no size checks here; paging and the hint are settled by the first
        // refresh.
        if (dataSource?.listType == NoticeListType.JustNotice) {
            dataSource?.noticeList = NoticeManager.commentNoticeList
        }

        // The click callbacks are set before the adapter is attached, so they are present when the
        // first rows bind.
        initAdapterActions()
        recyclerView?.adapter = adapter
        ptrFrameLayout?.attachToRecyclerView(recyclerView)

        val header = StoreHouseHeader(context)
        header.setPadding(0, UIUtils.dip2Px(10), 0, 0)
        header.initWithStringArray(R.array.pullRefreshRect)
        header.setTextColor(R.color.basicGray)
        ptrFrameLayout?.apply {
            durationToCloseHeader = 3000
            headerView = header
            addPtrUIHandler(header)
            addPtrUIHandler(object : PtrUIHandler {
                override fun onUIReset(frame: PtrFrameLayout) {
                }

                override fun onUIRefreshPrepare(frame: PtrFrameLayout) {
                }

                override fun onUIRefreshBegin(frame: PtrFrameLayout) {
                }

                override fun onUIRefreshComplete(frame: PtrFrameLayout) {
                }

                override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) {
                }

            })
            // A pull is accepted whatever the content's scroll position, and each refresh that
            // begins goes to onRefresh.
            ptrHandler = object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    return true
                }

                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    onRefresh()
                }

            }
        }
        // autoRefresh is one-shot. It is cleared before the delayed trigger, so a later
        // onCreateView with the same data source does not refresh again.
        dataSource?.let {
            if (it.autoRefresh) {
                it.autoRefresh = false
                asyncUIDelay({
                    ptrFrameLayout?.autoRefresh(false, 1000)
                }, 100L)
            }
        }

        // The returned view is the swipe-back wrapper around rootView. The gesture is on only when
        // enableFragmentBackGesture is exactly true.
        val swipeBackLayout: SwipeBackLayout = attachToSwipeBack(rootView)
        swipeBackLayout.setEnableGesture(dataSource?.enableFragmentBackGesture == true)

        return swipeBackLayout
    }

    override fun onResume() {
        super.onResume()
        if (dataSource?.listType == NoticeListType.Notice) {
            // Each resume of the main list asks NoticeManager for a fresh new-notice count; the
            // completion does nothing here.
            NoticeManager.doRequestNewNotiCountWithCompletion {
            }
        }
    }

    /**
     * Each callback ignores a null argument. It hands its payload to the next screen through
     * IntentExtraManager, keyed by the target activity's name, then starts that activity with a
     * plain Intent. Open, so subclasses can replace these actions.
     */
    open fun initAdapterActions() {
        adapter?.onClickAvatar = {
            if (it != null) {
                IntentExtraManager.addExtra("UserCenterActivity", it)
                val intent = Intent(activity, UserCenterActivity::class.java)
                startActivity(intent)
            }
        }
        adapter?.onClickBook = {
            if (it != null) {
                // The book opens in a tag card list that auto-refreshes and is marked as not in
                // the user's books.
                var tagDataSource: TagTextCardListDataSource = TagTextCardListDataSource()
                tagDataSource.book = it
                tagDataSource.autoRefresh = true
                tagDataSource.isInMyBook = false
                IntentExtraManager.addExtra("TagTextCardListActivity", tagDataSource)
                val intent = Intent(activity, TagTextCardListActivity::class.java)
                startActivity(intent)
            }
        }
        adapter?.onClickTextCard = {
            if (it != null) {
                val dataSource: TagTextCardListDataSource = TagTextCardListDataSource()
                dataSource.autoRefresh = true
                // The detail screen receives a one-element list holding the clicked card.
                dataSource.textCardList = arrayListOf(it)
                IntentExtraManager.addExtra("DetailTextCardActivity", dataSource)
                val intent = Intent(activity, DetailTextCardActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Scrolls to the top first, then after 100 ms asks the frame to auto-refresh, just as
     * onCreateView does.
     */
    fun forceRefresh() {
        scrollToPosition(0)
        asyncUIDelay({
            ptrFrameLayout?.autoRefresh(false, 1000)
        }, 100L)
    }

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    open fun onRefresh() {
        // The new-notice count is zeroed and GotNewNoticeEvent(0) is posted before the request, so
        // listeners reset even if the request fails.
        NoticeManager.setNewNoticeZero()
        EventBus.getDefault().post(GotNewNoticeEvent(0))
        var firstNoticeId: String? = null
        // The anid cursor is the first entry's notiid; an empty list sends no anid. For a
        // JustNotice list whose first notiid is "n1", the query is {anid: n1, cmt: 1}.
        if (dataSource?.noticeList?.size!! > 0) {
            firstNoticeId = dataSource?.noticeList?.first()?.notiid
        }
        val cmd = HashMap<String, String>()
        if (firstNoticeId != null) {
            cmd.put("anid", firstNoticeId)
        }
        if (dataSource?.listType == NoticeListType.JustNotice) {
            cmd.put("cmt", "1")
        }

        // The request runs inside asyncDispatch. If the body fails to parse, a toast is shown, the
        // header is closed on the UI thread and the callback returns with the lists unchanged.
        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_GetNoticeList, YYHttpRequestUtils.BASE_URL, cmd, onSuccess@{ response: ResponseBody? ->

                val noticeListCard: NoticeList? = try {
                    GsonUtils.getGsonInstance().fromJson<NoticeList>(response?.string(), NoticeList::class.java)
                } catch (e: Exception) {
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                        ptrFrameLayout?.refreshComplete()
                    }
                    return@onSuccess
                }
                // Results are applied inside asyncUI: the parsed notices are inserted into the
                // NoticeManager list that matches listType.
                asyncUI {
                    if (dataSource?.listType == NoticeListType.JustNotice) {
                        noticeListCard?.let {
                            NoticeManager.insertCommentNoticeList(it.noticelist)
                        }
                        // With 15 comment notices after the insert, paging stops. In this file
                        // noMoreData is only ever set to true, so paging stays off for the life of
                        // the fragment.
                        if (NoticeManager.commentNoticeList.size < 20) {
                            onNoMoreData()
                        }
                    }
                    else {
                        noticeListCard?.let {
                            NoticeManager.insertNoticeList(it.noticelist)
                        }
                        // This is the same 20-entry threshold as onCreateView: 19 main notices
                        // after the insert turn paging off.
                        if (NoticeManager.noticeList.size < 20) {
                            onNoMoreData()
                        }
                    }

                    ptrFrameLayout?.refreshComplete()
                    // Rows are redrawn only when the response brought entries; an empty or
                    // unparsed-null list leaves the rows as they were drawn.
                    if (noticeListCard != null && noticeListCard.noticelist.size != 0) {
                        adapter?.notifyDataSetChanged()
                    }
                    // The hint shows only for an empty main list. Every other outcome hides it,
                    // including a comment list that is still empty.
                    if (dataSource?.listType == NoticeListType.Notice && dataSource?.noticeList?.size == 0) {
                        hintTextView?.visibility = View.VISIBLE
                    }
                    else {
                        hintTextView?.visibility = View.GONE
                    }
                }
            }, { e: IOException?, errString: String ->
                asyncUI {
                    // On a network error the header is closed and errString is shown, with both
                    // lists left unchanged.
                    ptrFrameLayout?.refreshComplete()
                    YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                }
            })
        }

    }

    /**
     * The guards run in order: noMoreData, then isLoadingMore. The loading flag is set before
     * onLoadMore, so scroll events that arrive during the request start no second one. The flag is
     * cleared only by onLoadMoreSuccess or onLoadMoreFailed.
     */
    open fun tryLoadMore() {
        if (adapter!!.noMoreData) {
            return
        }
        if (adapter!!.isLoadingMore) {
            return
        }
        adapter!!.isLoadingMore = true
        onLoadMore()
    }

    open fun onLoadMore() {
        // The bnid cursor is the last entry's notiid. cmt=1 marks the comment-only list, as in
        // onRefresh.
        val lastNotice = dataSource?.noticeList?.last()
        var bnid: String? = null
        if (lastNotice != null) {
            bnid = lastNotice.notiid
        }
        val cmd = HashMap<String, String>()
        if (bnid != null) {
            cmd.put("bnid", bnid)
        }
        if (dataSource?.listType == NoticeListType.JustNotice) {
            cmd.put("cmt", "1")
        }


        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_GetNoticeList, YYHttpRequestUtils.BASE_URL, cmd, onSuccess@{ response: ResponseBody? ->

                val noticeListCard: NoticeList? = try {
                    // On a parse failure, only the loading flag is cleared; noMoreData is
                    // untouched, so a later scroll to the end retries.
                    GsonUtils.getGsonInstance().fromJson<NoticeList>(response?.string(), NoticeList::class.java)
                } catch (e: Exception) {
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                        onLoadMoreFailed()
                    }
                    return@onSuccess
                }
                asyncUI {
                    // Captured before the append. With 21 adapter items the new rows start at 20;
                    // after 10 new notices 10 rows are inserted and the footer, now at 30, redrawn.
                    val originLength = adapter!!.itemCount - 1
                    noticeListCard?.let {
                        if (dataSource?.listType == NoticeListType.JustNotice ) {
                            NoticeManager.appendCommentNoticeList(it.noticelist)
                        }
                        else {
                            NoticeManager.appendNoticeList(it.noticelist)
                        }
                    }
                    // The loading flag is cleared before the paging decision. A page of 3 entries,
                    // or a null body, ends paging; a page of 5 keeps it on.
                    onLoadMoreSuccess()
                    if (noticeListCard != null) {
                        if (noticeListCard.noticelist.size < 5) {
                            onNoMoreData()
                        }
                    }
                    else {
                        onNoMoreData()
                    }
                    adapter?.notifyItemRangeInserted(originLength, adapter!!.itemCount - 1 - originLength)
                    adapter?.notifyItemChanged(adapter!!.itemCount - 1)
                }
            }, { e: IOException?, errString: String ->
                asyncUI {
                    // On a network error the loading flag is cleared and noMoreData is untouched,
                    // so the next scroll to the last row retries.
                    YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                    onLoadMoreFailed()
                }
            })
        }
    }

    /**
     * In this file, each call to these three flag setters comes from an asyncUI block, either
     * directly or through tryLoadMore on the scroll listener.
     */
    fun onLoadMoreFailed() {
        adapter!!.isLoadingMore = false
    }

    fun onLoadMoreSuccess() {
        adapter!!.isLoadingMore = false
    }

    fun onNoMoreData() {
        adapter!!.noMoreData = true
    }

    override fun getTitleContent(): String {
        // The two list types have fixed titles. Any other type falls back to the data source's
        // title, or an empty string.
        when (dataSource?.listType) {
            NoticeListType.Notice -> {
                return "消息"
            }
            NoticeListType.JustNotice -> {
                return "评论消息"
            }
            else -> {}
        }
        if (dataSource?.title != null) {
            return dataSource?.title as String
        }
        return ""
    }

    override fun getRightTextViewContent(): String {
        // Only the main list offers the "comments only" text.
        if (dataSource?.listType == NoticeListType.Notice) {
            return "只看评论"
        }
        return ""
    }

    override fun onRightIconClick() {
        // Opens a new NoticeActivity with a JustNotice data source. Its autoRefresh makes that
        // list refresh once when its view is created.
        val dataSource: NoticeFragmentDataSource = NoticeFragmentDataSource()
        dataSource.listType = NoticeListType.JustNotice
        dataSource.autoRefresh = true
        IntentExtraManager.addExtra("NoticeActivity", dataSource)

        val intent = Intent(activity, NoticeActivity::class.java)
        startActivity(intent)
    }

}
