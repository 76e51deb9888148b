/*
 * Connects the app to the Tencent XG push service and turns a clicked notification's custom
 * content into navigation. register configures the service, registers the device, binds the
 * signed-in user id as the account and sets a tag derived from that id; logout unbinds the
 * account. handlePushMessage parses the JSON into a YYPushMessage and stores it in the shared
 * message field. The message waits there until processCurMessage is called with an Activity, acts
 * on it and clears it.
 */
package com.taltenia.GongMing.push

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.HomePageForceRefresh
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.YanTag
import com.taltenia.GongMing.UI.Activity.DetailPage.DetailTextCardActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.Utils.StringUtils
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

object YYPushHandler {
    /**
     * Holds at most one pending message; a new successful parse overwrites it.
     */
    var message: YYPushMessage? = null

    fun register() {
            var id : String? = AccountManager.getSharedInstance().user.uid
            val context = ContextUtils.appContext

            // 信鸽推送的 AccessId 与 AccessKey
            XGPushConfig.setAccessId(context, 0L)
        XGPushConfig.setAccessKey(context, "YOUR_XG_ACCESS_KEY")
            XGPushConfig.enableDebug(ContextUtils.appContext, true)
            XGPushManager.registerPush(ContextUtils.appContext, object : XGIOperateCallback {
                override fun onSuccess(data: Any?, flag: Int) {
                    Log.d("TPush", "注册成功，设备token为：")
                }

                override fun onFail(data: Any?, errCode: Int, msg: String?) {
                    Log.d("TPush", "注册失败")
                }
            })
            // Account binding is skipped when no user id is known, but the tag below is still set.
            if (id != null) {
                XGPushManager.bindAccount(ContextUtils.appContext, id)
            }

            // 按用户id末位分组打标签
            val tag = StringUtils.getIntValue(id, 0) % 10
            XGPushManager.setTag(ContextUtils.appContext, "$tag")
    }

    fun logout() {
        val id  = AccountManager.getSharedInstance().user.uid
        if (id != null) {
            XGPushManager.delAccount(ContextUtils.appContext, id)
        }
    }

    fun handlePushMessage(content: String) {
        var message: YYPushMessage? = null
        try {
            // A parse failure is caught and logged and leaves the local null, so the stored
            // message is kept.
            message = content.let {
                GsonUtils.getGsonInstance().fromJson(it, YYPushMessage::class.java)
            }
        } catch (e: Exception) {
            Log.d(e.localizedMessage, "")
        }
        if (message != null) {
            this.message = message
        }
    }

    /**
     * Fields are checked in a fixed priority: textcardid, then webviewurl, then action, then tag.
     * Only the first non-null one is acted on, even when several are set.
     */
    fun processCurMessage(activity: Activity) {
        this.message ?: return
        if (this.message?.textcardid != null) {
            // The id is copied into a local because the delayed block runs after message has been
            // cleared at the end of this method.
            val textcardid = this.message?.textcardid
            // asyncUIDelay runs the block after the given delay of 1000, by which time this method
            // has already returned.
            asyncUIDelay({
                val tagTextCardListDataSource = TagTextCardListDataSource()
                tagTextCardListDataSource.autoRefresh = true
                val baseCard = BaseTextCard()
                baseCard.textcardid = textcardid
                // The detail page receives a one-item list holding a card with only its id set.
                tagTextCardListDataSource.textCardList = arrayListOf(baseCard)
                // The data source is handed over through IntentExtraManager under the target
                // activity's name, not as an Intent extra.
                IntentExtraManager.addExtra(
                    "DetailTextCardActivity",
                    tagTextCardListDataSource
                )
                val intent = Intent(activity, DetailTextCardActivity::class.java)
                activity.startActivity(intent)
            }, 1000)
        } else if (this.message?.webviewurl != null) {
            val url = this.message?.webviewurl
            asyncUIDelay({
                val dataSource = YYWebPageDataSource()
                // url was checked as non-null before, and this local copy cannot change, so !!
                // does not throw here.
                dataSource.url = url!!
                IntentExtraManager.addExtra("YYWebPageActivity", dataSource)
                val intent = Intent(activity, YYWebPageActivity::class.java)
                activity.startActivity(intent)
            }, 1000)
        } else if (this.message?.action != null) {
            // Any non-null action value, whatever its number, posts the same
            // HomePageForceRefresh(0) event after a delay of 500.
            asyncUIDelay({
                EventBus.getDefault().post(HomePageForceRefresh(0))
            }, 500)
        } else if (this.message?.tag != null) {
            val tagJson = this.message?.tag
            var tag: YanTag? = null
            // The tag field holds JSON text for a YanTag; if it fails to parse, the error is
            // logged and no page opens.
            try {
                tag = tagJson?.let { GsonUtils.getGsonInstance().fromJson(it, YanTag::class.java) }
            } catch (e: Exception) {
                Log.d(e.localizedMessage, "")
            }
            if (tag != null) {
                asyncUIDelay({
                    tag?.also {
                        // Tags flagged isFindMoreUserTag open no page.
                        if (!it.isFindMoreUserTag) {
                            val dataSource = TagTextCardListDataSource()
                            dataSource.yanTag = it
                            dataSource.autoRefresh = true
                            IntentExtraManager.addExtra("TagTextCardListActivity", dataSource)
                            val intent = Intent(activity, TagTextCardListActivity::class.java)
                            activity.startActivity(intent)
                        }
                    }
                }, 1000)
            }

        }
        // The message is cleared on every path after the early return, including when the tag
        // failed to parse, so each stored message is acted on at most once.
        this.message = null
    }
}
