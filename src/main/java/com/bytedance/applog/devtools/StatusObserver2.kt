package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment
import org.json.JSONObject

/**
 * Observer that forwards each change for one module key into the status fragment; T is never used.
 */
class StatusObserver2<T>(
    private val fragment: StatusFragment,
    private val key: String,
    private val flag: Boolean
) : Observer<Any> {
    override fun onChanged(json: Any) {
        // The value must be a JSONObject, or the cast throws ClassCastException.
        StatusFragment.updateModuleStatus(fragment, key, flag, AppConfigs.getModule(key).statusJson,
                json as JSONObject
            )
    }
}
