// Stand-in for the analytics SDK, written from the devtools library's callers: one log line.
package com.bytedance.applog.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogInfo {

    private static final String[] LEVELS = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};

    private final String appId;
    private final int category;
    private final int level;
    private final List<String> tags;
    private final String message;
    private final Throwable throwable;
    private final long time;

    public LogInfo(String appId, int category, int level, List<String> tags, String message, Throwable throwable) {
        this.appId = appId;
        this.category = category;
        this.level = level;
        this.tags = tags;
        this.message = message;
        this.throwable = throwable;
        this.time = System.currentTimeMillis();
    }

    public String getAppId() {
        return appId;
    }

    /** Module code: 0 other, 1 device register, 2 AB test, 4 events, 5 database, 6 verification, 11 network. */
    public int getCategory() {
        return category;
    }

    /** 0 VERBOSE .. 5 ASSERT. */
    public int getLevel() {
        return level;
    }

    public String getLevelString() {
        return LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))];
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public String getTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(getTimeString()).append("] [").append(getLevelString()).append("] [")
                .append(appId == null ? "global" : appId).append("] ");
        if (tags != null && !tags.isEmpty()) {
            builder.append('[').append(String.join(",", tags)).append("] ");
        }
        builder.append(message);
        if (throwable != null) {
            builder.append("\nstacktrace:\n").append(Log.getStackTraceString(throwable));
        }
        return builder.toString();
    }
}
