/*
 * Skips non-JSON payloads and those for which DevToolsUtils.isAppIdMatch is true; every other
 * payload updates IdentityHolder.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

object DeviceRegisterEndListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        if (obj !is JSONObject || DevToolsUtils.isAppIdMatch(obj)) return
        IdentityHolder.updateIdentity(obj)
    }
}
