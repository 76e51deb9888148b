/*
 * Shows the home feed as a card list whose data is FeedManager's shared feed list, and restores
 * the last scroll position from FeedManager.curIndex when the view is rebuilt. Pull-to-refresh
 * posts an empty body to the feeds endpoint off the UI thread, parses the reply into a
 * TextCardList, replaces the memory and local feeds with it, then on the UI thread resets paging,
 * redraws and clears the new-feeds count. Load-more sends the last card's feedid as "ltid" and
 * appends the returned page. A first-use hint with a repeating slide animation shows while
 * FeedManager.localFeedsCount is not positive.
 */
package com.taltenia.GongMing.UI.Activity.Home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.HomePageForceRefresh
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewFeedsCountEvent
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.fragments.CommonCardListFragment
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.RightArrowSpan
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.slideRightHintAnimation
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

class HomeFragment : CommonCardListFragment() {

    val TAG = "HomeFragment"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         dataSource = TagTextCardListDataSource()
       // The data source holds a reference to FeedManager.feedsList, so later appends and
       // refreshes there are also seen through dataSource and the detail page it is handed to.
       dataSource.textCardList = FeedManager.feedsList
       dataSource.isFeeds = true
        // Each time scrolling stops, the visible card position is saved in FeedManager so a
        // recreated view can scroll back to it.
        this.onScrollStopped = {
            FeedManager.curIndex = getCurrentCardPosition()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = super.onCreateView(inflater, container, savedInstanceState)
        // The whole list is loaded from index 0 before any scroll, so the restored position exists
        // in the adapter.
        notifyDataChanged(0)
        // Restores only when curIndex lies strictly between 0 and the list size; with 10 cards,
        // curIndex 3 scrolls to card 3, while 0 needs no scroll and 10 is out of range and
        // skipped.
        if ((dataSource.textCardList.size > 0) && (FeedManager.curIndex != null) && FeedManager.curIndex!! > 0 && FeedManager.curIndex!! < dataSource.textCardList.size) {
            scrollToPosition(FeedManager.curIndex!!)
        }

        return v
    }

    //refresh相关
    override fun onRefresh(frame: PtrFrameLayout?) {
        asyncDispatch {
            MobclickAgent.onEvent(ContextUtils.getAppContext(), "HomeRefresh")
            // The empty body carries no "ltid" cursor, unlike the load-more request.
            val jsonBody = HashMap<String, Any>()

            YYHttpRequestUtils.postRequestForRspBody(
                YYHttpRequestUtils.url_GetFeeds, YYHttpRequestUtils.BASE_URL, jsonBody,
                { response ->
                    val bodyStr = response?.string()
                    // Stays nullable because Gson returns null for a null or empty body, and that
                    // case must skip the feed replacement below.
                    var list: TextCardList? = null
                    try {
                        list = GsonUtils.getGsonInstance().fromJson(bodyStr, TextCardList::class.java)
                    } catch (e: Exception) {
                        //服务端有问题
                        asyncUI {
                            YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                            frame?.refreshComplete()
                        }
                        // A body that fails to parse shows a toast, ends the refresh indicator and
                        // leaves the current feeds untouched.
                        return@postRequestForRspBody
                    }
                    if (list != null) {
                        // The refreshed page replaces the feeds in memory and in local storage.
                        FeedManager.refreshMemoryFeeds_fully(list.textcardlist)
                         FeedManager.refreshLocalFeedList_fully(list.textcardlist)
                    }
                    asyncUI {
                        if (list != null) {
                            // Paging starts over after a refresh (an empty page or the detail
                            // pager may have ended it), unless the page has fewer than 5 cards,
                            // which is taken to mean there is no more data to load.
                            dataSource.noMoreData = false
                            dataSource.isLoadingMore = false
                            cardListAdapter?.noMoreData = false
                            if (list.textcardlist.size < 5) {
                                onNoMoreData()
                            }
                        }

                        // Notifies from index 0 because the whole list was replaced.
                        notifyDataChanged(0)

                        frame?.refreshComplete()

                        // The count and the NewFeedsCountEvent(0) posted below both go to zero, so
                        // subscribers showing a new-feeds count can clear it.
                        FeedManager.newFeedsCount = 0
                        asyncUIDelay({
                            rootView?.invalidate()
                        }, 600)
                        EventBus.getDefault().post(NewFeedsCountEvent(0))
                    }
                },
                { e, errString ->
                    asyncUI {
                        YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                        frame?.refreshComplete()
                    }
                }
            )
        }
    }

    //loadMore相关
    override fun onLoadMore() {
        // Returns early when the adapter shows no items; otherwise the last card in
        // FeedManager.feedsList gives the paging cursor.
        if ((cardListAdapter?.itemCount ?: 0) <=0) {
            return
        }
        Log.v("onLoadMore", "onLoadMore: ${FeedManager.feedsList.last().feedid}")

        asyncDispatch {
            val jsonBody = hashMapOf(
                "ltid" to FeedManager.feedsList.last().feedid!!
            )

            YYHttpRequestUtils.postRequestForRspBody(
                YYHttpRequestUtils.url_GetFeeds, YYHttpRequestUtils.BASE_URL, jsonBody,
                { response ->
                    val bodyStr = response?.string()
                    val list: TextCardList
                    try {
                        list = GsonUtils.getGsonInstance().fromJson(bodyStr, TextCardList::class.java)
                    } catch (e: Exception) {
                        //服务端有问题
                        asyncUI {
                            YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                            onLoadMoreFailed()
                        }
                        return@postRequestForRspBody
                    }
                    // An empty page ends paging through onNoMoreData instead of appending.
                    if (list.textcardlist.size > 0) {
                        asyncUI {
                            FeedManager.appendFeedsList(list.textcardlist)
                            // Notifies from the first appended card; with 20 cards and a page of
                            // 10, the size becomes 30 and notification starts at 30 - 10 = 20.
                            notifyDataChanged(FeedManager.feedsList.size - list.textcardlist.size)
                            onLoadMoreSuccess()
                        }

                    } else {
                        asyncUI {
                            onNoMoreData()
                        }
                    }
                },
                { e, errString ->
                    asyncUI {
                        onLoadMoreFailed()
                        YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                    }
                }
            )
        }
    }

    override fun onLoadMoreFailed() {
        super.onLoadMoreFailed()
    }



    override fun onLoadMoreSuccess() {
        super.onLoadMoreSuccess()
    }

    //UI  相关

    override fun getTitleContent(): String {
        // Uses the "CMD_HomePageTitle" command value, falling back to the home_nav_title string.
        return CMDManager.getSharedInstance().stringValueForCMD(
            "CMD_HomePageTitle",
            getString(R.string.home_nav_title)
        )
    }

    /**
     * When the base class does not handle the click, opens the detail page instead; the result is
     * always true.
     */
    override fun onClickItem(textCard: BaseTextCard?): Boolean {
        if (!super.onClickItem(textCard)) {
            // indexOf gives -1 when the card is not in the shared feed list.
            dataSource.curIndex = FeedManager.feedsList.indexOf(textCard)
            // The data source, with its current index, is passed to DetailTextCardActivity through
            // IntentExtraManager, not through the Intent.
            IntentExtraManager.addExtra("DetailTextCardActivity", dataSource)
            startActivity(Intent(activity, DetailTextCardActivity::class.java))
        }
        return true
    }

    override fun notifyDataChanged(notifyStartIndex: Int) {
        // The adapter always gets FeedManager.feedsList, whatever list the data source holds.
        cardListAdapter?.updateDataList(FeedManager.feedsList, notifyStartIndex)
        updateHint()
    }

    //是否展示新手引导
    private fun updateHint() {

        if (FeedManager.localFeedsCount <= 0) {
            // The GONE check keeps each data change from resetting the text and starting the
            // animations again while the hint is already visible.
            if (hintWrapper?.visibility == View.GONE) {
                val content = "「右划刷新」\n\n查看你「关注的作者」和「系统推荐」的内容"

                val spannableString = SpannableString(content)
                // The arrow span covers only the first two characters of the hint text.
                spannableString.setSpan(
                    RightArrowSpan(Color.WHITE, 12), 0, 2,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                hintTextView?.text = spannableString
                hintWrapper?.visibility = View.VISIBLE

                // Schedules three animation runs at 0, 2000 and 4000 ms, since each start is i *
                // (1200 + 800) ms.
                for (i in 0 until 3) {
                    //执行三次动画
                    asyncUIDelay({
                        slideRightHintAnimation(hintSlideImage, UIUtils.sp2px(-40), UIUtils.sp2px(40), 1200, 0, 800,
                            {

                            }
                        )
                    }, i * (1200L + 800))
                }
            }
        } else {
            hintWrapper?.visibility = View.GONE
        }
    }

    /**
     * Runs on the main thread, so the refresh can start from whatever thread posts
     * HomePageForceRefresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveForceRefreshEvent(event: HomePageForceRefresh) {
        forceRefresh()
    }
}
