/*
 * Keeps an in-memory list of notices, newest first, mirrored in a local database held near 60
 * rows, plus a separate comment-notice list and a count of unseen notices. readNoticeListFromLocal
 * fills the list from the database; insertNoticeList prepends fresh notices and prunes old rows,
 * while appendNoticeList adds older pages at the end. doRequestNewNotiCountWithCompletion
 * throttles a background count request, adds the result to newNoticeCount, posts an event and
 * calls back on the UI thread.
 */
package com.taltenia.GongMing.Beans

import android.util.Log
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.db.NoticeDBItemDao
import com.taltenia.GongMing.db.YYDBManager
import com.taltenia.GongMing.network.YYHttpRequestUtils
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.gson.GsonUtils

object NoticeManager {
    private var isGettingNotice = false
    /**
     * Kept newest first: first() supplies the notiid sent as the request anchor.
     */
    var noticeList = ArrayList<Notice>()
    private var newNoticeCount = 0
    /**
     * Rows believed stored locally; compared with MaxLocalSavedNoticeSum to decide pruning and
     * whether appended pages are saved.
     */
    var localNoticeCount = 0
    var commentNoticeList = ArrayList<Notice>()
    val MaxLocalSavedNoticeSum = 60
    /**
     * Minimum gap between count requests, in milliseconds (15000).
     */
    val GetNoticeMinInterval = 15*1000

    private var lastTimeGetNotice:Long = 0
    fun readNoticeListFromLocal(): ArrayList<Notice> {
        // Cleared in place so holders of noticeList keep a valid reference; the local list below
        // shadows it until addAll.
        noticeList.clear()
        val notices =
            YYDBManager.getInstance()?.mDaoSession?.noticeDBItemDao?.queryBuilder()?.orderDesc(
                NoticeDBItemDao.Properties.Dbid
            )
                ?.list()
        val noticeList = ArrayList<Notice>()
        notices?.forEach {
            // Rows whose JSON yields no notice are skipped and not counted in localNoticeCount.
            val notice: Notice? = GsonUtils.gsonInstance.fromJson(it.json, Notice::class.java)
            if (notice != null) {
                noticeList.add(notice)
            }
        }
        localNoticeCount = noticeList.size
        this.noticeList.addAll(noticeList)
        return this.noticeList
    }

    /**
     * 把一组notice追加入本地记录
     */
    fun addNoticeListToLocal(list:ArrayList<Notice>){
        val items = ArrayList<NoticeDBItem>()
        for (notice in list) {
            items.add(NoticeDBItem(notice))
        }
        YYDBManager.getInstance()?.mDaoSession?.noticeDBItemDao?.insertInTx(items)
    }

    fun clearData() {
        newNoticeCount = 0
        localNoticeCount = 0
        noticeList.clear()
        YYDBManager.getInstance()?.mDaoSession?.noticeDBItemDao?.deleteAll()
    }

    fun deleteNoticeInlocal(noticeIds: ArrayList<Long>) {
        YYDBManager.getInstance()?.mDaoSession?.noticeDBItemDao?.deleteByKeyInTx(noticeIds)
    }

    /**
     * 主动刷新，把新notice加入
     */
    @Synchronized fun insertNoticeList(list: ArrayList<Notice>) {
        if (list.size <= 0) {
            return
        }
        for (index in list.indices) {
            // Taking input from its end and inserting each at index 0 keeps input order at the
            // front: [a,b] becomes a, b, then existing items.
            noticeList.add(0, list[list.size - index - 1])
        }
        addNoticeListToLocal(list)
        localNoticeCount += list.size
        try {
            if (localNoticeCount > MaxLocalSavedNoticeSum) {
                val oldNoticeIdList = ArrayList<Long>()
                // The notice at index 59 sets the cutoff; every notice with a smaller numeric id
                // is deleted locally, and a null or unparsable id ends pruning through the catch.
                val localLimitNoticeId = noticeList.get(MaxLocalSavedNoticeSum - 1).notiid!!.toLong()
                noticeList.forEach {
                    if (it.notiid!!.toLong() < localLimitNoticeId) {
                        oldNoticeIdList.add(it.notiid!!.toLong())
                    }
                }
                deleteNoticeInlocal(oldNoticeIdList)
            }
        } catch (e: Exception) {

        }
    }

    @Synchronized
    fun appendNoticeList(list: ArrayList<Notice>){
        if (list.size == 0){
            return
        }
        noticeList.addAll(list)
        // Pages are stored only while below the cap; a batch that crosses it is still saved whole.
        if (localNoticeCount < MaxLocalSavedNoticeSum) {
            addNoticeListToLocal(list)
            localNoticeCount += list.size
        }
    }

    @Synchronized fun insertCommentNoticeList(notiList: ArrayList<Notice>) {
        for (index in notiList.indices) {
            commentNoticeList.add(0, notiList[notiList.size - index - 1])
        }
    }

    @Synchronized fun appendCommentNoticeList(notiList: ArrayList<Notice>) {
        commentNoticeList.addAll(notiList)
    }

    fun newNoticeCount(): Int {
        return newNoticeCount
    }

    fun setNewNoticeZero() {
        newNoticeCount = 0
    }

    @Synchronized fun doRequestNewNotiCountWithCompletion(completion:(Int) -> Unit){
        if (isGettingNotice){
            return
        }
        // No request while unseen notices remain; setNewNoticeZero must run first.
        if (newNoticeCount > 0){
            return
        }

        val currentTime = System.currentTimeMillis()
        if (currentTime - lastTimeGetNotice < GetNoticeMinInterval){
            return
        }
        lastTimeGetNotice = currentTime
        isGettingNotice = true
        var newestID: String? = null
        var lastCheckNoticeTime: String? = null
        // A loaded list sends its newest id; otherwise the saved last-check time is sent only if
        // longer than 4 characters.
        if (noticeList.size > 0) {
            newestID = noticeList.first().notiid
        } else {
            lastCheckNoticeTime = SystemConfigManager.getConf(sysConf_LastCheckNoticeTime)?.toString()
        }
        val params = HashMap<String, Any>()
        if (newestID != null) {
            params["anid"] = newestID;
        }
        if (lastCheckNoticeTime != null && lastCheckNoticeTime.length > 4) {
            params["datetime"] = lastCheckNoticeTime
        }
        asyncDispatch {
            //先去获取Notice
            YYHttpRequestUtils.getRequestForRspMap(
                YYHttpRequestUtils.url_GetNoticeCount, YYHttpRequestUtils.BASE_URL,
                params,
                {
                    // A missing or unparsable "noticount" gives 0, so no event is posted.
                    val newMessageCount = StringUtils.getIntValue(it?.get("noticount"), 0)
                    if (newMessageCount > 0) {
                        newNoticeCount += newMessageCount
                        asyncUI {
                            EventBus.getDefault().post(GotNewNoticeEvent(newMessageCount))
                        }
                    }
                    // The flag clears on the UI thread after the callback; on failure it clears at
                    // once and completion is never called.
                    asyncUI {
                        completion(newNoticeCount)
                        isGettingNotice = false
                    }

                }, { _, _ ->
                    isGettingNotice = false
                    Log.v("notice","获取notice count失败")
                })
        }
    }

}
