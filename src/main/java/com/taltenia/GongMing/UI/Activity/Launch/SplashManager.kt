/*
 * Keeps a persisted list of splash items ordered by id. On first access it restores the items from
 * a set of JSON strings in shared preferences, drops expired ones and rewrites the store if any
 * were removed. tryPullSplashItems asks the server for items newer than the last id held, merges
 * and saves them, and then startDownloadImages fetches each missing image to its save path.
 * getCurSplashItem returns the first downloaded item that needShow accepts for the current time,
 * and counts the showing. Later flag changes go through setNeedSaveToLocal, which combines writes
 * made within one second.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatchDelay
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import java.io.File
import java.util.Date
import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

internal object SplashManager
{
    // Items are stored under the key "str" as a set of JSON strings, one per item.
    private val sp: SharedPreferences = ContextUtils.getAppContext().getSharedPreferences("SPL", Context.MODE_PRIVATE)
    private val spEditor: SharedPreferences.Editor = sp.edit()
    // Sorted ascending by numeric splashid, so last() is the newest item; the synchronized methods
    // and the merge block use the object's lock for it.
    internal val itemList : ArrayList<SplashItem> = ArrayList()

    // True while a delayed write is pending; that write clears it.
    internal var needSaveToLocal = false

    var tmpDelayLoadUrl : String? = null

    init
    {
        // A string set keeps no order, so the list is re-sorted after loading.
        val cacheJson = sp.getStringSet("str", mutableSetOf<String>())
        try
        {
            // A malformed line throws and stops the loop, but items parsed before it stay in the
            // list.
            cacheJson?.forEach { line ->
                val item = GsonUtils.gsonInstance.fromJson<SplashItem>(line, SplashItem::class.java)
                if (item != null)
                    itemList.add(item)
            }
        } catch (e: Exception) {

        }

        sortList()
        // For example, with three stored items of which one is expired, clearExpiratedItems
        // returns 1 and the store is rewritten with two.
        if (clearExpiratedItems() > 0)
            saveToLocal()
    }

    internal fun sortList()
    {
        if (itemList.size > 1)
        {
            // Numeric sort orders ids "9" and "10" as 9, 10, where a string sort would put "10"
            // first; a non-numeric id throws NumberFormatException.
            itemList.sortBy { it.splashid.toInt() }
        }
    }

    @Synchronized
    fun saveToLocal()
    {
        try
        {
            // The whole stored set is replaced, so removed items also leave storage; commit writes
            // synchronously.
            val set = mutableSetOf<String>()
            itemList.forEach {
                GsonUtils.gsonInstance.toJson(it)?.let {
                    set.add(it)
                }
            }
            spEditor.putStringSet("str", set)
            spEditor.commit()
        } catch (e: Exception) {
        }
    }

    // Batches repeated save requests into a single delayed write.
    @Synchronized
    fun setNeedSaveToLocal()
    {
        // Calls inside the one-second window rely on the pending write, which serialises the list
        // as it is when the write runs.
        if (needSaveToLocal)
            return

        needSaveToLocal = true
        asyncDispatchDelay({
            saveToLocal()
            needSaveToLocal = false
        }, 1000)
    }

    fun tryPullSplashItems()
    {
        val param = HashMap<String, String>()
        // Send the id of the newest known item so only newer ones are returned
        if (itemList.size > 0)
            param["splashid"] = itemList.last().splashid
        param["screenwidth"] = UIUtils.screenWidth.toString()
        param["screenheight"] = UIUtils.screenHeight.toString()

        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspBody(
                YYHttpRequestUtils.url_GetSplash,
                YYHttpRequestUtils.BASE_URL,
                param,
                {
                    var splashItemList: SplashItemList? = null
                    try
                    {
                        // A null or unparseable body leaves splashItemList null, so nothing is
                        // merged, but downloads still start below.
                        splashItemList = GsonUtils.gsonInstance.fromJson<SplashItemList>(it?.string(), SplashItemList::class.java)
                    } catch (e: Exception) {
                    }
                    if (splashItemList != null)
                    {
                        // Fetched items are appended, re-sorted and written at once rather than
                        // through the delayed batch, under the lock the readers of the list hold.
                        synchronized(this) {
                            // Items are appended with no check for ids already in the list.
                            itemList.addAll(splashItemList.splashlist)
                            sortList()
                            saveToLocal()
                        }
                    }


                    asyncUI {
                        startDownloadImages()
                    }
                },
                { _, _ ->
                })
        }
    }

    @Synchronized
    fun startDownloadImages()
    {
        // Finished items are skipped; a file already at the save path counts as downloaded without
        // a fetch.
        itemList.forEach { splashItem ->
            if (!splashItem.finishdownload)
            {
                val imageSavePath = splashItem.imageSavePath
                val imageFile = File(imageSavePath)
                if (imageFile.exists())
                {
                    splashItem.finishdownload = true
                    setNeedSaveToLocal()
                } else
                {
                    // Glide loads asynchronously, so the callback runs after this lock is released
                    // and marks the item finished only when the bitmap was saved; otherwise the
                    // next call tries again.
                    GlideApp.with(UIUtils.getContext())
                        .asBitmap()
                        .load(splashItem.imageurl)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap?,
                                                         transition: Transition<in Bitmap>?)
                            {
                                if (resource != null && FileUtils.saveImageToFilePath(resource, imageSavePath))
                                {
                                    splashItem.finishdownload = true
                                    setNeedSaveToLocal()
                                }
                            }
                        })
                }
            }
        }
    }

    // Expired items are collected first and removed afterwards, because removing inside forEach
    // over the same list would throw ConcurrentModificationException.
    private fun clearExpiratedItems(): Int
    {
        val list = ArrayList<SplashItem>()
        itemList.forEach { splashItem ->
            if (splashItem.isExpirated())
                list.add(splashItem)
        }
        list.forEach{splashItem ->
            val imageSavePath = splashItem.imageSavePath
            val imageFile = File(imageSavePath)
            // deleteOnExit only schedules the file for deletion when the VM exits.
            imageFile.deleteOnExit()
        }
        itemList.removeAll(list)
        return list.size
    }

    @Synchronized
    fun getCurSplashItem() : SplashItem?
    {
        val nowDate = Date()
        // The first match in id order wins, so lower ids take priority; each returned item gets
        // hasshowtimes raised by one and a save scheduled, so every call counts as a showing.
        itemList.forEach { splashItem ->
            if (splashItem.finishdownload && splashItem.needShow(nowDate))
            {
                splashItem.hasshowtimes += 1
                setNeedSaveToLocal()
                return splashItem
            }
        }
        return null
    }
}
