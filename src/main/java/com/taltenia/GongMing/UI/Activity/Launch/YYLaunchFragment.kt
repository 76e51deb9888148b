/*
 * Shows the launch screen. It inflates the layout, routes taps on the Weibo, WeChat, retry and
 * mail-login views to optional callbacks that the host assigns, and places the top icon by screen
 * height. It also animates a slogan read from CMDManager. Each callback is read when the tap
 * happens, so the host can assign it before or after the view exists. The two show methods do
 * nothing until onCreateView has filled the view fields.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.YYShineTextView
import com.taltenia.GongMing.UI.base.YYFragment
import com.taltenia.GongMing.Utils.UIUtils

import org.jetbrains.anko.sdk25.coroutines.onClick

class YYLaunchFragment: YYFragment() {
    private val TAG = "YYLoginFragment"
    var mRootView: FrameLayout? = null
    var mWeiboLoginView: RelativeLayout? = null
    var mWechatLoginView: RelativeLayout? = null
    var mRetryView: RelativeLayout? = null
    var mMailLoginView: Button? = null
    var topIconView: ImageView? = null
    var privacyBtn: Button? = null
    var sloganView: YYShineTextView? = null


    /**
     * These are null by default, and a tap on a view with no callback set is silently ignored.
     */
    var onClickWeiboLogin: (() -> Unit)? = null
    var onClickWechatLogin: (() -> Unit)? = null
    var onClickRetry: (() -> Unit)? = null
    var onClickMailLogin: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached here because the fragment manager adds it. The cast throws if
        // the layout's root is not a FrameLayout.
        mRootView = inflater.inflate(R.layout.fragment_launch, container , false) as FrameLayout

        // The fields below are populated from this inflated tree, and the later visibility toggles
        // act on these same references.
        val rootView = mRootView!!
        mWeiboLoginView = rootView.findViewById<RelativeLayout>(R.id.ll_launch_weibo)
        mWechatLoginView = rootView.findViewById<RelativeLayout>(R.id.ll_launch_wechat)
        mRetryView = rootView.findViewById<RelativeLayout>(R.id.ll_launch_retry)
        mMailLoginView = rootView.findViewById<Button>(R.id.btn_launch_mailLogin)
        topIconView = rootView.findViewById<ImageView>(R.id.yy_launch_top_icon)
        privacyBtn = rootView.findViewById<Button>(R.id.btn_launch_privacy)
        sloganView = rootView.findViewById<YYShineTextView>(R.id.yy_launch_slogan)
        mWeiboLoginView?.onClick {
            onClickWeiboLogin?.invoke()
        }


        mWechatLoginView?.onClick {
            onClickWechatLogin?.invoke()
        }

        mRetryView?.onClick {
            onClickRetry?.invoke()
        }

        mMailLoginView?.onClick {
            onClickMailLogin?.invoke()
        }

        // Place the top icon at a fixed fraction of the screen height
        val iconParams = topIconView?.layoutParams as ViewGroup.MarginLayoutParams
        // For example, a screen height of 1920 px gives a top margin of 150 px.
        iconParams.topMargin = (UIUtils.screenHeight * 0.078125F).toInt()
        topIconView?.layoutParams = iconParams

        // The second argument is the text passed as the default for the CMD_SplashText lookup.
        val string = CMDManager.getSharedInstance().stringValueForCMD("CMD_SplashText", "「记录字句，发现共鸣」")
        sloganView?.animateText( string )

        return mRootView
    }

    fun showRetryView(show: Boolean) {
        // GONE removes the view from layout, so the surrounding views reflow instead of leaving a
        // blank gap.
        val visibility = if (show) View.VISIBLE else View.GONE
        mRetryView?.visibility = visibility
    }

    /**
     * The three login entry points always share one visibility state.
     */
    fun showLoginView(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        mWeiboLoginView?.visibility = visibility
        mWechatLoginView?.visibility = visibility
        mMailLoginView?.visibility = visibility
    }

}
