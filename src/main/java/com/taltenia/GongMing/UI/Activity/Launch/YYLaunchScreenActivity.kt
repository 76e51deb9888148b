/*
 * Runs the launch screen: it stacks a login fragment and a launch fragment in one root view, wires
 * their callbacks to mail, Weibo and WeChat sign-in, and either resumes a stored session or shows
 * the sign-in choices. Moving to YYMainActivity is gated by two flags, splashShowEnd and
 * trySessionSucceed, and jumpToHomePage goes ahead only when both are true. trySessionSucceed is
 * never set in this class. WeChat results arrive through the shared YYWechatUtils instance and are
 * picked up in onResume. Network work goes through request objects handed to asyncDispatch, which
 * receive this activity.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.Login.YYLoginFragment
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.Component.YYToastLoading
import com.taltenia.GongMing.UI.base.YYFragmentActivity
import com.taltenia.GongMing.Utils.Permission.YYPermissionManager
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation
import com.taltenia.GongMing.common.YYActivityTaskManager
import com.taltenia.GongMing.share.YYWechatUtils
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import bramenix.kyle.library_third.context.ContextUtils

class YYLaunchScreenActivity : YYFragmentActivity() {

    private var startTime: Long? = null
    /**
     * Minimum time in milliseconds the launch screen stays up, counted from startTime. For
     * example, if doJumpToHomePage runs 500 ms after onCreate, the switch is deferred by 1300 ms.
     */
    private val jumpInterval: Long = 1800

    internal var mLaunchFragment: YYLaunchFragment? = null
    internal var mLoginFragment: YYLoginFragment? = null

    private var splashScreen: SplashScreenView? = null

    /**
     * Becomes true once the splash has finished or was never shown. onStart sets it directly
     * whenever no splash appears, so the home jump then waits only on the session.
     */
    private var splashShowEnd = false

    internal var trySessionSucceed = false

    private var wbSSOHandler: SsoHandler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        YYWechatUtils.getInstance().registerApp(this)
        swipeBackEnable = false
        useSlideActivityAnimation = false
        transparentStatusBar = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yy_activity_launch)

        val bus = EventBus.getDefault()

        // A non-null bundle means the activity is being recreated. Sticky bus events are cleared
        // and the task manager is reordered before the fragments are added again.
        if (savedInstanceState != null) {
            bus.removeAllStickyEvents()
            YYActivityTaskManager.reverseActivities()
        }

        mLoginFragment = YYLoginFragment()
        addFragmentToView(R.id.yy_launch_rootview, mLoginFragment)
        mLoginFragment?.onClickCloseLoginFragment = {
            mLoginFragment?.closeKeyBoard()
            showLoginFragment(false)
        }
        mLoginFragment?.onClickLogin = onClickLogin@ {
            mLoginFragment?.closeKeyBoard()
            val account = mLoginFragment?.mLoginAccountInput?.text?.toString()?.trim()
            val pwd = mLoginFragment?.mLoginPwdInput?.text?.toString()?.trim()
            // Empty or whitespace-only input ends the click silently, with no toast.
            if (account == null || account.isEmpty() || pwd == null || pwd.isEmpty()) return@onClickLogin
            mailLogin(account, pwd)
        }
        mLoginFragment?.onClickRegister = RegisterClickHandler(this)

        // The launch fragment is added after the login fragment in the same container.
        // onBackPressed treats its view being GONE as the login fragment being in front.
        mLaunchFragment = YYLaunchFragment()
        addFragmentToView(R.id.yy_launch_rootview, mLaunchFragment)
        mLaunchFragment?.onClickWeiboLogin = { weiboLogin() }
        mLaunchFragment?.onClickWechatLogin = {
            if (YYWechatUtils.getInstance().isInstalled()) {
                wechatLogin()
            } else {
                YYToast.makeText(UIUtils.getContext(), "未安装微信", 1000).show()
            }
        }
        mLaunchFragment?.onClickMailLogin = { mailLogin() }
        mLaunchFragment?.onClickRetry = { retrySession() }

        // Recorded at the end of onCreate as the baseline doJumpToHomePage measures jumpInterval
        // from.
        startTime = System.currentTimeMillis()

        YYPermissionManager.requestPermissions(this, true)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so with a stored login the splash check
        // and session request repeat each time.
        if (AccountManager.getSharedInstance().hasLogined()) {
            mLaunchFragment?.showRetryView(false)
            mLaunchFragment?.showLoginView(false)
            val splashItem = SplashManager.getCurSplashItem()
            if (splashItem == null) {
                splashShowEnd = true
            } else {
                showSplashScreen(splashItem)
            }
            retrySession()
        } else {
            mLaunchFragment?.showRetryView(false)
            mLaunchFragment?.showLoginView(true)
            splashShowEnd = true
        }
    }

    fun showSplashScreen(splashItem: SplashItem) {
        splashScreen = SplashScreenView(this)
        // Requires the launch fragment's mRootView to exist, because the non-null assertion throws
        // otherwise.
        splashScreen?.showInView(mLaunchFragment?.mRootView!!, splashItem)
        splashScreen?.onClickImage = { splashJumpItem ->
            if (splashJumpItem != null && !splashJumpItem.jumpurl.isNullOrEmpty()) {
                SplashManager.tmpDelayLoadUrl = splashJumpItem.jumpurl
            }
            splashShowEnd = true
            jumpToHomePage()
            MobclickAgent.onEvent(ContextUtils.appContext, "SplashJump")
        }
        splashScreen?.onClickJump = {
            splashScreen?.visibility = View.GONE
            splashShowEnd = true
            jumpToHomePage()
        }
        // Fallback timer. After defaultShowTime it hides the splash and jumps, unless a click has
        // already set splashShowEnd, which prevents a second call.
        asyncUIDelay({
            splashScreen?.visibility = View.GONE
            if (!splashShowEnd) {
                splashShowEnd = true
                jumpToHomePage()
            }
        }, splashScreen?.defaultShowTime?.toLong())
    }


    override fun onResume() {
        super.onResume()
        if (YYWechatUtils.getInstance().needWechatLogin) {
            // The flag is cleared before the code is checked, so each WeChat response is handled
            // at most once, even when no code came back.
            YYWechatUtils.getInstance().needWechatLogin = false
            if (YYWechatUtils.getInstance().code != null) {
                val code = YYWechatUtils.getInstance().code
                handleWechatLoginResponse(code!!)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The handler exists only after weiboLogin has run, so results before any Weibo attempt
        // are ignored.
        if (wbSSOHandler != null) {
            wbSSOHandler!!.authorizeCallBack(requestCode, resultCode, data)
        }
    }

    /**
     * Exchanges the WeChat authorization code using the authorization_code grant. A loading toast
     * covers the content view while WeChatAccessTokenRequest runs.
     */
    fun handleWechatLoginResponse(code: String) {
        YYToastLoading.instance.show(this, "登录中...", findViewById<ViewGroup>(android.R.id.content))
        val params = HashMap<String, Any>()
        params["appid"] = YYWechatUtils.getInstance().APP_ID
        params["secret"] = YYWechatUtils.getInstance().APP_SEC
        params["code"] = code
        params["grant_type"] = "authorization_code"
        asyncDispatch(WechatAccessTokenRequest(this, params))
    }

    internal fun mailLogin(account: String, pwd: String) {
        if (!StringUtils.isMail(account)) {
            YYToast.makeText(UIUtils.getContext(), "邮箱格式不正确", 1000).show()
            return
        }
        YYToastLoading.instance.show(UIUtils.getContext(), "登录中...", findViewById<ViewGroup>(android.R.id.content))
        // The inputs stay disabled for the rest of this method. Nothing here re-enables them after
        // the request.
        mLoginFragment?.mLoginBtn?.isEnabled = false
        mLoginFragment?.mLoginPwdInput?.isEnabled = false
        mLoginFragment?.mLoginAccountInput?.isEnabled = false
        val user = User()
        user.mail = account
        user.actype = User.AC_BRAMENIX
        // A provisional User with only the mail and account type is stored on AccountManager
        // before the server replies.
        AccountManager.getSharedInstance().user = user

        val params = HashMap<String, Any?>()
        params["ac"] = account
        params["p"] = pwd
        asyncDispatch(MailLoginRequest(this, params))
    }


    private fun weiboLogin() {
        if (wbSSOHandler == null) {
            wbSSOHandler = SsoHandler(this)
        }
        wbSSOHandler?.authorize(WeiboLoginListener(this))
    }

    private fun wechatLogin() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "123"
        YYWechatUtils.getInstance().sendReq(req)
    }

    private fun retrySession() {
        mLaunchFragment?.showLoginView(false)
        mLaunchFragment?.showRetryView(false)

        asyncDispatch(RetrySessionRequest(this))
    }

    internal fun jumpToHomePage() {
        // Both the splash and the session must be done, so whichever finishes second triggers the
        // jump.
        if (splashShowEnd && trySessionSucceed) {
            doJumpToHomePage()
        }
    }

    private fun doJumpToHomePage() {
        // Copied into a local so the nullable field can be smart-cast for the subtraction.
        val startTime = this.startTime
        var defer: Long = 0
        if (startTime != null) {
            val curTime = System.currentTimeMillis()
            val pass = curTime - startTime
            // Only a positive remainder defers the jump. Once jumpInterval has passed, defer stays
            // 0 and the activity switches at once.
            if (pass < jumpInterval) {
                defer = jumpInterval - pass
            }
        }
        if (defer > 0) {
            //启动页至少展示 jumpInterval 毫秒
            asyncUIDelay({
                val intent = Intent(this@YYLaunchScreenActivity, YYMainActivity::class.java)
                startActivity(intent)
                finish()
            }, defer)
        } else {
            val intent = Intent(this, YYMainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun mailLogin() {
        showLoginFragment(true)
    }


    private fun showLoginFragment(show: Boolean) {
        // The same method serves both directions. With show true the login view fades in and the
        // launch view fades out, and with false the roles swap. HideViewAction receives the
        // outgoing view.
        val fadeInView  = if (show) mLoginFragment?.view else mLaunchFragment?.view
        val fadeOutView = if (show) mLaunchFragment?.view else mLoginFragment?.view
        fadeInView?.visibility = View.VISIBLE
        fadeInView.fadeAnimation(0f, 1f, 300, null)
        fadeOutView.fadeAnimation(1f, 0f, 300, HideViewAction(fadeOutView))
    }

    override fun onBackPressed() {
        val loginFragmentView = mLaunchFragment?.view
        // A GONE launch view means the login fragment is in front, so back returns to the launch
        // choices instead of closing the activity.
        if (loginFragmentView != null && loginFragmentView.visibility == View.GONE) {
            showLoginFragment(false)
        } else {
            finish()
        }
    }

    internal fun loginFromThirdPlatform() {
        // Not called within this class. It starts the third-party login request with this activity
        // as its receiver.
        asyncDispatch(ThirdPlatformLoginRequest(this))
    }

}
