// Stand-in for the analytics SDK, written from the devtools library's callers: the settings an
// instance is initialised with. The server domain (e.g. "http://127.0.0.1:8080") is set with setDomain.
package com.bytedance.applog;

public class InitConfig {

    private final String appId;
    private final String channel;
    private String appName = "";
    private String domain = "";
    private boolean autoTrackEnabled = true;
    private boolean autoTrackFragmentEnabled;
    private boolean abEnable = true;
    private boolean logEnable = true;
    private boolean monitorEnabled;
    private boolean autoStart = true;
    private boolean handleLifeCycle = true;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Scheme, host and port of the collection server; a trailing "/" is dropped. */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain == null ? "" : domain.replaceAll("/+$", "");
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
    }

    public boolean isAutoTrackFragmentEnabled() {
        return autoTrackFragmentEnabled;
    }

    public void setAutoTrackFragmentEnabled(boolean autoTrackFragmentEnabled) {
        this.autoTrackFragmentEnabled = autoTrackFragmentEnabled;
    }

    public boolean isAbEnable() {
        return abEnable;
    }

    public void setAbEnable(boolean abEnable) {
        this.abEnable = abEnable;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    public void setMonitorEnabled(boolean monitorEnabled) {
        this.monitorEnabled = monitorEnabled;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isHandleLifeCycle() {
        return handleLifeCycle;
    }

    public void setHandleLifeCycle(boolean handleLifeCycle) {
        this.handleLifeCycle = handleLifeCycle;
    }
}
