package com.bytedance.applog.devtools.ui.activity

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.bytedance.applog.devtools.ProgressChromeClient
import com.bytedance.applog.devtools.ProgressWebViewClient
import com.bytedance.applog.devtools.R

/**
 * Opens the "url" extra, such as a scanned link, in a WebView with a progress bar and the page
 * title on top.
 */
class WebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.applog_devtools_activity_webview)
        val titleView = findViewById<TextView>(R.id.title)
        val progressBar = findViewById<ProgressBar>(R.id.progress)
        val webView = findViewById<WebView>(R.id.web_view)
        // WebView leaves JavaScript and DOM storage off by default, and pages that rely on either
        // would not work without them.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Both clients get the same bar and title, so page events and progress updates drive the
        // same two views.
        webView.webViewClient = ProgressWebViewClient(progressBar, titleView)
        webView.webChromeClient = ProgressChromeClient(progressBar, titleView)
        // Without a "url" extra nothing is loaded and the WebView stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
