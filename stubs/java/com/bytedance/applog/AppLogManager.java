// Stand-in for the analytics SDK, written from the devtools library's callers: the initialised
// instances, by app id.
package com.bytedance.applog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLogManager {

    private static final Map<String, IAppLogInstance> instances = new ConcurrentHashMap<>();

    /** The initialised instance of appId, or null for a null or unknown id. */
    public static IAppLogInstance getInstance(String appId) {
        return appId == null ? null : instances.get(appId);
    }

    /** Fails when another instance already holds appId. */
    static void register(String appId, IAppLogInstance instance) {
        IAppLogInstance old = instances.putIfAbsent(appId, instance);
        if (old != null && old != instance) {
            throw new IllegalStateException("App id " + appId + " is already initialised by another instance");
        }
    }
}
