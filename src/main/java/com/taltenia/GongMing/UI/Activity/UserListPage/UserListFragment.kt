/*
 * A fragment that shows a paged list of users fetched over HTTP, with pull-to-refresh and
 * load-more on scroll. onCreateView wires a RecyclerView, a pull-to-refresh frame and a
 * UserListAdapter around the dataSource field, which has to be set before the view is created
 * because the requests force-unwrap its URL and parameters. A pull gesture calls onRefresh, which
 * replaces the user list. Scrolling to the last row calls tryLoadMore and then onLoadMore, which
 * appends a page. The adapter's isLoadingMore and noMoreData flags gate paging, and every request
 * path ends by clearing the loading flag or ending the refresh on the UI thread.
 */
package com.taltenia.GongMing.UI.Activity.UserListPage

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.UserList
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.header.StoreHouseHeader
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

import bramenix.kyle.library_third.gson.GsonUtils

class UserListFragment: YYTitleFragment() {
    /**
     * These fields stay null until onCreateView runs. Most code reaches them with safe calls, but
     * tryLoadMore and the load-more callbacks force-unwrap the adapter.
     */
    var rootView: ViewGroup? = null
    var recyclerView: RecyclerView? = null
    var ptrFrameLayout: PtrFrameLayout? = null
    var layoutManager: LinearLayoutManager? = null
    var dataSource: UserListDataSource? = null
    var adapter: UserListAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_userlist, container, false) as ViewGroup


        // Only a Search list goes without a back button; a null dataSource is not Search, so it
        // gets one.
        if (dataSource?.type != UserListType.Search) {
            addBackButton = true
        }
        addTitleViewToRoot(rootView!!)

        recyclerView = rootView?.findViewById(R.id.ul_recyclerview)
        // The !! throws if the inflated layout has no view with this id.
        ptrFrameLayout = rootView?.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)!!
        layoutManager = LinearLayoutManager(context)


        recyclerView?.layoutManager = layoutManager
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // This runs on scroll-state changes, not on every scrolled pixel. For example, with 21
            // adapter items and position 20 as the last visible one, it asks for the next page.
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                // We only support load more when last is shown.
                val adapterItemCount = recyclerView?.adapter?.itemCount!!
                // A list of two or fewer items never triggers load-more.
                if (adapterItemCount > 2) {
                    val lastItemPosition = layoutManager?.findLastVisibleItemPosition()
                    val childCount = layoutManager?.childCount!!
                    if (lastItemPosition != null && lastItemPosition == adapterItemCount - 1 && childCount > 0) {
                        // A null adapter also returns here, since null != false is true.
                        // tryLoadMore repeats this check.
                        if (adapter?.isLoadingMore!= false) {
                            return
                        }
                        tryLoadMore()
                    }
                }
            }
        })


        adapter = UserListAdapter()
        adapter?.dataSource = dataSource
        // The tapped user goes through IntentExtraManager under the "UserCenterActivity" key; the
        // Intent itself carries no extras.
        adapter?.onClickAvatar = { user ->
            if (user != null) {
                IntentExtraManager.addExtra("UserCenterActivity", user )

                val intent = Intent(activity, UserCenterActivity::class.java)
                startActivity(intent)
            }
        }
        recyclerView?.adapter = this.adapter

        ptrFrameLayout?.attachToRecyclerView(recyclerView)
        val header = StoreHouseHeader(context)
        header.setPadding(0, UIUtils.dip2Px(10), 0, 0)
        header.initWithStringArray(R.array.pullRefreshRect)
        header.setTextColor(R.color.basicGray)

        // Set Header
        ptrFrameLayout?.setDurationToCloseHeader(3000)
        ptrFrameLayout?.setHeaderView(header, true)
        // Registering the header as a UI handler lets it follow the pull; the second handler below
        // has empty callbacks and reacts to nothing.
        ptrFrameLayout?.addPtrUIHandler(header)
        ptrFrameLayout?.addPtrUIHandler(object : PtrUIHandler {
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

        ptrFrameLayout?.setPtrHandler(object: PtrHandler {
            // Returns true for every pull, so this handler adds no condition of its own before a
            // refresh starts.
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return true
            }

            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                onRefresh()
            }

        })

        // The flag is cleared before scheduling, so a later onCreateView does not refresh again.
        if (dataSource != null && dataSource?.autoRefresh == true) {
            dataSource?.autoRefresh = false
            // The lambda is posted and runs on the UI thread 100 ms later, after onCreateView has
            // returned.
            asyncUIDelay ({
                ptrFrameLayout?.autoRefresh(false, 1000)
            }, 100)
        }

        return attachToSwipeBack(rootView)
    }

    /**
     * The request is started off the UI thread. A null dataSource, httpURL or refreshParams throws
     * there through the !! instead of ending the refresh. Each outcome ends the pull-to-refresh
     * animation on the UI thread.
     */
    fun onRefresh() {
        asyncDispatch  {
            YYHttpRequestUtils.getRequestForRspBody(dataSource?.httpURL!!,
                    YYHttpRequestUtils.BASE_URL,
                    dataSource?.refreshParams!!,
                    { responseBody ->
                        var ret: UserList? = null
                        try {
                            // A null body gives a null string, and Gson returns null for null
                            // input, so ret stays null without an exception.
                            val str = responseBody?.string()
                            ret = GsonUtils.getGsonInstance().fromJson(str, UserList::class.java)
                        } catch (e: Exception) {
                            //Load Failed
                            asyncUI {
                                YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                                ptrFrameLayout?.refreshComplete()
                            }

                            return@getRequestForRspBody
                        }

                        asyncUI {
                            // When ret is null, the old users and the noMoreData flag are kept,
                            // but the refresh still completes and the list is rebound.
                            if (ret != null) {
                                dataSource?.userList?.clear()
                                dataSource?.userList?.addAll(ret.userlist)
                                // A refresh that returns fewer than 10 users marks the list as
                                // finished, and further scrolling loads no more pages; a full
                                // page turns paging on again.
                                if (dataSource?.userList?.size!! < 10) {
                                    onNoMoreData()
                                } else {
                                    adapter?.noMoreData = false
                                }
                            }

                            //Load Successed
                            ptrFrameLayout?.refreshComplete()
                            // The whole data set is notified because the list contents were
                            // replaced, not appended.
                            adapter?.notifyDataSetChanged()
                        }
                    },
                    {
                        exception, errString ->
                        asyncUI {
                            //Load Failed
                            ptrFrameLayout?.refreshComplete()

                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                        }
                    })

        }

    }

    /**
     * This expects tryLoadMore to have set isLoadingMore. Each path clears it: parse failure and
     * the error callback call onLoadMoreFailed, and success calls onLoadMoreSuccess, so a new page
     * can be requested afterwards.
     */
    open fun onLoadMore() {
        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(dataSource?.httpURL!!,
                    YYHttpRequestUtils.BASE_URL,
                    dataSource?.loadMoreParams!!,
                    { responseBody ->
                        var ret: UserList? = null
                        try {
                            val str = responseBody?.string()
                            ret = GsonUtils.getGsonInstance().fromJson(str, UserList::class.java)
                        } catch (e: Exception) {
                            //Load Failed
                            asyncUI {
                                YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                                onLoadMoreFailed()
                            }

                            return@getRequestForRspBody
                        }

                        // Read off the UI thread before the new users are appended, so the notify
                        // range starts at the old load-more row. If the adapter reports 21 before
                        // the append and 31 after, rows 20 to 29 are inserted (count 10).
                        val itemCount = adapter!!.itemCount - 1

                        asyncUI {
                            //Load Successed
                            onLoadMoreSuccess()

                            if (ret != null) {
                                // A null result appends nothing and then stops paging through
                                // onNoMoreData.
                                dataSource?.userList?.addAll(ret.userlist)
                            }

                            if (ret != null) {
                                // Page size 10 is the cutoff: a page of 4 users stops paging,
                                // while a page of 10 or more leaves it on.
                                if (ret.userlist.size < 10) {
                                    //No more data
                                    onNoMoreData()
                                }
                            } else {
                                onNoMoreData()
                            }


                            if (adapter != null) {
                                // The count is the new item count minus one, minus the position
                                // saved before the append.
                                adapter!!.notifyItemRangeInserted(itemCount, adapter!!.itemCount - 1 - itemCount)
                            }
                        }
                    },
                    {
                        exception, errString ->
                        asyncUI {
                            //Load Failed
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                            onLoadMoreFailed()
                        }
                    })
        }
    }

    /**
     * isLoadingMore is set before the request and cleared only by onLoadMoreSuccess or
     * onLoadMoreFailed, so at most one page request runs at a time. Once noMoreData is set, only a
     * refresh with a full page clears it.
     */
    open fun tryLoadMore() {
        // Both flags live on the adapter, so the !! throws if this runs before onCreateView has
        // created it.
        if (adapter!!.noMoreData == true) return
        if (adapter!!.isLoadingMore == true) return

        // The flag is set before the request starts, so scroll events that arrive while the
        // request runs return early.
        adapter!!.isLoadingMore = true
        onLoadMore()
    }

    fun onLoadMoreFailed() {
        // Clearing the flag lets the next scroll to the end ask for the same page again.
        adapter!!.isLoadingMore = false
    }

    fun onLoadMoreSuccess() {
        adapter!!.isLoadingMore = false
    }

    fun onNoMoreData() {
        // Only a refresh that returns at least 10 users clears this flag again.
        adapter!!.noMoreData = true
    }

    override fun getTitleContent(): String {
        // A null dataSource or title gives an empty title.
        return dataSource?.title ?: ""
    }
}
