/*
 * Shows a web page in a BaseWebView under a title bar that has a back button and a share action.
 * The page loads from dataSource.url when the view is created. After that, the WebView and Chrome
 * clients record the latest title, URL and progress in public fields. The share action builds a
 * YYShareCenter with this fragment as its data source, and it reads curUrl (falling back to
 * dataSource.url) and curTitle. dataSource must be set before onCreateView runs, since that is the
 * only place a URL is loaded.
 */
package com.taltenia.GongMing.UI.Activity.WebPage

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.BaseWebView
import com.taltenia.GongMing.UI.Component.YYWebViewClient
import com.taltenia.GongMing.UI.base.YYFragmentActivity
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.share.YYShareCenter
import com.taltenia.GongMing.share.YYSharePlatform
import com.taltenia.GongMing.share.YYSharedDataType

/**
 * A simple [Fragment] subclass.
 */
class YYWebPageFragment : YYTitleFragment(), YYShareCenter.YYShareCenterDataSource {


    private var rootView: ViewGroup? = null
    private var webView: BaseWebView? = null
    /**
     * Read only in onCreateView and as the share URL fallback, so setting it after the view exists
     * does not reload the page.
     */
    var dataSource: YYWebPageDataSource? = null
    var curTitle: String? = null
    var curUrl: String? = null
    /**
     * Last progress value reported by the Chrome client.
     */
    var webViewProgress = 0

    /**
     * No image is supplied for any platform.
     */
    override fun sharedImageForPlatform(platform: YYSharePlatform): Bitmap? = null

    override fun sharedURL(): String? {
        // Prefers the URL of the last finished page, so after in-page navigation the share points
        // at the current page. Before any page finishes, it falls back to the starting URL.
        return curUrl ?: dataSource?.url;
    }

    override fun getRightTextViewContent(): String {
        return "分享"
    }

    override fun sharedLinkTitle(): String? {
        return curTitle
    }

    override fun sharedDataType(): YYSharedDataType {
        return YYSharedDataType.WebPage;
    }

    override fun onRightIconClick() {
        val share = YYShareCenter(this, activity as YYFragmentActivity)
        // Throws if called before onCreateView has set rootView.
        share.showInViewGroup(rootView!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_webpage, container, false) as ViewGroup

        addBackButton = true;

        addTitleViewToRoot(rootView!!)


        this.webView = rootView?.findViewById(R.id.webpage_webview)
        // Clients are attached before loadUrl so that the first page's finish, title and progress
        // callbacks are captured.
        webView?.webViewClient = webViewClient
        webView?.webChromeClient = webChromeClient
        webView?.isScrollContainer = false
        webView?.addLongPressGesture()
        webView?.loadUrl(dataSource?.url)
        webView?.requestLayout()

        return attachToSwipeBack(rootView);
    }


    /**
     * Both clients are property initialisers, so they are built when the fragment is constructed
     * and exist before onCreateView assigns them.
     */
    private val webViewClient = object : YYWebViewClient() {

        // Forwards to the hosting activity and does nothing when the fragment is detached and
        // activity is null.
        override fun startActivity(intent: Intent?) {
            activity?.startActivity(intent)
        }

        override fun startActivityIfNeeded(intent: Intent?, flag: Int) {
            activity?.startActivityIfNeeded(intent, flag)
        }

        @TargetApi(21)
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }


        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Keeps the previous title when the WebView reports none. curTitle may already have
            // been set by onReceivedTitle.
            view?.title?.let { curTitle = it }
            curUrl = url
        }
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            webViewProgress = newProgress
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // Unlike onPageFinished, this assigns even a null title.
            curTitle = title
        }
    }
}
