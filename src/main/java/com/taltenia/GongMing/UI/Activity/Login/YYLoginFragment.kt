/*
 * Builds a login screen whose inflated FrameLayout holds both a login panel and a register panel,
 * and switches between them with a cross-fade. The fragment does not log in or register itself:
 * those button presses, and the left title icon, only invoke callback properties that the host
 * assigns. The privacy button opens a web page by handing a data source to IntentExtraManager and
 * then starting the web page activity. The view fields are assigned only in onCreateView, so they
 * stay null until the view is created.
 */
package com.taltenia.GongMing.UI.Activity.Login

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageDataSource
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.fadeAnimation

import org.jetbrains.anko.sdk25.coroutines.onClick

class YYLoginFragment : YYTitleFragment() {

    private val TAG = "YYLoginFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private var mRootView: FrameLayout? = null
    var mLoginPanel: View? = null
    var mLoginBtn: Button? = null
    private var mToRegisterBtn: Button? = null
    var mLoginAccountInput: EditText? = null
    var mLoginPwdInput: EditText? = null
    var privacyBtn: Button? = null

    private var mRegisterPanel: View? = null
    private var mRegisterBtn: Button? = null
    private var mToLoginBtn: Button? = null

    /**
     * Each callback is called with ?.invoke, so if the host leaves one null the matching button
     * does nothing.
     */
    var onClickLogin: (() -> Unit)? = null
    var onClickRegister: (() -> Unit)? = null
    var onClickCloseLoginFragment: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_login, container, false) as FrameLayout
        addTitleViewToRoot(view)
        mRootView = view

        // These lookups fill the nullable view fields, which the click handlers below read.
        mLoginPanel = view.findViewById(R.id.rl_login_loginPanel)
        mLoginBtn = view.findViewById(R.id.btn_login_login)
        mToRegisterBtn = view.findViewById(R.id.btn_login_toRegister)
        mLoginAccountInput = view.findViewById(R.id.et_login_account)
        mLoginPwdInput = view.findViewById(R.id.et_login_password)
        privacyBtn = view.findViewById(R.id.btn_launch_privacy)

        mRegisterPanel = view.findViewById(R.id.ll_login_registerPanel)
        mRegisterBtn = view.findViewById(R.id.btn_login_register)
        mToLoginBtn = view.findViewById(R.id.btn_register_toLogin)


        // 登录页
        mLoginBtn?.onClick({
            onClickLogin?.invoke()
        })
        mToRegisterBtn?.onClick({
            // The register panel is made visible before its fade-in starts so the animation can be
            // seen. The login panel is hidden with GONE only in the lambda passed after its 300 ms
            // fade-out, so both panels show during the cross-fade.
            mRegisterPanel?.visibility = View.VISIBLE
            fadeAnimation(mRegisterPanel, 0F, 1.0F, 300, null)
            fadeAnimation(mLoginPanel, 1.0F, 0F, 300, {
                mLoginPanel?.visibility = View.GONE
            })
        })

        // 注册页
        mRegisterBtn?.onClick({
            onClickRegister?.invoke()
        })
        mToLoginBtn?.onClick({
            // This mirrors the switch to the register panel, with the two panels swapped.
            mLoginPanel?.visibility = View.VISIBLE
            fadeAnimation(mLoginPanel, 0F, 1.0F, 300, null)
            fadeAnimation(mRegisterPanel, 1.0F, 0F, 300, {
                mRegisterPanel?.visibility = View.GONE
            })
        })

        // 隐私条款
        privacyBtn?.onClick {
            val webPageDS = YYWebPageDataSource()
            webPageDS.url = "https://docs.example/privacy"
            // The data source is stored under the key "YYWebPageActivity" before startActivity is
            // called.
            IntentExtraManager.addExtra("YYWebPageActivity", webPageDS)
            val intent = Intent(activity, YYWebPageActivity::class.java)
            startActivity(intent)
        }

        return mRootView
    }


    /**
     * The left title icon is a gray cross, and clicking it calls onClickCloseLoginFragment.
     */
    override public fun getLeftIconDrawable(): Drawable? {
        return ResourcesCompat.getDrawable(resources, R.mipmap.cross_60_gray, null)
    }

    override public fun onLeftIconClick() {
        onClickCloseLoginFragment?.invoke()
    }
}
