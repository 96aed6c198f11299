// Stand-in for the analytics SDK, written from the devtools library's callers: the static facade.
// Its init creates the default instance, whose SDK preferences are named "header_custom".
package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

public class AppLog {

    private static volatile boolean devToolsEnable;
    private static volatile IAppLogInstance defaultInstance;

    /** While on, the SDK posts its steps on log.EventBus. */
    public static void setDevToolsEnable(boolean enable) {
        devToolsEnable = enable;
    }

    public static boolean isDevToolsEnable() {
        return devToolsEnable;
    }

    public static IAppLogInstance newInstance() {
        return new AppLogInstance();
    }

    /** App id of the default instance, "" before init. */
    public static String getAppId() {
        IAppLogInstance instance = defaultInstance;
        return instance == null ? "" : instance.getAppId();
    }

    public static synchronized void init(Context context, InitConfig config) {
        if (defaultInstance != null) {
            return;
        }
        AppLogInstance instance = new AppLogInstance();
        defaultInstance = instance;
        try {
            instance.init(context, config);
        } catch (RuntimeException e) {
            defaultInstance = null;
            throw e;
        }
    }

    public static void onEventV3(String event, JSONObject params) {
        if (defaultInstance != null) {
            defaultInstance.onEventV3(event, params);
        }
    }

    public static void flush() {
        if (defaultInstance != null) {
            defaultInstance.flush();
        }
    }
}
