/*
 * Robolectric test that opens WebViewActivity with a url extra and checks that the page loads with
 * JavaScript on, that the progress bar follows the chrome client's progress and hides when the
 * page finishes, and that the title view shows the page's title.
 */
package com.bytedance.applog.devtools

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.bytedance.applog.devtools.ui.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The web view that scanned links open in. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun loadsTheUrlAndShowsProgressAndTitle() {
        val url = "https://example.com/h5?a=1"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val page = activity.findViewById<WebView>(R.id.web_view)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        val web = shadowOf(page)
        assertEquals(url, web.lastLoadedUrl)
        assertEquals(true, page.settings.javaScriptEnabled)

        // The shadow exposes the clients the activity installed, so calling them plays the load
        // events without any network.
        web.webViewClient.onPageStarted(page, url, null)
        web.webChromeClient.onProgressChanged(page, 60)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(60, progress.progress)
        web.webViewClient.onPageFinished(page, url)
        assertEquals(View.GONE, progress.visibility)
        // The shadow WebView gives the url as the page title, so the title view is expected to
        // show the url.
        assertEquals(page.title, url)
        assertEquals(url, activity.findViewById<TextView>(R.id.title).text.toString())
    }
}
