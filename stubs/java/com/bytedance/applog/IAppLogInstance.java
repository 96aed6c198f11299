// Stand-in for the analytics SDK, written from the devtools library's callers: one analytics
// instance (AppLogInstance implements it).
package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

public interface IAppLogInstance {
    void init(Context context, InitConfig config);

    void start();

    String getAppId();

    void setEncryptAndCompress(boolean enable);

    boolean getEncryptAndCompress();

    void setHeaderInfo(String key, Object value);

    void removeHeaderInfo(String key);

    /** A copy of the header; its "custom" object holds the keys of setHeaderInfo. */
    JSONObject getHeader();

    void onEventV3(String event, JSONObject params);

    void flush();

    void onResume(Context context);

    boolean manualActivate();

    String getUserUniqueID();

    void setUserUniqueID(String id);

    void setGPSLocation(float latitude, float longitude, String geoCoordinateSystem);

    void pullAbTestConfigs(int timeoutMs, IPullAbTestConfigCallback callback);

    void startDurationEvent(String name);

    void stopDurationEvent(String name, JSONObject params);

    /** The "val" of key in the AB config, or defaultValue when it has none. */
    <T> T getAbConfig(String key, T defaultValue);
}
