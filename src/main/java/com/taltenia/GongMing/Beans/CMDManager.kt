/*
 * Reads the stored settings once, when the object is first used, and serves every getter from an
 * in-memory map that is swapped whole on update. tryRefreshFromServer fetches on a background task
 * only after five minutes or more since the caller's last check and when no fetch is running; a
 * changed answer is stored and announced with a CMDChangedEvent carrying the JSON's hash code.
 */
package com.taltenia.GongMing.Beans

import android.content.Context
import android.content.SharedPreferences
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.google.gson.reflect.TypeToken
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

/**
 * Settings the server sends (getcmd), one flat map of keys. The last answer is kept as JSON in
 * SharedPreferences; every getter falls back to its default when the key is missing or of
 * another type.
 */
object CMDManager {

    private val SP_NAME = "cmd"
    private val SPKey_CMD = "cmd"
    /* 两次请求至少间隔五分钟 */
    private val MinRefreshInterval = 5 * 60 * 1000L

    private val sp: SharedPreferences
    /**
     * Volatile, so a getter on another thread sees the new map as soon as it is swapped in.
     */
    @Volatile private var cmdMap: Map<String, Any?> = HashMap()
    private var cmdJson: String? = null
    private var isRefreshing = false

    init {
        sp = ContextUtils.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        cmdJson = sp.getString(SPKey_CMD, null)
        cmdJson?.let {
            try {
                // Unreadable stored JSON is dropped and the map stays empty, so every getter
                // returns its default until a refresh succeeds.
                cmdMap = GsonUtils.gsonInstance.fromJson(it, object : TypeToken<HashMap<String, Any?>>() {}.type)
            } catch (e: Exception) {
            }
        }
    }

    @JvmStatic
    fun getSharedInstance() = this

    fun integerValueForCMD(key: String, def: Int): Int {
        return StringUtils.getIntValue(cmdMap[key], def)
    }

    fun stringValueForCMD(key: String, def: String): String {
        return cmdMap[key] as? String ?: def
    }

    fun arrayValueForCMD(key: String, def: ArrayList<Any?>?): ArrayList<Any?>? {
        @Suppress("UNCHECKED_CAST")
        return cmdMap[key] as? ArrayList<Any?> ?: def
    }

    /* interval 为距上次检查的毫秒数；设置有变化时发出 CMDChangedEvent */
    fun tryRefreshFromServer(interval: Long) {
        if (interval < MinRefreshInterval || isRefreshing) {
            return
        }
        isRefreshing = true
        asyncDispatch {
            YYHttpRequestUtils.getRequestForRspMap(
                YYHttpRequestUtils.url_GetCMD,
                YYHttpRequestUtils.BASE_URL,
                null,
                { rspMap ->
                    if (rspMap != null) {
                        val json = GsonUtils.gsonInstance.toJson(rspMap)
                        // An answer with the same serialized text as the last one posts no event
                        // and leaves the stored copy as it is.
                        if (json != cmdJson) {
                            cmdJson = json
                            cmdMap = rspMap
                            sp.edit().putString(SPKey_CMD, json).commit()
                            EventBus.getDefault().post(CMDChangedEvent(json.hashCode()))
                        }
                    }
                    // Cleared on success and on error alike, so the next call after a failure can
                    // try again.
                    isRefreshing = false
                },
                { e, errString ->
                    isRefreshing = false
                }
            )
        }
    }
}
