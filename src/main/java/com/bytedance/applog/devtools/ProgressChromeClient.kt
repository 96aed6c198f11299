/*
 * Copies a WebView's page-load progress, from 0 to 100, onto the given progress bar, then lets the
 * base client handle the change.
 */
package com.bytedance.applog.devtools

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

internal class ProgressChromeClient(private val progressBar: ProgressBar,
                                    titleView: TextView) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar.progress = newProgress
        super.onProgressChanged(view, newProgress)
    }
}
