package com.bytedance.applog.devtools

import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun providerBootsAndPanelOpensForTheInitedApp() {
        val (activity, _) = TestSupport.hostWithApp("10001")
        AppLogDevTools.showPanel()
        waitFor("panel shown") { DevToolsPanel.dialogRef?.dialogWeakRef?.get() != null }
        assertNotNull(activity.window.decorView.findViewById<View>(R.id.nav_status))
    }
}
