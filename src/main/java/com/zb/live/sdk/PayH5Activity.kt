/*
 * Displays a payment page: createIntent stores the URL under EXTRA_URL, and onCreate reads it back
 * and loads it in a new WebView with JavaScript on. The plain WebViewClient makes links open
 * inside this WebView instead of a browser.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows a payment page in its own WebView. */
class PayH5Activity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        const val EXTRA_URL = "url"

        @JvmStatic
        fun createIntent(context: Context, url: String): Intent = Intent(context, PayH5Activity::class.java).putExtra(EXTRA_URL, url)
    }
}
