/*
 * Runs a search screen that sends a typed query to the search endpoint, either as a card search or
 * a user search depending on the selected tab, and shows the results in one of two RecyclerViews.
 * onCreateView wires up the layouts, scroll listeners, adapters, tab switches, the cancel button
 * and the keyboard search action. The search action goes through onSearch, which shows the loading
 * dots and calls searchCard or searchUser. Those run the HTTP request inside asyncDispatch, parse
 * the body with Gson, then use asyncUI to change the shared data-source lists and notify the
 * adapters. Card paging depends on the isLoadingMore and noMoreData flags of cardListDataSource,
 * and a pause event from the detail page scrolls the card list back to the card that page last
 * showed.
 */
package com.taltenia.GongMing.UI.Activity.Search

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.DetailTextCardListPauseEvent
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Beans.UserList
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListAdapter
import com.taltenia.GongMing.UI.Activity.Home.HomeTextCardListLayout
import com.taltenia.GongMing.UI.Activity.Home.SnapCenterHelper
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListAdapter
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListDataSource
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListType
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.umeng.analytics.MobclickAgent

import java.io.IOException

import okhttp3.ResponseBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onEditorAction

import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

/**
 * Implements ItemInteractInterface so that clicks inside the card adapter come back to
 * onClickCardJumpButton and onClickItem here.
 */
class YYSearchFragment : YYTitleFragment(), HomeTextCardListAdapter.ItemInteractInterface {

    /**
     * Also serves as the container that showDotloading attaches the loading view to.
     */
    var rootView: ViewGroup? = null

    private var cancelButton: TextView? = null
    private var searchEditText: EditText? = null

    private var cardRecyclerView: RecyclerView? = null
    private var cardLayoutManager: LinearLayoutManager? = null
    private var cardAdapter: HomeTextCardListAdapter? = null
    private var cardTab: TextView? = null

    private var userRecyclerView: RecyclerView? = null
    private var userLayoutManager: LinearLayoutManager? = null
    private var userAdapter: UserListAdapter? = null
    private var userTab: TextView? = null

    private var dotLoadingView: YYDotLoading? = null
    /**
     * Its textCardList is the same list instance given to cardAdapter, so the searches change this
     * list in place and then notify the adapter.
     */
    private var cardListDataSource = TagTextCardListDataSource()
    /**
     * Given the Search type in onCreateView, and read by userAdapter through its dataSource
     * property.
     */
    private var userListDataSource = UserListDataSource()

    /**
     * Chooses which search onSearch runs. It starts on cards and only the two tab click handlers
     * change it.
     */
    private var searchType: Int = SearchType_Card

    companion object{
        val SearchType_Card = 0
        val SearchType_User = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_search, container, false) as ViewGroup
        cardRecyclerView = rootView?.findViewById(R.id.search_card_list)
        userRecyclerView = rootView?.findViewById(R.id.search_user_list)

        // Cards scroll horizontally, and SnapCenterHelper is attached further down. Users are
        // shown in a plain vertical list.
        cardLayoutManager = HomeTextCardListLayout(context)
        cardLayoutManager?.orientation = LinearLayout.HORIZONTAL
        cardRecyclerView?.layoutManager = cardLayoutManager

        userLayoutManager = LinearLayoutManager(context)
        userLayoutManager?.orientation = LinearLayout.VERTICAL
        userRecyclerView?.layoutManager = userLayoutManager

        // Asks for the next page when scrolling changes state while the last item is visible and
        // the list holds more than 2 items. For example, with 11 items a last visible position of
        // 10 triggers it, and a position of 9 does not.
        cardRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                val adapterItemCount = recyclerView!!.adapter.itemCount
                if(adapterItemCount > 2){
                    val lastVisibleItemPosition = cardLayoutManager?.findLastVisibleItemPosition()
                    val visibleCount = cardLayoutManager!!.childCount
                    if(lastVisibleItemPosition == adapterItemCount - 1){
                        if(visibleCount > 0 ){
                            // This check is repeated inside tryCardLoadMore, which also checks
                            // noMoreData before it sets the flag.
                            if(!cardListDataSource.isLoadingMore){
                                tryCardLoadMore()
                            }
                        }
                    }
                }
            }
        })
        // Same trigger as for cards, but the busy check reads the adapter's isLoadingMore instead
        // of a data-source flag.
        userRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                val adapterItemCount = recyclerView!!.adapter.itemCount
                if(adapterItemCount > 2){
                    val lastVisibleItemPosition = userLayoutManager?.findLastVisibleItemPosition()
                    val visibleCount = userLayoutManager!!.childCount
                    if(lastVisibleItemPosition == adapterItemCount - 1){
                        if(visibleCount > 0 ){
                            if(userAdapter != null && !userAdapter!!.isLoadingMore){
                                tryUserLoadMore()
                            }
                        }
                    }
                }
            }
        })

        //card adapter
        cardAdapter = HomeTextCardListAdapter(cardListDataSource.textCardList)
        cardAdapter?.interactInterface = this
        cardRecyclerView?.adapter = cardAdapter
        //user adapter
        userListDataSource.type = UserListType.Search
        userAdapter = UserListAdapter()
        userAdapter?.dataSource = userListDataSource
        // The user list starts with noMoreData set, so tryUserLoadMore returns at its first check
        // unless something clears the flag.
        userAdapter?.noMoreData = true
        userRecyclerView?.adapter = userAdapter
        // A null user is ignored. Otherwise the user is handed over through IntentExtraManager
        // under the "UserCenterActivity" key before that activity starts.
        userAdapter?.onClickAvatar = { user: User? ->
            user?.let {it1->
                IntentExtraManager.addExtra("UserCenterActivity",it1)
                val intent = Intent(activity, UserCenterActivity::class.java)
                startActivity(intent)
            }
        }

        SnapCenterHelper().attachToRecyclerView(cardRecyclerView)

        cardTab = rootView?.findViewById(R.id.search_tab_card)
        userTab = rootView?.findViewById(R.id.search_tab_user)

        // Acts only when the tab actually changes. The card list is made visible before it fades
        // in, and the user list is set to GONE only when its 200 ms fade-out ends. No search runs
        // again, so each list keeps its last results.
        cardTab?.onClick {
            if(searchType != SearchType_Card){
                searchType = SearchType_Card

                cardTab?.setTextColor(UIUtils.getColor(R.color.basicBlue))
                userTab?.setTextColor(UIUtils.getColor(R.color.lightGray))
                cardRecyclerView?.visibility = View.VISIBLE
                fadeAnimation(cardRecyclerView,0.0f,1.0f,200, null)
                fadeAnimation(userRecyclerView,1.0f,0.0f,200, { userRecyclerView?.visibility = View.GONE})

            }
        }
        // Mirror of the card tab: the user list becomes visible first and the card list is hidden
        // when its fade ends.
        userTab?.onClick {
            if(searchType != SearchType_User){
                searchType = SearchType_User

                cardTab?.setTextColor(UIUtils.getColor(R.color.lightGray))
                userTab?.setTextColor(UIUtils.getColor(R.color.basicBlue))
                userRecyclerView?.visibility = View.VISIBLE
                fadeAnimation(cardRecyclerView,1.0f,0.0f,200, { cardRecyclerView?.visibility = View.GONE})
                fadeAnimation(userRecyclerView,0.0f,1.0f,200, null)

            }
        }



        cancelButton = rootView?.findViewById(R.id.yy_search_cancel)
        // The keyboard is closed before the host activity finishes.
        cancelButton?.onClick {
            closeKeyBoard()
            activity?.finish()
        }

        searchEditText = rootView?.findViewById(R.id.search_input_text)
        // Reacts only to the IME search action. The text is trimmed, so empty or whitespace-only
        // input starts no search.
        searchEditText?.onEditorAction { btn,actionId,event ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH ){
                val searchWord = searchEditText?.text?.toString()?.trim()
                if(searchWord != null && searchWord.isNotBlank()){
                    onSearch(searchWord)
                }
            }
        }

        // Logs one analytics event each time the view is created.
        MobclickAgent.onEvent(ContextUtils.appContext,"EnterSearchPage");
        return rootView
    }

    /**
     * Closes the keyboard and shows the loading dots, then sends the word to whichever search the
     * current searchType selects.
     */
    fun onSearch(searchWord: String) {
        closeKeyBoard()
        showDotloading(true)
        if(searchType == SearchType_Card){
            searchCard(searchWord)
        }else{
            searchUser(searchWord)
        }
    }

    fun searchCard(searchWord: String) {
        // The word is stored on the data source before getRefreshHttpParams reads the request
        // parameters from it.
        cardListDataSource.searchWord = searchWord
        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_Search, YYHttpRequestUtils.BASE_URL, cardListDataSource.getRefreshHttpParams(),
                    { rspBody: ResponseBody? ->
                        val cardList: TextCardList?
                        try {
                            // If parsing throws, the loading view is hidden, a toast is shown and
                            // the callback returns early. The current list stays as it was.
                            cardList = GsonUtils.gsonInstance.fromJson<TextCardList>(rspBody?.string(), TextCardList::class.java)
                        }catch (e: Exception){
                            asyncUI {
                                showDotloading(false)
                                YYToast.makeText(UIUtils.getContext(),"Sorry, 请重试", 1000).show()
                            }
                            return@getRequestForRspBody
                        }
                        asyncUI {
                            // The old results are cleared on the UI thread before the new ones are
                            // added. A null parse result leaves the list empty.
                            cardListDataSource.textCardList.clear()
                            cardList?.let {
                                cardListDataSource.textCardList.addAll(it.textcardlist)
                            }
                            // A first page with fewer than 10 cards ends paging. For example, 7
                            // results set noMoreData, while 10 results clear both flags again so a
                            // new search can page after an earlier search had ended.
                            if(cardListDataSource.textCardList.size < 10){
                                onCardNoMoreData()
                            }else{
                                cardListDataSource.noMoreData = false
                                cardAdapter?.noMoreData = false
                            }
                            // Hands the refreshed list to the adapter with index 0.
                            cardAdapter?.updateDataList(cardListDataSource.textCardList,0)
                            showDotloading(false)
                        }
                    },
                    { iex: IOException?, errString: String ->
                        asyncUI {
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                            showDotloading(false)
                        }
                    })
        }

        MobclickAgent.onEvent(ContextUtils.appContext,"DoSearch_Card");
    }

    fun searchUser(searchWord: String) {
        userListDataSource.searchWord = searchWord
        asyncDispatch {
            // Request parameters come from the refreshParams property, read after searchWord has
            // been set.
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_Search, YYHttpRequestUtils.BASE_URL, userListDataSource.refreshParams,
                    { rspBody: ResponseBody? ->
                        val userList: UserList?
                        try {
                            userList = GsonUtils.gsonInstance.fromJson<UserList>(rspBody?.string(), UserList::class.java)
                        }catch (e: Exception){
                            asyncUI {
                                YYToast.makeText(UIUtils.getContext(),"Sorry, 请重试", 1000).show()
                                showDotloading(false)
                            }
                            return@getRequestForRspBody
                        }
                        asyncUI {
                            // A null parse result keeps the previous users, whereas the card
                            // search clears its list.
                            userList?.let {
                                userListDataSource.userList?.clear()
                                userListDataSource.userList?.addAll(it.userlist)
                            }
                            showDotloading(false)
                            // The whole user list is redrawn, because its contents were replaced.
                            userAdapter?.notifyDataSetChanged()
                        }
                    },
                    { iex: IOException?, errString: String ->
                        asyncUI {
                            showDotloading(false)
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                        }
                    })
        }

        MobclickAgent.onEvent(ContextUtils.appContext,"DoSearch_User");

    }

    /**
     * isLoadingMore is set before the request starts, so repeated scroll events lead to a single
     * request. onCardLoadMoreSuccess or onCardLoadMoreFailed clears it again.
     */
    fun tryCardLoadMore(){
        if (!cardListDataSource!!.noMoreData) {
            if (!cardListDataSource!!.isLoadingMore) {
                cardListDataSource!!.isLoadingMore = true
                onCardLoadMore()
            }
        }

    }
    fun onCardLoadMore() {
        asyncDispatch {
            // The next-page parameters come from the data source's load-more parameters.
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_Search, YYHttpRequestUtils.BASE_URL, cardListDataSource!!.getLoadMoreHttpParams()!!,
                    { rspBody: ResponseBody? ->
                        var cardList: TextCardList? = null
                        try {
                            cardList = GsonUtils.gsonInstance.fromJson<TextCardList>(rspBody?.string(), TextCardList::class.java)
                        }catch (e: Exception){
                            asyncUI {
                                YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                                onCardLoadMoreFailed()
                            }
                            return@getRequestForRspBody
                        }
                        // This is the index of the load-more item before the new page is appended.
                        // With 10 cards, count is 10. After 10 more arrive, cards 10 to 19 are
                        // inserted before it (20 - 10 = 10 items).
                        val count = cardAdapter!!.itemCount -1
                        asyncUI {
                            // The busy flag is cleared before the new cards are appended.
                            onCardLoadMoreSuccess()
                            cardList?.let {
                                cardListDataSource.textCardList!!.addAll(it.textcardlist)
                            }
                            // Paging ends when the page holds fewer than 10 cards or parsing gave
                            // null.
                            if(cardList != null){
                                if(cardList!!.textcardlist.size < 10){
                                    onCardNoMoreData()
                                }
                            }else{
                                onCardNoMoreData()
                            }
                            // With a short page of 4 cards on 10, the size becomes 14, so 14 - 10
                            // = 4 items are inserted at position 10 and noMoreData is already set.
                            cardAdapter?.let { it.notifyItemRangeInserted(count, cardListDataSource.textCardList.size - count) }
                        }
                    },
                    { iex: IOException?, errString: String ->
                        asyncUI {
                            // On a network error only the busy flag is cleared, so a later scroll
                            // to the end can try the same page again.
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                            onCardLoadMoreFailed()
                        }
                    })
        }
    }

    fun onUserLoadMore() {
    }
    fun onCardLoadMoreFailed(){
        cardListDataSource.isLoadingMore = false
    }
    fun onCardLoadMoreSuccess(){
        cardListDataSource.isLoadingMore = false
    }
    /**
     * Keeps two flags in step: the data-source flag that tryCardLoadMore checks and the adapter's
     * flag.
     */
    fun onCardNoMoreData(){
        cardListDataSource.noMoreData = true
        cardAdapter?.noMoreData = true
    }

    /**
     * Uses the adapter's flags in the same order as tryCardLoadMore uses the data-source flags: it
     * stops when there is no more data or a load is already running.
     */
    fun tryUserLoadMore(){
        if (!userAdapter!!.noMoreData) {
            if (!userAdapter!!.isLoadingMore) {
                userAdapter!!.isLoadingMore = true
                onUserLoadMore()
            }
        }

    }
    fun onUserLoadMoreFailed(){
        userAdapter!!.isLoadingMore = false
    }
    fun onUserLoadMoreSuccess(){
        userAdapter!!.isLoadingMore = false
    }
    fun onUserNoMoreData(){
        userAdapter?.noMoreData = true
    }


    /**
     * Each show cancels the loading view still up and replaces the stored reference with a new one.
     * Hiding cancels it and drops the reference, so a second hide cancels nothing.
     */
    fun showDotloading(show: Boolean){
        if(show){
            dotLoadingView?.cancel(true)
            dotLoadingView = YYDotLoading(context)
            dotLoadingView?.setBgTransParent(false)
            // The new loading view is attached to rootView, and the earlier one was already
            // cancelled above, so at most one is tracked at a time.
            dotLoadingView?.startLoading(rootView)
        }else{
            dotLoadingView?.cancel(true)
            dotLoadingView = null
        }
    }

    /**
     * Opens the card's jumpurl in the web page activity by passing a data source through
     * IntentExtraManager. A card with no jumpurl does nothing.
     */
    override fun onClickCardJumpButton(textCard: BaseTextCard?) {
        textCard?.jumpurl?.let {
            var dataSource = YYWebPageDataSource()
            dataSource.url = it
            IntentExtraManager.addExtra("YYWebPageActivity",dataSource)
            startActivity(Intent(activity, YYWebPageActivity::class.java))
        }
    }

    /**
     * A card with a non-empty jumpurl and an empty jumpbuttontext goes straight to the web page. A
     * null jumpbuttontext fails the isEmpty() == true check, so that card goes to the detail page
     * instead. The method returns true on every path.
     */
    override fun onClickItem(textCard: BaseTextCard?): Boolean {
        textCard?.let {
            if((it.jumpurl?.isNotEmpty() == true) && (it.jumpbuttontext?.isEmpty() == true)){
                openWebPage(it.jumpurl!!)
                return true
            }
        }
        // indexOf gives -1 for a null card or one not in the list, and onDetailListPause then
        // skips the scroll.
        cardListDataSource.curIndex = cardListDataSource.textCardList.indexOf(textCard)
        // The whole card data source, including curIndex, is handed to the detail page. This is
        // how the detail page's position gets back here through curIndex.
        IntentExtraManager.addExtra("DetailTextCardActivity",cardListDataSource)
        startActivity(Intent(activity, DetailTextCardActivity::class.java))
        return true
    }
    private fun openWebPage(url: String){
        var dataSource = YYWebPageDataSource()
        dataSource.url = url
        IntentExtraManager.addExtra("YYWebPageActivity",dataSource)
        startActivity(Intent(activity, YYWebPageActivity::class.java))
    }

    /**
     * The 1 px smooth scroll after the jump starts a real scroll, so the scroll listener sees
     * state changes and can ask for more cards if the target is the last item.
     */
    fun scrollToPosition(position: Int) {
        cardRecyclerView?.scrollToPosition(position)
        cardRecyclerView?.smoothScrollBy(1,0)
    }

    /**
     * Prefers the first fully visible card, then the first partly visible one, and falls back to
     * 0. For example, with only cards 3 and 4 partly on screen it returns 3.
     */
    fun getCurrentCardPosition(): Int {
        val layoutManager = cardRecyclerView?.layoutManager as LinearLayoutManager?
        val curIndex = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
        if(curIndex >= 0 ){
            return curIndex
        }
        val curVisibleIndex = layoutManager?.findFirstVisibleItemPosition() ?: -1
        return if(curVisibleIndex >= 0){
            curVisibleIndex
        } else 0
    }

    fun notifyCardDataChanged(index: Int){
        cardAdapter?.updateDataList(cardListDataSource.textCardList,index)
    }


    /**
     * Delivered on the main thread, because it touches views and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDetailListPause(event: DetailTextCardListPauseEvent){
        if(cardAdapter != null && cardListDataSource.curIndex >= 0){
            if(getCurrentCardPosition() != cardListDataSource.curIndex){
                // When the detail page moved past the cards the adapter already shows, for example
                // curIndex 12 with itemCount 10, the list is updated from index 10 first so that
                // position 12 exists before the scroll.
                if(cardListDataSource.curIndex >=  cardAdapter!!.itemCount){
                    notifyCardDataChanged(cardAdapter!!.itemCount)
                }
                scrollToPosition(cardListDataSource.curIndex)
            }
        }
    }

}
