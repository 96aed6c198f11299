package com.bytedance.applog.devtools

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.thirdparty.zxing.barcodescanner.CaptureActivity
import com.bytedance.applog.devtools.ui.activity.WebViewActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Opens the panel's console and finds the item titled [title], scrolling the grid to it, as a user would.
 * The panel is built once per process, on the activity of that time: here it is built anew for this
 * test's host, and an animation left from an earlier test (whose looper is gone) no longer blocks it.
 */
fun openConsoleItem(title: String): View {
    val looper = shadowOf(Looper.getMainLooper())
    // Lets delayed work from earlier tests run out first.
    looper.idleFor(Duration.ofSeconds(2))
    DevToolsDialog.dialogStack.clear()
    // animating is a private static flag, so it is reset by reflection. A value left set would
    // block showPanel.
    DevToolsDialog::class.java.getDeclaredField("animating").apply { isAccessible = true }
        .set(null, AtomicBoolean(false))
    // Clearing the instance makes showPanel build the panel on this test's activity.
    DevToolsPanel.instance = null
    AppLogDevTools.showPanel()
    waitFor("panel shown") {
        looper.idleFor(Duration.ofMillis(100))
        DevToolsPanel.instance?.dialogWeakRef?.get()?.holder?.shown == true
    }
    val root = DevToolsPanel.instance!!.dialogWeakRef.get()!!.view
    root.findViewById<View>(R.id.nav_console).performClick()
    val grid = root.findViewById<RecyclerView>(R.id.grid)
    grid.scrollToPosition(0)
    val found = ArrayList<View>()
    waitFor("console item $title") {
        looper.idleFor(Duration.ofMillis(100))
        root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT)
        // Grid rows off screen have no views yet, so the grid scrolls 100 px per poll until the
        // title is found.
        if (found.isEmpty()) grid.scrollBy(0, 100)
        found.isNotEmpty()
    }
    var item = found.first()
    // The label is not clickable, so the loop climbs to the clickable cell.
    while (!item.isClickable) item = item.parent as View
    return item
}

/** The console's scan item, the capture screen and the result handlers. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /** Plays the camera's part: the decoder reads [text] on the capture screen. */
    private fun decode(capture: Activity, text: String) {
        val scanner = capture.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as DecoratedBarcodeView
        // The decoder's callback is private. Calling it directly stands in for a camera reading a
        // code.
        val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        val callback = field.get(scanner.barcodeView) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        // The result is dispatched through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The urls of the web views started since the last call (the capture screen also asks for the camera). */
    private fun webViewsStarted(host: Activity): List<String?> =
        generateSequence { shadowOf(host).nextStartedActivity }
            .filter { it.component?.className == WebViewActivity::class.java.name }
            .map { it.getStringExtra("url") }.toList()

    private fun startedCapture(host: Activity): ActivityController<CaptureActivity> {
        // Other started activities are skipped until the capture screen launched for a result is
        // found.
        val started = generateSequence { shadowOf(host).nextStartedActivityForResult }
            .first { it.intent.component?.className == CaptureActivity::class.java.name }
        // No beep: Robolectric's MediaPlayer can't open the sound's file descriptor on JDK 17.
        val intent = Intent(started.intent).putExtra("BEEP_ENABLED", false)
        // setup runs create, start and resume.
        return Robolectric.buildActivity(CaptureActivity::class.java, intent).setup()
    }

    @Test
    fun scannedLinkFromTheConsoleOpensInTheWebView() {
        TestSupport.hostWithApp("9001")
        val item = openConsoleItem("扫一扫")
        val activity = item.context as Activity
        item.performClick()
        val capture = startedCapture(activity)
        decode(capture.get(), "https://example.com/page?a=1")
        // A decoded link finishes the capture screen.
        assertTrue(capture.get().isFinishing)
        assertEquals(listOf("https://example.com/page?a=1"), webViewsStarted(activity))
    }

    @Test
    fun resultGoesToItsOwnSessionOnceAndCancelDispatchesNothing() {
        TestSupport.hostWithApp("9002")
        val item = openConsoleItem("扫一扫")
        val activity = item.context as Activity
        val before = ScanRequest.callbacks.size
        // A scan whose screen never reported back leaves its callback behind.
        item.performClick()
        // Consumes the first launch, so startedCapture finds the second one.
        shadowOf(activity).nextStartedActivityForResult
        item.performClick()
        val capture = startedCapture(activity)
        // Each click registers its own callback.
        assertEquals(before + 2, ScanRequest.callbacks.size)
        decode(capture.get(), "https://example.com/b")
        // Only the callback of the scanned session dispatches; both are gone after one result.
        assertEquals(listOf("https://example.com/b"), webViewsStarted(activity))
        assertEquals(before, ScanRequest.callbacks.size)

        // Leaving the capture screen without a code reports null once: nothing is dispatched.
        item.performClick()
        val cancelled = startedCapture(activity)
        // Destroying the screen without a code reports null.
        cancelled.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), webViewsStarted(activity))
        assertEquals(before, ScanRequest.callbacks.size)
    }

    @Test
    fun handlersRunNewestFirstAndEachKindOfResultGoesItsWay() {
        val (activity, _) = TestSupport.hostWithApp("9003")
        val scan = DevToolsItemRegistry.getConsoleItems().filterIsInstance<ScanItem>().single()
        scan.context = activity
        val host = shadowOf(activity)

        scan.dispatchResult("hello world")
        // Plain text only shows a toast and starts nothing.
        assertEquals("扫码结果：hello world", ShadowToast.getTextOfLatestToast())
        assertNull(host.nextStartedActivity)

        // An H5 link with _r_d_ and _r_c_k_ opens the web view while no WebView is on screen...
        val h5 = "https://scan.example.com/q?_r_d_=2&_r_c_k_=3&y=4"
        scan.dispatchResult(h5)
        assertEquals(h5, host.nextStartedActivity.getStringExtra("url"))
        // ...and with one on screen, handleScheme (added after the built-in handler) claims it first:
        // the two params go onto the page it shows.
        val page = WebView(activity)
        activity.setContentView(page)
        page.loadUrl("https://h5.example.com/p?x=1")
        scan.dispatchResult(h5)
        // Only the two named params are appended to the page's url. y=4 is left out.
        assertEquals("https://h5.example.com/p?x=1&_r_d_=2&_r_c_k_=3", shadowOf(page).lastLoadedUrl)
        assertNull(host.nextStartedActivity)
        // Given the base with no query, the result takes the source link's query, which here
        // includes _r_c_k_ and y.
        assertEquals("https://h5.example.com/p?_r_d_=2&_r_c_k_=3&y=4",
            DevToolsItemRegistry.appendQueryParams("https://h5.example.com/p", h5, listOf("_r_d_")))
    }

    @Test
    fun simulatorLinkWhoseGuideFailsEndsQuietly() {
        val (activity, _) = TestSupport.hostWithApp("9004")
        val scan = DevToolsItemRegistry.getConsoleItems().filterIsInstance<ScanItem>().single()
        scan.context = activity
        // The guide host is out of reach: a local proxy refuses the tunnel, so nothing leaves this machine.
        val proxy = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val asked = CopyOnWriteArrayList<String>()
        thread {
            proxy.accept().use {
                val reader = it.getInputStream().bufferedReader()
                var line = reader.readLine()
                asked.add(line)
                // Reads up to the blank line that ends the headers, then answers 403 so the tunnel
                // fails.
                while (!line.isNullOrEmpty()) line = reader.readLine()
                it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
        val errors = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // HTTPS connections honour these JVM proxy properties, so the request arrives at the local
        // socket as a CONNECT.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        // Exceptions thrown on background threads are collected, so a crash shows up as a failed
        // assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            val before = Thread.getAllStackTraces().keys
            scan.dispatchResult("https://console.volcengine.com/simulator/h5?qr_param=p9004")
            (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        } finally {
            // Properties and the handler are restored even when the dispatch throws, so other
            // tests are unaffected.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            Thread.setDefaultUncaughtExceptionHandler(handler)
            proxy.close()
        }
        // Exactly one tunnel is requested, to the guide host on port 443.
        assertEquals("CONNECT console.volcengine.com:443 HTTP/1.1", asked.single())
        assertEquals(emptyList<Throwable>(), errors)
        shadowOf(Looper.getMainLooper()).idle()
        // The failed guide starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
