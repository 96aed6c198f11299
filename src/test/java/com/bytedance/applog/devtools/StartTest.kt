package com.bytedance.applog.devtools

import android.app.Activity
import android.content.pm.ProviderInfo
import android.os.Looper
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import com.bytedance.applog.server.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds: the SDK stand-in works on its own thread. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Creates the provider as Android does at process start: attached to the Application, which runs onCreate. */
fun bootProvider() = AppLifeCycleProvider().attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo())

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun providerBootsAndPanelOpensForTheInitedApp() {
        val server = StandInServer(0)
        try {
            bootProvider()
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            AppLog.newInstance().init(activity, InitConfig("10001", "test").apply { setDomain(server.url) })
            waitFor("app registered") { AppState.currentAppId.value == "10001" }
            AppLogDevTools.showPanel()
            waitFor("panel shown") { DevToolsPanel.dialogRef?.dialogWeakRef?.get() != null }
            assertTrue(activity.window.decorView.findViewById<android.view.View>(R.id.nav_status) != null)
        } finally {
            server.stop()
        }
    }
}
