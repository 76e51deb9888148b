/*
 * Shows a list of text cards, reloads it with pull-to-refresh, pages it with load-more, opens a
 * card's detail screen, and offers edit or delete for the book the list belongs to. The inherited
 * dataSource drives everything: it gives the request URL, params, title, book and flags, and it
 * holds textCardList, the list the adapter shows. Each network call runs through asyncDispatch.
 * Its callbacks change textCardList and the adapter only inside asyncUI. Deleting a book updates
 * AccountManager, posts a NewOrEditBookEvent, then leaves the screen.
 */
package com.taltenia.GongMing.UI.Activity.TagCardListPage

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewOrEditBookEvent
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookDataSource
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookMode
import com.taltenia.GongMing.UI.Activity.fragments.CommonCardListFragment
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.gson.GsonUtils

/**
 * Builds on CommonCardListFragment for dataSource, cardListAdapter, mPtrFrameLayout, rootView and
 * the refresh and load-more hooks it overrides.
 */
class TagTextCardListFragment :  CommonCardListFragment()  {
    /**
     * Log tag used by onLoadMore.
     */
    val TAG  = "TagTextCardListFragment"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = super.onCreateView(inflater, container, savedInstanceState)
        view?.findViewById<FrameLayout>(R.id.yy_home_fl_root)?.setBackgroundResource(R.mipmap.blur_lonely_2208h)
        // autoRefresh works as a one-shot flag. It is cleared before the delayed refresh is
        // scheduled, so recreating this view, for example after coming back from the back stack,
        // does not refresh a second time.
        if(dataSource.autoRefresh){
            dataSource.autoRefresh = false
            asyncUIDelay(msecTime = 100L) {
                this.mPtrFrameLayout?.autoRefresh(false, 1000)
            }
        }

        // The swipe-back wrapper is returned in place of the inflated view, and its gesture
        // follows dataSource.enableFragmentBackGesture.
        val swipeBackLayout = this.attachToSwipeBack(view)
        swipeBackLayout.setEnableGesture(dataSource.enableFragmentBackGesture)
        return swipeBackLayout
    }

    override fun getLeftIconDrawable(): Drawable? {
        // The !! throws if the fragment is not attached to a context when the toolbar asks for the
        // icon.
        return context!!.resources.getDrawable(R.mipmap.arrow_left_60_gray)
    }

    override fun onLeftIconClick(){
        // With more than one fragment in the manager, the back arrow pops this one off the back
        // stack. A fragment hosted alone hands the back press to the activity instead.
        if(fragmentManager?.fragments != null && fragmentManager!!.fragments!!.size > 1){
            fragmentManager?.popBackStack()
        }else{
            activity?.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override  fun onRefresh(frame: PtrFrameLayout?) {
        // The request is started off the UI thread. Both callbacks move UI work into asyncUI.
        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(url = dataSource.getHttpURL(), baseUrl = YYHttpRequestUtils.BASE_URL, params = dataSource.getRefreshHttpParams(),
                    successCallback = { rspString: ResponseBody? ->
                        val rspBody = rspString?.string()
                        val textList: TextCardList?
                        try {
                             // If parsing throws, the user sees a retry toast and the spinner
                             // stops, and the current list is kept. Gson returns null for a null
                             // body, which leads to the no-more-data branch below.
                             textList  = GsonUtils.getGsonInstance().fromJson(rspBody, TextCardList::class.java)
                        } catch (e: java.lang.Exception) {
                            asyncUI {
                                YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                                frame?.refreshComplete()
                            }
                            // This return leaves only the success lambda, so the asyncUI block
                            // that updates the list never runs.
                            return@getRequestForRspBody
                        }

                        asyncUI {
                            // A refresh replaces the whole list instead of appending to it. A null
                            // result leaves the old cards in place.
                            if(textList != null){
                                dataSource.textCardList.clear()
                                dataSource.textCardList.addAll(textList.textcardlist);
                            }

                            // A page with fewer than 5 cards, or an empty body, is treated as the
                            // last page. For example, a refresh that returns 3 cards disables
                            // further load-more; a full page turns it on again.
                            if(textList == null || textList.textcardlist.size < 5){
                                onNoMoreData()
                            }else{
                                // Both the dataSource flag and the adapter flag are reset, so the
                                // footer and the paging state agree after a full page.
                                dataSource.noMoreData = false
                                cardListAdapter?.noMoreData = false
                            }
                            // The start position is 0 because a refresh may have changed every
                            // row.
                            notifyDataChanged(0)
                            // Every path through this callback and the failure callback ends the
                            // refresh spinner.
                            frame?.refreshComplete()
                        }
                    },
                    failCallback = { code, errString  ->
                        asyncUI {
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                            frame?.refreshComplete()
                        }
            })
        }
    }

    override fun onLoadMore() {

        // Load-more only runs when an adapter exists and reports at least one item. An empty list
        // issues no request.
        cardListAdapter?.let {
            if(it.getItemCount() > 0) {
                var card = dataSource.textCardList.last()
                Log.v(TAG, "onLoadMore: " + card.feedid)
                asyncDispatch {
                    // The request uses getLoadMoreHttpParams, not the refresh params. The last
                    // card's feedid is only logged here.
                    YYHttpRequestUtils.getRequestForRspBody(url = dataSource.getHttpURL(), baseUrl = YYHttpRequestUtils.BASE_URL, params = dataSource.getLoadMoreHttpParams(),
                        successCallback = { rspString: ResponseBody? ->
                            val rspBody = rspString?.string()
                            val textList:TextCardList?

                            try {
                                textList  = GsonUtils.getGsonInstance().fromJson(rspBody, TextCardList::class.java) as TextCardList

                            } catch (e: java.lang.Exception) {
                                asyncUI {
                                    YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                                    onLoadMoreFailed()
                                }
                                return@getRequestForRspBody
                            }

                            if(textList != null){
                                // A non-empty page is appended. The notify start is the first new
                                // row: 20 cards plus a page of 10 gives size 30, so rows from
                                // index 20 are notified.
                                if(textList.textcardlist.size > 0){
                                    asyncUI {
                                        dataSource.textCardList.addAll(textList.textcardlist)

                                        notifyDataChanged(dataSource.textCardList.size - textList.textcardlist.size)
                                        onLoadMoreSuccess()
                                    }
                                }else{
                                    // An empty page still completes the load-more state before
                                    // paging is turned off, so the footer stops loading.
                                    asyncUI {
                                        onLoadMoreSuccess()
                                        onNoMoreData()
                                    }
                                }
                            }
                        },
                        failCallback = { code, errString  ->
                            asyncUI {
                                // A network failure resets the load-more state and shows the
                                // server's error text.
                                onLoadMoreFailed()
                                YYToast.makeText( UIUtils.getContext(), errString, 1000).show()
                            }

                        })
                }
            }
        }

    }

    override fun onLoadMoreFailed() {
        super.onLoadMoreFailed()
    }

    override fun onLoadMoreSuccess() {
        super.onLoadMoreSuccess()
    }

    /**
     * The toolbar title comes from dataSource.
     */
    override fun getTitleContent(): String {
        return dataSource.getTitle()
    }

    override fun onClickItem(item: BaseTextCard?): Boolean {

        // The base class gets the click first. Only when it returns false does this fragment open
        // the detail screen. Either way the click is reported as handled.
        if(super.onClickItem(item) == false){
            // indexOf gives -1 when the item is not in textCardList, null included.
            dataSource.curIndex = dataSource.textCardList.indexOf(item)
            // The whole dataSource, including curIndex, goes to the detail activity through
            // IntentExtraManager under the key "DetailTextCardActivity".
            IntentExtraManager.addExtra("DetailTextCardActivity", dataSource)
            startActivity(Intent(activity, DetailTextCardActivity::class.java))
        }
        return  true
    }


    /**
     * The more-options icon appears only when the list belongs to a book.
     */
    override fun getRightIconDrawable(): Drawable? {
        val book = dataSource.book

        if(book != null){
            return context?.resources?.getDrawable(R.mipmap.vmore_22_gray_3x)
        }else{
            return null
        }

    }

    override fun onRightIconClick() {
        val book = dataSource?.book

        // The owner of the book gets an action sheet with edit (tag 0) and delete (tag 1). Other
        // users open the book screen read-only.
        if(book != null && book.isMyBook){
            var items:ArrayList<YYActionSheetItem> = ArrayList<YYActionSheetItem>()
            var item = YYActionSheetItem()
            item.title = "编辑文集"
            item.tag = 0
            items.add(item)

            item = YYActionSheetItem()
            item.title = "删除文集"
            item.textColor = Color.RED
            item.tag = 1

            items.add(item)

            val actionSheet: YYActionSheet = YYActionSheet(UIUtils.getContext(), items)
            actionSheet.onClickActionSheetItem = onClickActionSheetItem@{
                // The sheet reports the tapped item, and its tag picks the action.
                when(it.tag){
                    0 -> {
                        //编辑文集
                        var bookDataSource = NewBookDataSource()
                        bookDataSource.book = this.dataSource.book
                        // NEWOREDIT mode opens the book screen for editing the existing book.
                        bookDataSource.mode = NewBookMode.NEWOREDIT

                        openBookViewWithDataSource(bookDataSource)
                        return@onClickActionSheetItem
                    }

                    1 -> {
                        //删除文集
                        if(this.dataSource.book!!.cardcnt <= 0){
                            this.doDeleteCurrentBook()
                        }else{
                            var items:ArrayList<YYActionSheetItem> = ArrayList<YYActionSheetItem>()
                            var item = YYActionSheetItem()
                            item.title = "确认删除(文集内所有文字也将被删除)"
                            item.textColor = Color.RED
                            item.tag = 100
                            items.add(item)

                            var actionSheet: YYActionSheet = YYActionSheet(UIUtils.getContext(), items)
                            // Only the confirm item (tag 100) deletes. Any other tag does nothing.
                            actionSheet.onClickActionSheetItem = {
                                when(it.tag){
                                    100 -> {
                                        this.doDeleteCurrentBook()
                                    }

                                    else -> {}
                                }
                            }
                            actionSheet.showInView(rootView)
                        }
                        return@onClickActionSheetItem
                    }
                }
            }

            actionSheet.showInView(rootView)
        }else{
            var bookDataSource = NewBookDataSource()
            bookDataSource.book = this.dataSource.book
            // VIEW mode opens the same book screen read-only.
            bookDataSource.mode = NewBookMode.VIEW
            openBookViewWithDataSource(bookDataSource)
        }
    }

    fun openBookViewWithDataSource(bookDataSource: NewBookDataSource) {
        // The data source is registered under the key "NewBookActivity" before that activity
        // starts.
        IntentExtraManager.addExtra("NewBookActivity", bookDataSource)
        startActivity(Intent(activity, NewBookActivity::class.java))

    }

    fun doDeleteCurrentBook() {
        // The loading dots appear before the request, and both callbacks hide them.
        showDotloading(true)
        asyncDispatch {
            val bookid = dataSource?.book?.bookid
            // The request body holds only the bookid, so a capacity of 2 is enough.
            var params = HashMap<String, Any?>(2)
            params.put("bookid", bookid)

            // The success callback does not read the response body. It removes the book from
            // AccountManager on the callback thread and then updates the UI.
            YYHttpRequestUtils.postRequestForRspBody(url = YYHttpRequestUtils.url_DeleteBook, baseUrl = YYHttpRequestUtils.BASE_URL, params = params,
                successCallback = { rspString: ResponseBody? ->
                    AccountManager.getSharedInstance().deleteBook(dataSource?.book)
                    // 发个消息. 新建或编辑文集
                    asyncUI {
                        // The event carries the deleted book so that subscribers elsewhere can
                        // update. The !! throws if the book has become null by then.
                        val deleteEvent = NewOrEditBookEvent(dataSource?.book!!)
                        EventBus.getDefault().post(deleteEvent)
                        showDotloading(false)
                        // This screen shows a book that no longer exists, so it closes before the
                        // confirmation toast.
                        activity?.onBackPressed()

                        YYToast.makeText(UIUtils.getContext(), "已删除文集", 1000).show()
                    }
                },
                failCallback = { code, errString  ->
                    asyncUI {
                        showDotloading(false)
                        YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                    }
                })



        }
    }
}
