package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment
import org.json.JSONObject

/**
 * Forwards each change of one app's server config into the status fragment's module rows.
 */
class ModuleStatusObserver(
    private val fragment: StatusFragment,
    private val appId: String,
    private val fullPointEnabled: Boolean
) : Observer<Any?> {
    /**
     * The app's extraJson is read at each change, while fullPointEnabled stays as given at
     * construction.
     */
    override fun onChanged(json: Any?) {
        // The value must be a JSONObject, or the cast throws ClassCastException.
        StatusFragment.updateModuleStatus(fragment, appId, fullPointEnabled, AppState.getOrCreateApp(appId).extraJson,
                json as JSONObject
            )
    }
}
