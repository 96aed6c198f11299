/*
 * A FrameLayout that shows the console page. It inflates the console layout and lays out the items
 * from DevToolsItemRegistry in a three-column grid through ConsoleAdapter, then hands each item
 * its position and the adapter. It also watches the current app id and passes every change to
 * ChannelManager, which is then refreshed.
 */
package com.bytedance.applog.devtools.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.AppState
import com.bytedance.applog.devtools.ChannelManager
import com.bytedance.applog.devtools.ConsoleAdapter
import com.bytedance.applog.devtools.DevToolsItemRegistry
import com.bytedance.applog.devtools.GridSpacingDecoration
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.ui.component.NavItemView

class ConsoleFragment(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * 12dp converted to pixels with the screen density; for example, density 2.0 gives 24px,
     * truncated to an int for the grid decoration.
     */
    private val itemSpacing = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics
    )
    private val navItems = DevToolsItemRegistry.getConsoleItems()
    /**
     * The adapter is built from the same list as navItems, so list positions and adapter positions
     * line up.
     */
    private val adapter = ConsoleAdapter(navItems)

    init {
        initViews()

        navItems.forEach {
            // indexOf returns the first match, so two equal items in the list would both get the
            // first item's index.
            val index = navItems.indexOf(it)
            it.setAdaptor(index, adapter)
        }

        // Registered with observeForever and never removed, so it stays active for as long as
        // AppState.currentAppId exists.
        AppState.currentAppId.observeForever(LogAppIdObserver)
    }

    private fun initViews() {
        inflate(context, R.layout.applog_devtools_fragment_console, this)

        findViewById<RecyclerView>(R.id.grid).also {
            // The span count of 3 here must match the 3 given to GridSpacingDecoration, or the
            // spacing will not line up with the columns.
            it.layoutManager = GridLayoutManager(context, 3)
            it.adapter = adapter
            it.addItemDecoration(GridSpacingDecoration(3, itemSpacing.toInt()))
        }
    }

    fun setNavBtn(navBtn: NavItemView) {
    }

    /**
     * Receives the current app id and shows that app's logs in the debug log list.
     */
    object LogAppIdObserver : Observer<String> {
        override fun onChanged(appId: String) {
            val channelManager = ChannelManager.getInstance()
            // The app id is set before refresh so that the refresh works on the newly chosen app.
            channelManager.appId = appId
            channelManager.refresh()
        }
    }
}
