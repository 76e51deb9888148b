/*
 * Builds a settings screen inside a swipe-back titled fragment. onCreateView inflates the layout,
 * binds each row view, wires the row actions through initActions, then fills the header from the
 * signed-in account and the feedback badge from the unread count. Most rows hand a data source to
 * the next activity through IntentExtraManager, stored under that activity's name, before starting
 * it. EventBus events delivered on the main thread refresh the header and the badge after they
 * change elsewhere. Logging out clears several data managers, returns to the launch screen and
 * posts an event so the main activity finishes too.
 */
package com.taltenia.GongMing.UI.Activity.Setting

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.taltenia.GongMing.R
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.CardZanManager
import com.taltenia.GongMing.Beans.CommentZanManager
import com.taltenia.GongMing.Beans.FeedManager
import com.taltenia.GongMing.Beans.FinishMainActivity
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewFeedBackNoticeEvent
import com.taltenia.GongMing.Beans.NoticeManager
import com.taltenia.GongMing.Beans.ReloadMyUserCenterHeaderInfo
import com.taltenia.GongMing.Beans.SystemConfigManager
import com.taltenia.GongMing.Beans.TextCategoryManager
import com.taltenia.GongMing.Beans.YYFeedbackManager
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookDataSource
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookMode
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.UI.Component.YYSettingItemView
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.push.YYPushHandler
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.umeng.analytics.MobclickAgent

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onLongClick
import org.jetbrains.anko.textColor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI

import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.utils.AppUtils

class YYSettingFragment : YYTitleFragment() {

    /**
     * Row and header views are looked up once in onCreateView and stay null until then. Uses below
     * go through safe calls, except where `!!` assumes the view already exists.
     */
    private var rootView: ViewGroup? = null
    private var userInfoItem: ViewGroup? = null
    private var adviceItem: YYSettingItemView? = null
    private var fiveStarItem: YYSettingItemView? = null
    private var wechatItem: YYSettingItemView? = null
    private var weiboItem: YYSettingItemView? = null
    private var aboutItem: YYSettingItemView? = null
    private var sponsorItem: YYSettingItemView? = null
    private var clearCacheItem: YYSettingItemView? = null
    private var logoutItem: YYSettingItemView? = null

    private var versionTextView: TextView? = null

    private var avatarImageView: ImageView? = null
    private var usernameTextView: TextView? = null

    override fun getTitleContent(): String = "设置"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container. The cast throws if the layout's root is not
        // a ViewGroup.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false) as ViewGroup

        this.addBackButton = true
        this.addTitleViewToRoot(rootView!!)

        userInfoItem = rootView?.findViewById(R.id.st_item_edit_user_info)
        adviceItem = rootView?.findViewById(R.id.st_item_advice)
        wechatItem = rootView?.findViewById(R.id.st_item_wechat)
        weiboItem = rootView?.findViewById(R.id.st_item_weibo)
        aboutItem = rootView?.findViewById(R.id.st_item_abount)
        sponsorItem = rootView?.findViewById(R.id.st_item_sponsor)
        clearCacheItem = rootView?.findViewById(R.id.st_item_clear_cache)
        logoutItem = rootView?.findViewById(R.id.st_item_logout)
        versionTextView = rootView?.findViewById(R.id.st_item_version)
        avatarImageView = rootView?.findViewById(R.id.setting_avatar_imageview)
        usernameTextView = rootView?.findViewById(R.id.setting_username_textview)

        // Actions are wired only after every view field is assigned. initActions sets handlers
        // through safe calls, so a field that is still null would silently get no handler.
        this.initActions()
        this.updateUserInfo()
        // The label is the app name followed by the version name.
        versionTextView?.text = "一言 " + AppUtils.getVersionName()
        // A long press shows the install channel for 1000 ms, with no visible hint that it exists.
        versionTextView?.onLongClick {
            YYToast.makeText(UIUtils.getContext(), "channel:" + AppUtils.appChannel, 1000).show()
        }
        // Paints the badge for any unread count gathered before this screen opened. Later changes
        // arrive through onNewFeedBackNotice.
        updateFeedBackNotice()

        // The swipe-back wrapper, not rootView itself, becomes the fragment's view.
        return this.attachToSwipeBack(rootView)
    }

    //初始化事件
    fun initActions() {
        // The span covers only index 0 to 1, so just the leading dot turns blue and the rest keeps
        // the text view's own color.
        val title = SpannableString("●  让一言变得更好")
        title.setSpan(ForegroundColorSpan(UIUtils.getColor(R.color.basicBlue)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        sponsorItem?.rightTextView?.text = title

        //修改用户信息
        this.userInfoItem?.onClick {
            // The current user and the EditUserInfo mode travel through IntentExtraManager instead
            // of the intent. The extra is added before startActivity so it is in place when the
            // new screen opens.
            val source = NewBookDataSource()
            source.user = AccountManager.getSharedInstance().user
            source.mode = NewBookMode.EditUserInfo
            IntentExtraManager.addExtra("NewBookActivity", source)
            val intent = Intent(activity, NewBookActivity::class.java)
            startActivity(intent)
        }

        //意见反馈
        adviceItem?.onSelect = {
            YYFeedbackManager.unReadNoticeCount = 0
            EventBus.getDefault().post(NewFeedBackNoticeEvent(0))
            var info = JSONObject()
            info.put("username", AccountManager.getSharedInstance().user?.username)
            info.put("userid", AccountManager.getSharedInstance().user?.uid)
            FeedbackAPI.setAppExtInfo(info)
            FeedbackAPI.openFeedbackActivity()
        }
        //微信公众号
        wechatItem?.onSelect = {
            this.openWebPage("http://articles.example/wechat")
        }

        //微博
        weiboItem?.onSelect = {
            this.openWebPage("http://social.example/u/0000000000")
        }

        //关于一言
        aboutItem?.onSelect = {
            this.openWebPage("http://articles.example/about")
        }

        //赞助一言
        sponsorItem?.onSelect = {
            this.openWebPage("http://articles.example/sponsor")
            MobclickAgent.onEvent(ContextUtils.getAppContext(), "Sponsor")
        }

        //清除缓存
        clearCacheItem?.onSelect = {
            val size = FileUtils.formatFileSize(FileUtils.getFolderSize(GlideApp.getPhotoCacheDir(UIUtils.getContext())))
            clearCacheItem?.isEnabled = false
            val context = UIUtils.getContext()
            //在子线程完成清理.
            asyncDispatch {
                // Clearing the disk cache is file I/O, so it runs on the background dispatcher,
                // using the context captured before dispatch. The size in the toast was measured
                // before this call, so it reports how much was removed rather than what is left.
                GlideApp.get(context).clearDiskCache()
                //回到主线程更新界面
                asyncUI {
                    // Re-enables the row that was disabled when the clear began. This is done
                    // inside asyncUI because views may only be touched on the main thread.
                    this.clearCacheItem?.isEnabled = true
                    // For example, if the folder measured 2 MB before clearing, the toast shows
                    // "已清除缓存" followed by that formatted size.
                    YYToast.makeText(UIUtils.getContext(), "已清除缓存" + size, 1000).show()
                }
            }
        }

        //注销
        logoutItem?.onSelect = {
            val logOutActionItem = YYActionSheetItem()
            logOutActionItem.title = "确定退出登录"
            logOutActionItem.textColor = Color.RED
            logOutActionItem.tag = 101

            val actionSheet = YYActionSheet(UIUtils.getContext(), arrayListOf(logOutActionItem))
            actionSheet.showInView(rootView!!)
            actionSheet.onClickActionSheetItem = {
                if (it.tag == 101) {
                    //清除数据
                    this.doLogOut()
                }
            }
        }
    }

    /**
     * Runs only when the action sheet reports tag 101, the tag set on its single item. The push
     * logout comes first, while account data is still present, then each manager is cleared before
     * any screen changes.
     */
    fun doLogOut() {
        YYPushHandler.logout()
        AccountManager.getSharedInstance().clearData()
        NoticeManager.clearData()
        FeedManager.clearData()
        CardZanManager.getSharedManager().clearData()
        CommentZanManager.getSharedManager().clearData()
        SystemConfigManager.clearData()
        MobclickAgent.onProfileSignOff()
        TextCategoryManager.clearData()
        // Starts the launch screen before finishing the hosting activity, so there is a screen to
        // land on.
        startActivity(Intent(activity, YYLaunchScreenActivity::class.java))
        activity?.finish()
        // This fragment holds no reference to the main activity, so it asks that activity to close
        // by event.
        EventBus.getDefault().post(FinishMainActivity(0))
    }

    /**
     * Shared by the four link rows. The URL travels in a YYWebPageDataSource stored under the
     * "YYWebPageActivity" key, which is added before the activity is started.
     */
    private fun openWebPage(url: String) {
        val source = YYWebPageDataSource()
        source.url = url
        IntentExtraManager.addExtra("YYWebPageActivity", source)
        val intent = Intent(activity, YYWebPageActivity::class.java)
        startActivity(intent)
    }

    /**
     * Falls back to the default avatar when there is no user or no large avatar URL. When a URL
     * exists, the default avatar is only a placeholder while the image loads.
     */
    fun updateUserInfo() {
        val user = AccountManager.getSharedInstance().user
        if (user?.largeavatar != null) {
            // Loading with the application context means the request is not tied to this
            // fragment's lifecycle. The `!!` below throws if this runs before onCreateView.
            GlideApp.with(ContextUtils.getAppContext())
                    .asDrawable()
                    .load(user?.largeavatar)
                    .placeholder(R.mipmap.yy_default_avatar)
                    .into(avatarImageView!!)
        } else {
            avatarImageView?.setImageResource(R.mipmap.yy_default_avatar)
        }
        // A null user or username leaves the name text empty.
        usernameTextView?.text = user?.username
    }

    /**
     * Any count above zero shows "有新消息" in red. A count of zero or below blanks the text but
     * leaves the color as it was.
     */
    fun updateFeedBackNotice() {
        if (YYFeedbackManager.unReadNoticeCount > 0) {
            adviceItem?.rightTextView?.textColor = Color.RED
            adviceItem?.rightTextView?.text = "有新消息"
        } else {
            adviceItem?.rightTextView?.text = ""
        }
    }

    /**
     * Delivered on the main thread, so updateUserInfo can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReloadHeaderInfo(message: ReloadMyUserCenterHeaderInfo) {
        this.updateUserInfo()
    }

    /**
     * The advice row resets the count and posts this event with 0 itself. Opening feedback
     * therefore clears the badge through this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewFeedBackNotice(message: NewFeedBackNoticeEvent) {
        this.updateFeedBackNotice()
    }
}
