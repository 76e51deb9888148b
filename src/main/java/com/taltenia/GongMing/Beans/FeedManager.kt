/*
 * Keeps the followed-feed cards in memory, mirrors them into a local database table, and asks the
 * server how many newer feeds exist. Incoming batches pass through the refresh or append methods,
 * which first drop adjacent duplicates; appending also stores cards while the stored count is
 * under a cap. readFeedListFromLocal rebuilds the memory list from the table. The new-count
 * request keys on the first card in memory, so a list must be loaded first, and it reports through
 * an EventBus NewFeedsCountEvent. A feed index is kept in shared preferences.
 */
package com.taltenia.GongMing.Beans

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.taltenia.GongMing.Utils.SPUtils
import com.taltenia.GongMing.db.FeedsDBItemDao
import com.taltenia.GongMing.db.YYDBManager
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.taltenia.GongMing.Utils.StringUtils
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

object FeedManager {

    /**
     * Preference key under which curIndex is stored and read back.
     */
    private val SPKey_FeedIndex = "SPKey_FeedIndex"

    /**
     * Shared list that readFeedListFromLocal returns by reference, so caller edits change it too.
     */
    var feedsList : ArrayList<BaseTextCard> = ArrayList()

    /**
     * Number of cards this object believes are in the table; set on read or full refresh and
     * raised by appends.
     */
    var localFeedsCount:Int = 0
    /**
     * Cap on appended inserts, read through CMDManager with 2000 passed alongside the key.
     */
    var maxLocalFeedsCount:Int = 0

    var newFeedsCount:Int = 0

    /**
     * Prevents overlapping count requests; both response callbacks clear it.
     */
    var isGettingFeedsCount = false

    var curIndex: Int? = null
    init {
        feedsList = ArrayList()
        maxLocalFeedsCount = CMDManager.getSharedInstance().integerValueForCMD("CMD_MaxLocalFeedsCount1", 2000)
        // Read with -1 as the fallback value.
        curIndex = SPUtils.getInstance(ContextUtils.getAppContext()).getInt(SPKey_FeedIndex, -1)
    }

    /* 每隔五分钟尝试获取新推荐数量 */
    fun tryGetNewFeedsCount(interval: Long) {
        // Needs at least 300000 ms and no pending count, e.g. 299999 skips while 300000 requests.
        if (interval >= MaxFeedsCountRequestInterval && newFeedsCount <= 0) {
            getNewFeedsCount_2()
        }
    }

    //  获取新推荐的个数 方法2
    fun getNewFeedsCount_2() {
        if (feedsList.size <= 0) {
            return
        }
        if (isGettingFeedsCount) {
            return
        }
        isGettingFeedsCount = true

        val params : HashMap<String, Any?> = HashMap()
        // The first card's feedid tells the server which feed counting starts from.
        params["mtid"] = feedsList.first().feedid

        asyncDispatch {
            YYHttpRequestUtils.postRequestForRspMap(
                YYHttpRequestUtils.url_GetNewFeedsCount,
                YYHttpRequestUtils.BASE_URL,
                params,
                { rspMap ->
                    if (rspMap?.get("feedcount") != null) {
                        val c : Int = StringUtils.getIntValue(rspMap?.get("feedcount"), -1)
                        // An unparsable value becomes -1, keeping the previous count, but the
                        // event is still posted.
                        if (c >= 0) {
                            newFeedsCount = c
                        }
                        EventBus.getDefault().post(NewFeedsCountEvent(newFeedsCount))
                    }
                    isGettingFeedsCount = false
                },
                { e, errString ->
                    isGettingFeedsCount = false
                }
            )
        }
    }

    /*  刷新内存中的关注feed列表   fully为true */
    fun refreshMemoryFeeds_fully(cardList: ArrayList<BaseTextCard>) {
        // An empty batch keeps the current list instead of wiping it.
        if (cardList.isEmpty()) {
            return
        }
        distinctFeeds(cardList)
        feedsList.clear()
        feedsList.addAll(cardList)
    }

    /*  追加到内存中的关注feed列表 */
    fun appendFeedsList(cardList: ArrayList<BaseTextCard>) {
        if (cardList.isEmpty()) {
            return
        }
        distinctFeeds(cardList)
        feedsList.addAll(cardList)
        // Checked before adding, so with cap 2000 and count 1990 a 20-card batch is stored, making
        // 2010.
        if (localFeedsCount < maxLocalFeedsCount) {
            addLocalFeeds(cardList)
            localFeedsCount += cardList.size
        }
    }

    private fun distinctFeeds(cardList: ArrayList<BaseTextCard>){
        val preparedForRemoveList: ArrayList<BaseTextCard> = ArrayList()
        // Only neighbouring cards are compared: for ids A, A, B, A just the second card is
        // collected.
        for (i in 0 until cardList.size) {
            // Stops before the last index so cardList[i + 1] stays in range.
            if (i == cardList.size - 1) {
                break
            }
            if (cardList[i].textcardid == cardList[i + 1].textcardid) {
                preparedForRemoveList.add(cardList[i + 1])
            }
        }
        cardList.removeAll(preparedForRemoveList)
    }

    /* 读取本地的Feeds列表  */
    fun readFeedListFromLocal():ArrayList<BaseTextCard> {
        // Newest first by Feedid; any null link in the chain yields no items.
        val feedsItems : MutableList<FeedsDBItem>? = YYDBManager.getInstance()?.mDaoSession?.feedsDBItemDao?.queryBuilder()?.orderDesc(FeedsDBItemDao.Properties.Feedid)?.list()
        // Cleared even when the table could not be read.
        feedsList.clear()
        feedsItems?.let {
            for (item in feedsItems) {
                val feed = GsonUtils.getGsonInstance().fromJson<BaseTextCard>(item.json, BaseTextCard::class.java)
                feedsList.add(feed)
            }
        }
        localFeedsCount = feedsList.size
        return feedsList
    }

    /*  刷新本地的关注feed列表   */
    fun refreshLocalFeedList_fully(cardList: ArrayList<BaseTextCard>) {
        if (cardList.isEmpty()) {
            return
        }
        // Old rows go before the insert, so the table holds just this batch.
        clearLocalFeeds()
        addLocalFeeds(cardList)
        localFeedsCount = cardList.size
    }

    /* 存储关注feed到本地数据库 */
    fun addLocalFeeds(cardList : ArrayList<BaseTextCard>) {
        val dbItems: ArrayList<FeedsDBItem> = ArrayList()
        for (feed in cardList) {
            dbItems.add(FeedsDBItem(feed))
        }
        // All rows go in one transaction; localFeedsCount is left to callers.
        YYDBManager.getInstance()?.mDaoSession?.feedsDBItemDao?.insertInTx(dbItems)
    }

    fun saveCurIndex() {
        if (curIndex == null) {
            return
        }
        SPUtils.getInstance(ContextUtils.getAppContext()).putInt(SPKey_FeedIndex, curIndex!!)
    }

    /* 删除存储的关注feed到本地数据库  */
    fun clearLocalFeeds() {
        YYDBManager.getInstance()?.mDaoSession?.feedsDBItemDao?.deleteAll()
    }

    fun clearData(){
        clearLocalFeeds()
        // newFeedsCount and curIndex are not reset here.
        feedsList.clear()
        localFeedsCount = 0
    }
}
