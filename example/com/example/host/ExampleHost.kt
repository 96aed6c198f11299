/*
 * Robolectric run of a host app that embeds the panel. It runs the library's lifecycle provider by
 * hand, starts a host activity and sets up two SDK instances that send to a local server. Each
 * instance sends three events and flushes them. The run waits until the panel's list holds
 * uploaded events, then opens the panel and renders the window to a PNG. The server is stopped
 * whether or not a step fails.
 */
package com.example.host

import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.devtools.AppLogDevTools
import com.bytedance.applog.devtools.EventLogViewModel
import com.bytedance.applog.devtools.EventStatus
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import com.bytedance.applog.server.StandInServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The example host: an app that embeds the devtools panel beside the analytics SDK (here its
 * stand-in from stubs/, talking to the local stand-in server). Run with `mvn -B -Pexample test`;
 * it draws the host screen with the panel open to target/example-panel.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ExampleHost {

    /** The host app's own screen. */
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(TextView(this).apply { text = "Host app" })
        }
    }

    @Test
    fun run() {
        // What Android does at process start: the library's provider is created with the app.
        val app = RuntimeEnvironment.getApplication()
        // attachInfo runs the provider's onCreate, as the system would when the app process
        // starts.
        AppLifeCycleProvider().attachInfo(app, ProviderInfo())

        val server = StandInServer(0)
        try {
            // setup() takes the activity through create, start and resume, so it has the decor
            // view that is drawn later.
            val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            // Two separate instances, app ids 20001 and 20002, both point their domain at this
            // server.
            val sdks = listOf("20001", "20002").map { appId ->
                AppLog.newInstance().apply { init(activity, InitConfig(appId, "example").apply { setDomain(server.url) }) }
            }
            // For example, instance 1 sends example_event_1 to example_event_3 with
            // {"app":1,"n":1..3}.
            sdks.forEachIndexed { i, sdk ->
                for (n in 1..3) sdk.onEventV3("example_event_$n", JSONObject().put("app", i).put("n", n))
                sdk.flush()
            }
            // This waits for three UPLOADED events, not all six. If that never happens, idleUntil
            // gives up after 15 s and the run goes on without an error.
            idleUntil { EventLogViewModel.getInstance().events.count { it.progress == EventStatus.UPLOADED } >= 3 }

            println("Example host: ${EventLogViewModel.getInstance().events.size} events in the panel's list")
            AppLogDevTools.showPanel()
            // Advancing the main looper by two seconds lets queued main-thread work run before
            // drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

            val root = activity.window.decorView
            // At w411dp-h891dp-xhdpi (density 2.0), the bitmap is 822 x 1782 px.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/example-panel.png").absoluteFile
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Example host: panel drawn to $out")
        } finally {
            server.stop()
        }
    }

    /**
     * Checks cond, then runs main-looper tasks and sleeps 50 ms between checks, for at most 15 s.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
