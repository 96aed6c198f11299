// Stand-in for the analytics SDK, written from the devtools library's callers: the result of
// IAppLogInstance.pullAbTestConfigs; exactly one method is called, on the main thread.
package com.bytedance.applog;

import org.json.JSONObject;

public interface IPullAbTestConfigCallback {
    void onRemoteConfig(JSONObject config);

    void onThrottle(long expireTime);

    /** No answer within the timeout, or the request failed. */
    void onTimeoutError();
}
