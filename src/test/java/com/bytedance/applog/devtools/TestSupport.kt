package com.bytedance.applog.devtools

import android.app.Activity
import android.app.Application
import android.content.pm.ProviderInfo
import android.os.Looper
import com.bytedance.applog.AppLog
import com.bytedance.applog.IAppLogInstance
import com.bytedance.applog.InitConfig
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import com.bytedance.applog.server.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share. Each test class runs in its own JVM (surefire reuseForks=false), where
 * Robolectric keeps the library's and the SDK stand-in's statics as one app process would: the
 * provider boots once, and each test uses its own app ids.
 */
object TestSupport {
    /**
     * Made on first use and shared by every test in the JVM.
     */
    val server: StandInServer by lazy { StandInServer(0) }

    private var booted: Application? = null

    /**
     * Creates the provider as Android does at process start (attached to the Application, which runs
     * onCreate). Robolectric makes a new Application for each test: the later ones get what the
     * provider gives a process's Application (its prefs and activity tracking).
     */
    fun boot(): Application {
        val app = RuntimeEnvironment.getApplication()
        if (booted == null) {
            // First boot in the JVM: the provider does its one-time work here.
            AppLifeCycleProvider().attachInfo(app, ProviderInfo())
        } else if (booted !== app) {
            LocalStore.init(app)
            app.registerActivityLifecycleCallbacks(ActivityTracker())
        }
        booted = app
        return app
    }

    /** Boots, starts a host activity and inits the SDK stand-in for [appId] against the local server. */
    fun hostWithApp(appId: String): Pair<Activity, IAppLogInstance> {
        boot()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = AppLog.newInstance()
        sdk.init(activity, InitConfig(appId, "test").apply { setDomain(server.url) })
        // The app id reaches the devtools asynchronously; callers select it right after this
        // returns.
        waitFor("$appId registered") { AppState.appIdsLive.value?.contains(appId) == true }
        return activity to sdk
    }
}

/** Runs the main looper until [cond] holds: the SDK stand-in works on its own thread. */
fun waitFor(what: String, cond: () -> Boolean) {
    // Ten seconds at most, then the test fails naming the step.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Runs posted main-thread work (bus deliveries, UI updates) before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Gives the SDK's worker thread time to progress between checks.
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
