package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment
import org.json.JSONObject

/**
 * Observer that forwards each change for one module key into the status fragment.
 */
class StatusObserver2(
    private val fragment: StatusFragment,
    private val key: String,
    private val flag: Boolean
) : Observer<Any?> {
    override fun onChanged(json: Any?) {
        // The value must be a JSONObject, or the cast throws ClassCastException.
        StatusFragment.updateModuleStatus(fragment, key, flag, AppState.getOrCreateApp(key).extraJson,
                json as JSONObject
            )
    }
}
