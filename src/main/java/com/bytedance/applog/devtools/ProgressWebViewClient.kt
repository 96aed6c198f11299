/*
 * Shows the progress bar while a page loads and hides it once loading finishes, copying the
 * WebView's title into the title view at both points.
 */
package com.bytedance.applog.devtools

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

class ProgressWebViewClient(private val progressBar: ProgressBar, private val titleView: TextView) :
    WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressBar.visibility = View.GONE
        view?.run {
            // A null title leaves the previous text in place.
            title?.let { titleView.text = it }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressBar.visibility = View.VISIBLE
        view?.run {
            title?.let { titleView.text = it }
        }
    }
}
