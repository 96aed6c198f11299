// Stand-in for the analytics SDK, written from the devtools library's callers: receives every log line.
package com.bytedance.applog.log;

public interface ILogProcessor {
    void onLog(LogInfo log);
}
