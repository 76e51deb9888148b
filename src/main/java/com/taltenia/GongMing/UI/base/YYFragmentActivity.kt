/*
 * Base activity that sets up swipe-back gestures, status-bar styling, open and close transitions,
 * analytics and a set of fragment-transaction helpers. onCreate configures SwipeBackHelper and the
 * enter animation from the protected flags, then adds a listener that turns the gesture off while
 * several fragments are stacked. onResume reapplies the status-bar layout each time, placing a
 * colored bar view and top padding above the content view as the flags require. Back presses go
 * first to the top YYFragment, and the activity finishes only when that fragment declines. A
 * FinishActivityEvent on EventBus closes the one instance whose hash code it carries.
 */
package com.taltenia.GongMing.UI.base

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.taltenia.GongMing.Beans.FinishActivityEvent
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.LogUtils
import com.taltenia.GongMing.common.YYActivityTaskManager
import com.jude.swipbackhelper.SwipeBackHelper
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.opaque
import org.jetbrains.anko.withAlpha
import bramenix.kyle.library_third.utils.APIUtils
import bramenix.kyle.library_third.utils.StatusBarHelper
import bramenix.kyle.library_third.utils.ViewUtils

/**
 * @brief: 用于设置MaskView颜色
 */
val MASK_VIEW_COLOR = 0.withAlpha(15)

/**
 * Subclasses must set the protected flags before calling super.onCreate, because onCreate and
 * onResume read them there. Later gesture changes take effect through enableSwipeBackGesture,
 * changeSwipeBackEnable or the back-stack listener.
 */
abstract class YYFragmentActivity : FragmentActivity() {

    private val TAG = "YYFragmentActivity"

    // Copied onto the first child of the content view on each onResume.
    protected var fitSystemWindow = false
    protected var useFadeAnimation = false
    protected var usePushAnimation = false
    protected var swipeBackEnable = true
    protected var showStatusBar = true
    protected var useSlideActivityAnimation = true
    // On API 23 and up, false makes resumeFitSystemWindow draw a colored bar view and pad the
    // content. True does so only when autoPaddingTop is set and fitSystemWindow is clear.
    var transparentStatusBar = false

    // Reused across resumes. It is added to the content layout only while it has no parent, so
    // repeated onResume calls on API 23 and up do not stack bars.
    var statusBarView: View? = null
    var autoPaddingTop = false
    // Set to the status-bar height on each onResume and used as both the bar view's height and the
    // content's top padding.
    var recommendedPaddingTop = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EventBus.getDefault().register(this)

        SwipeBackHelper.onCreate(this)
        // The scrim is black at alpha 15 of 255 (0x0F000000 from withAlpha). The swipe edge is 50
        // dp, e.g. 150 px at density 3.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(swipeBackEnable)
                .setScrimColor(MASK_VIEW_COLOR)
                .setSwipeSensitivity(0.3f)
                .setSwipeEdge(dip(50))
                .setSwipeRelateEnable(true)
                .setSwipeRelateOffset(300)
                .swipeBackLayout.setShadow(resources.getDrawable(R.drawable.yy_swipeview_shadow))

        // Below API 23 the window draws under a translucent status bar, and resumeFitSystemWindow
        // adds its own bar view. From API 23 on, setStatusBarColorInner clears this flag instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val window = this.window
            val winParams = window.attributes
            val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            winParams.flags = winParams.flags or bits
        }

        // Only the first matching flag applies: slide when APIUtils.isAndroidP() is true, then
        // fade, then push. finish mirrors the slide and fade cases.
        if (useSlideActivityAnimation && APIUtils.isAndroidP()) {
            overridePendingTransition(R.anim.slide_in_right, 0)
        } else if (useFadeAnimation) {
            overridePendingTransition(R.anim.yy_activity_fade_in, R.anim.yy_activity_fade_out)
        } else if (usePushAnimation) {
            overridePendingTransition(R.anim.yy_activity_push_in, R.anim.yy_activity_push_out)
        }

        // With two or more fragments in the support manager the gesture is off, so a swipe cannot
        // finish the activity while fragments are stacked. With one or none, the gesture returns
        // to swipeBackEnable.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.fragments.size > 1) {
                changeSwipeBackEnable(false)
            } else {
                changeSwipeBackEnable(swipeBackEnable)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        SwipeBackHelper.onPostCreate(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the status-bar color, bar view and padding are reapplied after
        // returning from another activity.
        resumeFitSystemWindow()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun finish() {
        super.finish()
        if (useSlideActivityAnimation && APIUtils.isAndroidP()) {
            // Zero ids suppress the default exit transition when the slide enter was used.
            overridePendingTransition(0, 0)
        } else if (useFadeAnimation) {
            overridePendingTransition(R.anim.yy_activity_fade_in, R.anim.yy_activity_fade_out)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SwipeBackHelper.onDestroy(this)
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // Glide adds an invisible SupportRequestManagerFragment to track lifecycle. When it is on
        // top, the fragment beneath it gets the back press instead.
        var fragment: Fragment? = supportFragmentManager.fragments.last()
        if (fragment is SupportRequestManagerFragment) {
            if (supportFragmentManager.fragments.size > 1) {
                fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]
            }
        }
        // The top fragment consumed the back press
        if (fragment != null && fragment is YYFragment && fragment.onBackPress())
            return
        // With no fragment consuming the press, the activity closes. The fade case finishes with
        // the fade pair. Otherwise SwipeBackHelper.finish runs when the gesture is enabled, and a
        // plain finish runs when it is not.
        if (useFadeAnimation) {
            finish()
            overridePendingTransition(R.anim.yy_activity_fade_in, R.anim.yy_activity_fade_out)
        } else {
            if (swipeBackEnable) {
                SwipeBackHelper.finish(this)
            } else {
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    fun disableSwipeBackGesture() {
        // Leaves swipeBackEnable untouched, so the next back-stack change with at most one
        // fragment restores the field's value.
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false)
    }

    fun enableSwipeBackGesture() {
        // Updates the field too, so the back-stack listener keeps the gesture on when the stack
        // shrinks.
        swipeBackEnable = true
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(swipeBackEnable)
    }

    fun changeSwipeBackEnable(enable: Boolean) {
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(enable)
    }

    val isTopActivity: Boolean
        get() = YYActivityTaskManager.currentActivity() == this

    fun resumeFitSystemWindow() {
        // With showStatusBar false, no bar view, padding or status-bar color is applied.
        if (!showStatusBar)
            return
        val contentViewLayout = findViewById<ViewGroup>(android.R.id.content)
        val statusBarHeight = ViewUtils.getStatusBarHeight()
        recommendedPaddingTop = statusBarHeight
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Caches the first measured height in StatusBarHelper. Later values are ignored once
            // it is nonzero.
            if (StatusBarHelper.statusBarHeight == 0) {
                StatusBarHelper.statusBarHeight = statusBarHeight
            }
            // Makes the status bar fully transparent with dark light-mode icons. The colored bar
            // view, when added, supplies the visible background.
            setStatusBarColorInner(0.withAlpha(0), true)
            if (!transparentStatusBar) {
                // Not transparent: put a colored view with the status bar height above the content
                setNoTransparentStatusBar(contentViewLayout)
            } else {
                if (!fitSystemWindow) {
                    if (autoPaddingTop) {
                        setNoTransparentStatusBar(contentViewLayout)
                    }
                }
            }
            // Child 0 is still the inflated content, because addView appends the bar view after
            // it.
            val mContentView = contentViewLayout.getChildAt(0)
            mContentView?.fitsSystemWindows = fitSystemWindow
        } else {
            val mContentView = contentViewLayout.getChildAt(0)
            mContentView?.fitsSystemWindows = fitSystemWindow

            // Below API 23, a black placeholder sized screen width by status-bar height is added
            // on every call.
            val statusBarView = View(this) //占位的StatusBar
            statusBarView.layoutParams = ViewGroup.LayoutParams(ViewUtils.getScreenWidth(), statusBarHeight)

            statusBarView.backgroundColor = 0.opaque
            contentViewLayout.addView(statusBarView)

            val mContentView2 = contentViewLayout.getChildAt(0)
            // Padding by the bar height, e.g. 72 px, moves the content out from under the
            // translucent status bar.
            mContentView2?.setPadding(0, statusBarHeight, 0, 0)
        }
    }

    // Being appended, the bar view draws over the top of the content. Padding child 0 by the same
    // height keeps the content visible below it.
    private fun setNoTransparentStatusBar(contentViewLayout: ViewGroup?) {
        if (statusBarView == null) {
            statusBarView = View(this)
        }

        statusBarView?.backgroundColor = resources.getColor(R.color.yy_main_status_bar_color)
        if (statusBarView?.parent == null) {
            statusBarView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, recommendedPaddingTop)
            contentViewLayout?.addView(statusBarView)
        }
        val mContentView = contentViewLayout?.getChildAt(0)
        mContentView?.setPadding(0, recommendedPaddingTop, 0, 0)
    }

    private fun setStatusBarColorInner(color: Int, isLight: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = this.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) //清除透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)//需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.statusBarColor = color

            // LAYOUT_FULLSCREEN lets the content draw behind the status bar. isLight adds
            // LIGHT_STATUS_BAR for dark icons; otherwise LAYOUT_STABLE is used.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    if (isLight) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            StatusBarHelper.setFlymeStatusBarLightMode(this@YYFragmentActivity, isLight)
            StatusBarHelper.setMiuiStatusBarLightMode(this@YYFragmentActivity, isLight)
        }
    }

    // Runs pending transactions first so isAdded reflects earlier commits and a fragment is not
    // added twice. The tag, e.g. "SomeFragment&123456", also names the back-stack entry that
    // removeFragment pops, so both must build it the same way.
    open fun addFragmentToView(parentViewId: Int, fragment: Fragment?, animated: Boolean = false) {
        fragmentAction { transaction: FragmentTransaction, fragmentManager: FragmentManager ->
            fragmentManager.executePendingTransactions()
            if (fragment == null || !fragment.isAdded) {
                val tag = fragment?.javaClass?.simpleName + "&" + fragment?.hashCode()
                if (animated) {
                    transaction.setCustomAnimations(R.anim.yy_fragment_target_slide_in, R.anim.yy_fragment_source_slide_out,
                            R.anim.yy_fragment_source_slide_in, R.anim.yy_fragment_target_slide_out)
                }
                transaction.add(parentViewId, fragment, tag)
                transaction.addToBackStack(tag)
            }
        }
    }

    // Same tag and duplicate check as addFragmentToView, but with no back-stack entry, so back
    // presses do not undo it. Pair it with removeFragmentWithoutBackStack.
    open fun addFragmentToViewWithoutBackStack(parentViewId: Int, fragment: Fragment?) {
        fragmentAction { transaction: FragmentTransaction, fragmentManager: FragmentManager ->
            fragmentManager.executePendingTransactions()
            if (fragment == null || !fragment.isAdded) {
                val tag = fragment?.javaClass?.simpleName + "&" + fragment?.hashCode()
                transaction.add(parentViewId, fragment, tag)
            }
        }
    }

    open fun removeFragmentWithoutBackStack(fragment: Fragment?) {
        fragmentAction { transaction: FragmentTransaction, _: FragmentManager ->
            fragment?.let {
                if (it.isAdded) {
                    transaction.remove(it)
                }
            }
        }
    }

    open fun hideFragment(fragment: Fragment?) {
        fragmentAction { transaction: FragmentTransaction, _: FragmentManager -> transaction.hide(fragment) }
    }

    open fun showFragment(fragment: Fragment?) {
        fragmentAction { transaction: FragmentTransaction, _: FragmentManager -> transaction.show(fragment) }
    }

    // Pops the back stack inclusive of the entry named by the addFragmentToView tag, immediately
    // and before this transaction commits. A fragment added without a back stack has no such
    // entry.
    open fun removeFragment(fragment: Fragment?) {
        fragmentAction { transaction: FragmentTransaction, fragmentManager: FragmentManager ->
            fragment?.let {
                if (it.isAdded) {
                    transaction.remove(it)
                    fragmentManager.popBackStackImmediate(fragment.javaClass.simpleName + "&" + fragment.hashCode(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }
    }

    open fun replaceFragmentInView(parentViewId: Int, fragment: Fragment?) {
        // replace removes the other fragments in that container and sets no tag and no back-stack
        // entry.
        fragmentAction { transaction: FragmentTransaction, _: FragmentManager -> transaction.replace(parentViewId, fragment) }
    }

    // Each helper runs in one transaction committed with commitAllowingStateLoss. If the action
    // throws, nothing is committed, and exceptions are only printed, so callers get no failure
    // signal.
    private fun fragmentAction(action: (FragmentTransaction, FragmentManager) -> Unit) {
        val fragmentManager = supportFragmentManager
        try {
            val transaction = fragmentManager.beginTransaction()
            action(transaction, fragmentManager)
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FinishActivityEvent){
        // Every registered activity receives the event. Only the instance whose hashCode matches
        // finishes, so a sender can close one specific screen.
        if(event.hashcode == hashCode()){
            LogUtils.e(TAG, "classname:${this.javaClass.simpleName}")
            finish()
        }
    }
}
