/*
 * Decides for each URL whether the WebView loads it: a null or http(s) URL returns false and loads
 * normally, and anything else returns true and is parsed into an Intent. Both hooks do nothing
 * here, so without an override such links are swallowed.
 */
package com.taltenia.GongMing.UI.Component

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URISyntaxException

/**
 * Keeps http and https pages in the WebView. A link of any other scheme (intent:, tel:, mailto:, an
 * app's own) becomes an Intent handed to the start hooks, which a page overrides to reach its
 * activity.
 */
open class YYWebViewClient : WebViewClient() {

    open fun startActivity(intent: Intent?) {
    }

    open fun startActivityIfNeeded(intent: Intent?, requestCode: Int) {
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Lowercased so that HTTP: and Https: also stay in the WebView.
        val scheme = Uri.parse(url ?: return false).scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            return false
        }
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // A page may only open what a browser could, not a given component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // intent: links go to startActivityIfNeeded with request code -1, which asks for no
            // result; other schemes go to startActivity.
            if (scheme == "intent") {
                startActivityIfNeeded(intent, -1)
            } else {
                startActivity(intent)
            }
        } catch (e: URISyntaxException) {
        } catch (e: ActivityNotFoundException) {
            // No app on the device takes this scheme.
        }
        // True even when parsing fails or no app takes the link, so the WebView never tries to
        // load such a URL itself.
        return true
    }
}
