/*
 * Builds and controls the single root panel of the dev tools dialog. The companion creates the
 * panel on the first show(); later calls only re-show or dismiss the dialog it was bound to.
 * bindView wires navigation, the app id selector, the close button and the page container. It also
 * starts observers that keep the app id label, the popup menu items and the event metadata
 * observer in step with AppState. On dismissal a close event is tracked, and the analytics
 * instance is flushed when tracking is on and initialized.
 */
package com.bytedance.applog.devtools

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Root page of the dev tools dialog. The one panel is kept in instance, so a later show() reuses
 * it instead of building a new panel.
 */
class DevToolsPanel : BaseDialogPage(R.layout.applog_devtools_framwork) {

    companion object {
        /**
         * Held strongly, while its dialog is reached only through the weak dialogWeakRef, so a
         * reclaimed dialog leaves show() doing nothing.
         */
        internal var instance: DevToolsPanel? = null

        @Synchronized
        fun show() {
            // The open event is tracked on every call, including calls that only re-show an
            // existing dialog or end in a failed create.
            DevToolsAnalytics.trackEvent("open", null)
            if (instance == null) {
                instance = DevToolsPanel()
                val dialog = DevToolsDialog.factory.create(instance!!)?.apply { show() }
                // On a failed create, instance is cleared so the next show() tries to build a new
                // panel again.
                if (dialog == null) {
                    Log.d("AppLogDevTools", "Create global dialog failed.")
                    instance = null
                }
            } else {
                instance!!.dialogWeakRef.get()?.show()
            }
        }

        @Synchronized
        fun close() {
            // Dismisses the dialog only; instance is kept.
            if (instance != null) {
                val dialog = instance!!.dialogWeakRef.get()
                dialog?.dismiss()
            }
        }

        /**
         * Closes the panel while it is shown, otherwise shows it.
         */
        fun toggle() {
            // A panel that was never created, or whose dialog reference is empty, counts as not
            // shown, so toggle() calls show().
            if (instance?.dialogWeakRef?.get()?.holder?.shown == true) close() else show()
        }
    }


    private var navTitle: TextView? = null
    private var navContainer: LinearLayout? = null
    internal var backButton: ImageView? = null

    /**
     * Starts empty and only bindView fills it; until then, show() on an existing instance and
     * close() have no dialog to act on.
     */
    internal var dialogWeakRef: WeakReference<DevToolsDialog> = WeakReference(null)

    override fun bindView(dialog: DevToolsDialog, view: View) {
        // Must be set first, since show() and close() reach the dialog only through this
        // reference.
        dialogWeakRef = WeakReference(dialog)
        if (AppLogDevTools.isTrackEnabled()) {
            DevToolsAnalytics.initialize(view.context)
        }
        dialog.holder.contentView.setBackgroundResource(R.drawable.applog_devtools_dialog_bkg_main)

        navContainer = view.findViewById<LinearLayout>(R.id.nav_container)
        navTitle = view.findViewById<TextView>(R.id.nav_title)
        // Starts hidden, and no click listener is set on it here; the back action is on
        // navContainer.
        backButton = view.findViewById<ImageView>(R.id.nav_back).apply { visibility = View.GONE }

        navContainer!!.setOnClickListener(NavBackListener)
        navTitle!!.setOnClickListener(NavTitleClickListener)

        val appIdBtn = view.findViewById<LinearLayout>(R.id.app_id_btn)
        val appIdTextView = view.findViewById<TextView>(R.id.app_id_text)

        appIdTextView.text = AppState.currentAppId.value

        // Built from the app ids known at bind time, or from an empty list; AppIdListObserver
        // replaces its data when the list changes.
        val popupMenu = PopupMenu(
            appIdBtn,
            AppState.appIdsLive.value ?: emptyList(),
            MenuPosition.RIGHT,
            AppIdChangeListener(),
            true
        )
        // Both observers use observeForever and nothing here removes them, so they stay registered
        // after the dialog is dismissed.
        AppState.appIdsLive.observeForever(AppIdListObserver(popupMenu))
        AppState.currentAppId.observeForever(AppIdObserver(appIdTextView))

        val closeBtn = view.findViewById<RelativeLayout>(R.id.close_btn)
        closeBtn.setOnClickListener(CloseClickListener(dialog))

        PageStack.rootContainer = view.findViewById<View>(R.id.content_fragment_holder) as RelativeLayout
        val panelFragment = DevToolsPanelFragment()
        FloatingPanel.show(panelFragment)
    }

    override fun isCancelable(): Boolean {
        return false
    }

    object NavBackListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Pops with null whether or not an earlier page exists; NavTitleClickListener adds
            // that check.
            PageStack.pop(null)
        }
    }
    object NavTitleClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (PageStack.hasMultiplePages()) {
                PageStack.pop(null)
            }
        }
    }

    class AppIdListObserver(private val popupMenu: PopupMenu) :
        Observer<List<String>> {
        override fun onChanged(items: List<String>) {
            // The menu's data is swapped first and refreshItems then rebuilds from it, so both
            // steps are needed.
            popupMenu.data = items
            popupMenu.refreshItems()
        }
    }

    class AppIdObserver(private val textView: TextView) :
        Observer<String> {
        /**
         * Holds the LiveData and observer registered last, so the next app id change detaches
         * exactly that pair.
         */
        private var metaObserved: Pair<LiveData<JSONArray?>, EventMetaObserver<JSONArray?>>? = null

        override fun onChanged(currentAppId: String) {
            textView.text = currentAppId
            // The meta observer moves from the earlier app's event metadata to this app's.
            metaObserved?.let { it.first.removeObserver(it.second) }
            val eventMeta = AppState.getOrCreateApp(currentAppId).eventMetaLive
            metaObserved = eventMeta to EventMetaObserver<JSONArray?>(currentAppId).also { eventMeta.observeForever(it) }
        }
    }

    fun setTitle(title: String) {
        navTitle?.text = title
    }

    override fun removeOnDismiss() = false

    override fun onDismiss() {
        DevToolsAnalytics.trackEvent("close", null)
        // Flushing needs tracking enabled and a prior initialize, and here only bindView calls
        // initialize.
        if (AppLogDevTools.isTrackEnabled() && DevToolsAnalytics.isInitialized) {
            DevToolsAnalytics.getAppLogInstance().flush()
        }
    }

    class CloseClickListener(private val dialog: DevToolsDialog) :
        View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    class AppIdChangeListener : PopupMenuCallback {
        override fun onItemSelected(item: String) {
            // Read before setCurrentAppId so the event records the previous id; switching from
            // 1001 to 2002 tracks old_app_id 1001 and new_app_id 2002.
            val oldAppId = AppState.currentAppId.value
            AppState.setCurrentAppId(item)
            val data = JSONObject()
            data.put("old_app_id", oldAppId)
            data.put("new_app_id", item)
            DevToolsAnalytics.trackEvent("change_app_id", data)
        }

        override fun onDismiss() {
        }
    }
}
