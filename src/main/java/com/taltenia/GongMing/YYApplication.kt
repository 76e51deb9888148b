/*
 * Runs the app-wide start-up in a fixed order. It first initialises context-dependent utilities,
 * then optionally redirects every server address from the manifest's SERVER meta-data, opens the
 * database, starts the analytics, feedback and Weibo SDKs, and finally records each activity's
 * creation and destruction in YYActivityTaskManager. useServer lives in the companion object, so
 * it can also be called outside onCreate; each call overwrites the same static addresses.
 */
package com.taltenia.GongMing

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.common.YYActivityTaskManager
import com.taltenia.GongMing.db.YYDBManager
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.taltenia.GongMing.share.YYWechatUtils
import com.umeng.analytics.MobclickAgent
import bramenix.kyle.library_third.utils.AppUtils

class YYApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // UIUtils.init also initialises ContextUtils, which everything after it reads.
        UIUtils.init(this)
        // Runs before the analytics start below, which reads AppUtils.appChannel.
        AppUtils.initValues()
        // If the meta-data bundle or its SERVER key is absent, useServer is skipped and the
        // built-in addresses stay in effect.
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
                ?.getString("SERVER")?.let { useServer(it) }
        // Called only for its side effect of creating the shared database manager with the
        // application context.
        YYDBManager.getInstance(this)
        MobclickAgent.startWithConfigure(MobclickAgent.UMAnalyticsConfig(this, UMENG_APP_KEY, AppUtils.appChannel))
        FeedbackAPI.init(this, FEEDBACK_APP_KEY, FEEDBACK_APP_SECRET)
        WbSdk.install(this, AuthInfo(this, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE))
        // Adds every activity on creation and removes it on destruction, so the task manager holds
        // those created and not yet destroyed; the other callbacks do nothing.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = YYActivityTaskManager.addActivity(activity)
            override fun onActivityDestroyed(activity: Activity) = YYActivityTaskManager.removeActivity(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    companion object {
        const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
        const val FEEDBACK_APP_KEY = "YOUR_FEEDBACK_APP_KEY"
        const val FEEDBACK_APP_SECRET = "YOUR_FEEDBACK_APP_SECRET"
        const val WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY"
        const val WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html"
        const val WEIBO_SCOPE = "all"

        /**
         * Points the app's backend, its invite-code check and the WeChat and Weibo APIs at one
         * server, given as "http://host:port/" (the manifest's SERVER meta-data).
         */
        fun useServer(server: String) {
            YYHttpRequestUtils.BASE_URL = server + "bramenix/"
            YYHttpRequestUtils.url_checkInviteCode = server + "BrameNixGZH/checkcode"
            YYHttpRequestUtils.url_WeiboUserInfo = server + "2/users/show.json"
            // The WeChat addresses are fields of the YYWechatUtils singleton rather than statics
            // of YYHttpRequestUtils.
            YYWechatUtils.getInstance().WECHAT_ACCESS_TOKEN_URL = server + "sns/oauth2/access_token"
            YYWechatUtils.getInstance().WECHAT_USER_INFO_URL = server + "sns/userinfo"
        }
    }
}
