// Stand-in for the analytics SDK, written from the devtools library's callers: the SDK logger. Each
// line becomes a LogInfo that goes through every ILogProcessor in LogProcessorHolder.
package com.bytedance.applog.log;

import java.util.Collections;
import java.util.List;

public class LoggerImpl {

    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private static final LoggerImpl GLOBAL = new LoggerImpl(null);

    private final String appId;
    private volatile boolean enabled = true;

    public static LoggerImpl global() {
        return GLOBAL;
    }

    /** A logger whose lines carry appId; the global one has none. */
    public LoggerImpl(String appId) {
        this.appId = appId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void warn(List<String> tags, String message) {
        log(WARN, 0, tags, message, null);
    }

    public void error(List<String> tags, String message, Throwable throwable) {
        log(ERROR, 0, tags, message, throwable);
    }

    public void debug(int category, String message) {
        log(DEBUG, category, Collections.emptyList(), message, null);
    }

    public void info(int category, String message) {
        log(INFO, category, Collections.emptyList(), message, null);
    }

    public void warn(int category, String message) {
        log(WARN, category, Collections.emptyList(), message, null);
    }

    public void error(int category, String message, Throwable throwable) {
        log(ERROR, category, Collections.emptyList(), message, throwable);
    }

    private void log(int level, int category, List<String> tags, String message, Throwable throwable) {
        if (enabled) {
            LogProcessorHolder.process(new LogInfo(appId, category, level, tags, message, throwable));
        }
    }
}
