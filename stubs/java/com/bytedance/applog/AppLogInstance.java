// Stand-in for the analytics SDK, written from the devtools library's callers: the implementation
// of IAppLogInstance. All SDK work runs on one serial worker thread, so the EventBus events keep
// their order and the caller's thread never waits. Requests are real HTTP to the domain of the
// InitConfig; "encrypt and compress" gzips the request bodies (this stand-in encrypts nothing).
package com.bytedance.applog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.applog.log.EventBus;
import com.bytedance.applog.log.LoggerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppLogInstance implements IAppLogInstance {

    /**
     * A fixed value, which the status tab shows on its version step; the real SDK reports its own
     * release version here.
     */
    static final String VERSION = "stand-in";
    static final int VERSION_CODE = 1;
    private static final int TIMEOUT_MS = 15000;
    /** A pullAbTestConfigs within this time after a successful one is throttled. */
    private static final long AB_THROTTLE_MS = 10000;
    // Log categories as the devtools log page names them.
    private static final int OTHER = 0, REGISTER = 1, AB = 2, EVENT = 4, NETWORK = 11;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "applog-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final JSONObject header = put(new JSONObject(), "custom", new JSONObject());
    private final Map<String, Long> durationStarts = new ConcurrentHashMap<>();
    private final AtomicInteger eventIndex = new AtomicInteger();
    // Saved, not yet uploaded events; touched on the worker thread only.
    private final List<JSONObject> savedEvents = new ArrayList<>();

    private volatile String appId = "";
    private volatile InitConfig config;
    private volatile SharedPreferences prefs;
    private volatile LoggerImpl logger = new LoggerImpl(null);
    private volatile boolean initialized;
    private volatile boolean started;
    private volatile boolean encryptAndCompress = true;
    private volatile String userUniqueId;
    private volatile float[] gps;
    private volatile String geoCoordinateSystem;
    private volatile JSONObject abConfig = new JSONObject();
    private volatile long abThrottleUntil;
    private String sessionId;
    private String resumedPage;
    private long resumedAt;

    @Override
    public synchronized void init(Context context, InitConfig config) {
        if (initialized) {
            return;
        }
        if (context == null || config == null || config.getAppId() == null || config.getAppId().isEmpty()) {
            throw new IllegalArgumentException("init needs a context and an InitConfig with an app id");
        }
        AppLogManager.register(config.getAppId(), this);
        appId = config.getAppId();
        this.config = config;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        logger = new LoggerImpl(appId);
        logger.setEnabled(config.isLogEnable());
        // The default instance keeps "header_custom", any other "header_custom_<appId>".
        prefs = openPrefs(app, appId.equals(AppLog.getAppId()) ? "header_custom" : "header_custom_" + appId);
        String cdid = prefs.getString("cdid", "");
        if (cdid.isEmpty()) {
            cdid = UUID.randomUUID().toString();
            prefs.edit().putString("cdid", cdid).apply();
        }
        boolean idsCached = prefs.contains("device_id");
        synchronized (header) {
            put(header, "aid", appId);
            put(header, "app_name", config.getAppName());
            put(header, "channel", config.getChannel());
            put(header, "package", app.getPackageName());
            put(header, "os", "Android");
            put(header, "os_version", Build.VERSION.RELEASE);
            put(header, "device_model", Build.MODEL);
            put(header, "device_brand", Build.BRAND);
            put(header, "sdk_version", VERSION);
            put(header, "cdid", cdid);
            for (String key : new String[]{"device_id", "install_id", "ssid", "bd_did"}) {
                put(header, key, prefs.getString(key, null));
            }
        }
        abConfig = readAbConfig();
        initialized = true;
        execute(() -> {
            logger.info(OTHER, "init: appId=" + appId + ", channel=" + config.getChannel()
                    + ", domain=" + config.getDomain());
            post("applog_init_begin", json("appId", appId, "channel", config.getChannel(), "config", displayConfig()));
            if (idsCached) {
                logger.info(REGISTER, "ids loaded from local storage: " + identity());
                post("applog_local_did_load", identity());
            }
            post("applog_set_header", headerPayload());
            post("applog_set_abconfig", json("appId", appId, "config", copy(abConfig)));
            post("applog_init_end", appId);
        });
        if (config.isHandleLifeCycle() && app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new LifeCycle());
        }
        if (config.isAutoStart()) {
            start();
        }
    }

    @Override
    public synchronized void start() {
        if (!initialized || started) {
            return;
        }
        started = true;
        execute(() -> {
            logger.info(OTHER, "start");
            post("applog_start_end", appId);
            ensureSession();
            requestSettings();
            register();
            activate();
            if (config.isAbEnable()) {
                pullAb(TIMEOUT_MS);
            }
        });
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
        if (initialized) {
            execute(() -> post("applog_update_config", json("appId", appId, "config", json("加密压缩", enable))));
        }
    }

    @Override
    public boolean getEncryptAndCompress() {
        return encryptAndCompress;
    }

    @Override
    public void setHeaderInfo(String key, Object value) {
        synchronized (header) {
            // A null value removes the key.
            put(header.optJSONObject("custom"), key, value);
        }
        headerChanged();
    }

    @Override
    public void removeHeaderInfo(String key) {
        synchronized (header) {
            header.optJSONObject("custom").remove(key);
        }
        headerChanged();
    }

    @Override
    public JSONObject getHeader() {
        synchronized (header) {
            return copy(header);
        }
    }

    @Override
    public void onEventV3(String event, JSONObject params) {
        if (!initialized) {
            logger.warn(EVENT, "Not initialised, event dropped: " + event);
            return;
        }
        JSONObject eventParams = params == null ? new JSONObject() : copy(params);
        float[] location = gps;
        if (location != null) {
            put(eventParams, "$latitude", (double) location[0]);
            put(eventParams, "$longitude", (double) location[1]);
            put(eventParams, "$geo_coordinate_system", geoCoordinateSystem);
        }
        execute(() -> track("EVENT_V3", json("event", event, "params", eventParams)));
    }

    @Override
    public void flush() {
        if (initialized) {
            execute(this::upload);
        }
    }

    @Override
    public void onResume(Context context) {
        if (!initialized || context == null) {
            return;
        }
        String page = context.getClass().getName();
        long now = System.currentTimeMillis();
        execute(() -> {
            resumedPage = page;
            resumedAt = now;
            ensureSession();
        });
    }

    /** Page exit: with auto track on, a bav2b_page event with the time spent on the page. */
    private void onPause(Activity activity) {
        String page = activity.getClass().getName();
        String title = String.valueOf(activity.getTitle());
        long now = System.currentTimeMillis();
        execute(() -> {
            if (config.isAutoTrackEnabled() && page.equals(resumedPage)) {
                track("EVENT_V3", json("event", "bav2b_page", "params", json("page_key", page,
                        "page_path", page, "page_title", title, "duration", now - resumedAt)));
            }
            resumedPage = null;
        });
    }

    @Override
    public boolean manualActivate() {
        if (!initialized) {
            return false;
        }
        execute(this::activate);
        return true;
    }

    @Override
    public String getUserUniqueID() {
        return userUniqueId;
    }

    @Override
    public void setUserUniqueID(String id) {
        userUniqueId = id;
        synchronized (header) {
            put(header, "user_unique_id", id);
        }
        logger.info(REGISTER, "user unique id: " + id);
        headerChanged();
        // The server learns the new user through a fresh register, whose end event carries it.
        if (started) {
            execute(this::register);
        }
    }

    @Override
    public void setGPSLocation(float latitude, float longitude, String geoCoordinateSystem) {
        this.geoCoordinateSystem = geoCoordinateSystem;
        gps = new float[]{latitude, longitude};
        logger.info(OTHER, "GPS location: " + latitude + "," + longitude + " " + geoCoordinateSystem);
    }

    @Override
    public void pullAbTestConfigs(int timeoutMs, IPullAbTestConfigCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        long throttleUntil = abThrottleUntil;
        if (System.currentTimeMillis() < throttleUntil) {
            logger.warn(AB, "AB pull throttled until " + throttleUntil);
            main.post(() -> callback.onThrottle(throttleUntil));
            return;
        }
        // Exactly one callback: whichever of the answer and the timeout comes first.
        AtomicBoolean answered = new AtomicBoolean();
        Runnable timeout = () -> {
            if (answered.compareAndSet(false, true)) {
                logger.warn(AB, "AB pull timed out after " + timeoutMs + " ms");
                callback.onTimeoutError();
            }
        };
        main.postDelayed(timeout, timeoutMs);
        if (!initialized) {
            return;
        }
        execute(() -> {
            JSONObject result = pullAb(timeoutMs);
            if (result != null) {
                abThrottleUntil = System.currentTimeMillis() + AB_THROTTLE_MS;
            }
            main.post(() -> {
                if (answered.compareAndSet(false, true)) {
                    main.removeCallbacks(timeout);
                    // A failed request has no callback of its own; it reports as no answer.
                    if (result != null) {
                        callback.onRemoteConfig(result);
                    } else {
                        callback.onTimeoutError();
                    }
                }
            });
        });
    }

    @Override
    public void startDurationEvent(String name) {
        durationStarts.put(name, System.currentTimeMillis());
    }

    @Override
    public void stopDurationEvent(String name, JSONObject params) {
        Long start = durationStarts.remove(name);
        if (start == null) {
            logger.warn(EVENT, "stopDurationEvent without startDurationEvent: " + name);
            return;
        }
        JSONObject eventParams = params == null ? new JSONObject() : copy(params);
        put(eventParams, "$event_duration", System.currentTimeMillis() - start);
        onEventV3(name, eventParams);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAbConfig(String key, T defaultValue) {
        // Read from storage each time, so a config the devtools wrote there is seen too.
        JSONObject entry = (prefs == null ? abConfig : readAbConfig()).optJSONObject(key);
        if (entry == null || !entry.has("val")) {
            return defaultValue;
        }
        logger.debug(AB, "AB config read: " + key + " (vid " + entry.optString("vid") + ")");
        return (T) entry.opt("val");
    }

    // ---- worker-thread steps ----

    private void ensureSession() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            logger.info(EVENT, "session start: " + sessionId);
            track("LAUNCH", json("is_background", false));
        }
    }

    /** Receives and saves one event: one local id, a fresh copy to each stage's listeners. */
    private void track(String type, JSONObject event) {
        put(event, "$$APP_ID", appId);
        put(event, "$$EVENT_TYPE", type);
        put(event, "$$EVENT_LOCAL_ID", UUID.randomUUID().toString());
        long now = System.currentTimeMillis();
        put(event, "local_time_ms", now);
        put(event, "datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
        put(event, "tea_event_index", eventIndex.incrementAndGet());
        put(event, "session_id", sessionId);
        put(event, "user_unique_id", userUniqueId);
        post("applog_event_receive", copy(event));
        // Events are held only in this in-memory list and are lost with the process, unlike the
        // real SDK, which saves them in a local database.
        savedEvents.add(event);
        post("applog_event_save_db", copy(event));
        logger.debug(EVENT, "saved " + type + " " + event.optString("event") + ", " + savedEvents.size() + " waiting");
    }

    /** Packs every saved event into one app_log batch; a failed batch stays for the next flush. */
    private void upload() {
        if (!started) {
            logger.info(EVENT, "Not started, " + savedEvents.size() + " events wait for start");
            return;
        }
        if (savedEvents.isEmpty()) {
            logger.debug(EVENT, "Nothing to upload");
            return;
        }
        List<JSONObject> batch = new ArrayList<>(savedEvents);
        savedEvents.clear();
        JSONObject body = json("header", getHeader());
        JSONArray localIds = new JSONArray();
        for (JSONObject event : batch) {
            post("applog_event_pack", copy(event));
            JSONObject packed = copy(event);
            String type = (String) packed.remove("$$EVENT_TYPE");
            localIds.put(packed.remove("$$EVENT_LOCAL_ID"));
            packed.remove("$$APP_ID");
            String key = "EVENT_V3".equals(type) ? "event_v3" : type.toLowerCase(Locale.US);
            JSONArray list = body.optJSONArray(key);
            if (list == null) {
                list = new JSONArray();
                put(body, key, list);
            }
            list.put(packed);
        }
        Exchange exchange = request("/service/2/app_log/", body, TIMEOUT_MS);
        boolean success = exchange.ok() && "success".equals(exchange.json.optString("message"));
        if (success) {
            logger.info(EVENT, batch.size() + " events uploaded");
            syncServerTime(exchange.json);
        } else {
            savedEvents.addAll(0, batch);
            logger.warn(EVENT, batch.size() + " events not uploaded, kept for the next flush");
        }
        post("applog_event_upload_eid", json("$$APP_ID", appId, "$$UPLOAD_STATUS", success ? "success" : "failed",
                "$$EVENT_LOCAL_ID_ARRAY", localIds));
    }

    private void requestSettings() {
        Exchange exchange = request("/service/2/log_settings/", json("header", getHeader()), TIMEOUT_MS);
        if (!exchange.ok()) {
            return;
        }
        JSONObject settings = orEmpty(exchange.json.optJSONObject("config"));
        post("applog_remote_settings", json("appId", appId, "config", settings));
        post("applog_priority_config", json("appId", appId, "config", orEmpty(settings.optJSONObject("priority_config"))));
        post("applog_sampling_config", json("appId", appId, "config", orEmpty(settings.optJSONObject("sampling_config"))));
        syncServerTime(exchange.json);
    }

    private void register() {
        Exchange exchange = request("/service/2/device_register/", json("header", getHeader()), TIMEOUT_MS);
        if (!exchange.ok()) {
            return;
        }
        String did = exchange.json.optString("device_id_str", exchange.json.optString("device_id"));
        if (did.isEmpty()) {
            logger.warn(REGISTER, "Register answered without a device id: " + exchange.response);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        synchronized (header) {
            put(header, "device_id", did);
            put(header, "install_id", exchange.json.optString("install_id_str", exchange.json.optString("install_id")));
            put(header, "ssid", exchange.json.optString("ssid"));
            put(header, "bd_did", exchange.json.optString("bd_did"));
            for (String key : new String[]{"device_id", "install_id", "ssid", "bd_did"}) {
                editor.putString(key, header.optString(key));
            }
        }
        editor.apply();
        logger.info(REGISTER, "registered: " + identity());
        post("applog_device_register_end", identity());
        post("applog_set_header", headerPayload());
    }

    private void activate() {
        Exchange exchange = request("/service/2/app_alert_check/", json("header", getHeader()), TIMEOUT_MS);
        if (exchange.ok()) {
            logger.info(REGISTER, "activation checked, was activated: " + exchange.json.optInt("is_activated"));
        }
    }

    /** Pulls the AB config, keeps and stores it; null when the request failed. */
    private JSONObject pullAb(int timeoutMs) {
        Exchange exchange = request("/service/2/abtest_config/", json("header", getHeader()), timeoutMs);
        if (!exchange.ok()) {
            return null;
        }
        JSONObject data = orEmpty(exchange.json.optJSONObject("data"));
        abConfig = data;
        prefs.edit().putString("ab_configure", data.toString()).apply();
        logger.info(AB, "AB config pulled: " + data.length() + " keys");
        post("applog_set_abconfig", json("appId", appId, "config", copy(data)));
        return copy(data);
    }

    private void syncServerTime(JSONObject response) {
        long serverTime = response.optLong("server_time") * 1000;
        if (serverTime > 0) {
            long localTime = System.currentTimeMillis();
            post("applog_server_time_sync", json("appId", appId, "serverTime", serverTime,
                    "localTime", localTime, "diff", serverTime - localTime));
        }
    }

    /** One POST to the configured domain, between its request begin and end events. */
    private Exchange request(String path, JSONObject body, int timeoutMs) {
        String nid = UUID.randomUUID().toString();
        String domain = config.getDomain();
        String query = "app_id=" + encode(appId) + "&device_id=" + encode(getHeader().optString("device_id"));
        // Without a domain the URL has no host; it is shown, never opened.
        String url = (domain.isEmpty() ? "http://" : domain) + path + "?" + query;
        boolean gzip = encryptAndCompress;
        JSONObject requestHeaders = json("Content-Type", "application/json; charset=utf-8");
        if (gzip) {
            put(requestHeaders, "Content-Encoding", "gzip");
        }
        JSONObject begin = json("appId", appId, "nid", nid, "url", url, "method", "POST", "header", requestHeaders,
                "params", json("app_id", appId), "time", System.currentTimeMillis());
        if (!gzip) {
            put(begin, "body", copy(body));
        }
        post("applog_do_request_begin", begin);
        Exchange exchange = new Exchange();
        if (domain.isEmpty()) {
            exchange.error = "No server domain: InitConfig.setDomain was not called";
        } else {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                Iterator<String> keys = requestHeaders.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, requestHeaders.optString(key));
                }
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(gzip ? gzip(data) : data);
                }
                exchange.status = conn.getResponseCode();
                InputStream in = exchange.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                exchange.response = in == null ? "" : readText(in, "gzip".equalsIgnoreCase(conn.getContentEncoding()));
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null) {
                        put(exchange.headers, entry.getKey(), String.join(",", entry.getValue()));
                    }
                }
                if (exchange.status / 100 == 2) {
                    exchange.json = new JSONObject(exchange.response);
                } else {
                    exchange.error = "HTTP " + exchange.status;
                }
            } catch (IOException | JSONException e) {
                exchange.error = e.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        if (exchange.ok()) {
            logger.info(NETWORK, "POST " + url + " -> " + exchange.status);
        } else {
            logger.error(NETWORK, "POST " + url + " failed: " + exchange.error + " " + exchange.response, null);
        }
        // A failed exchange reports its own error text when the server sent none.
        String responseString = exchange.ok() || !exchange.response.isEmpty() ? exchange.response : exchange.error;
        post("applog_do_request_end", json("appId", appId, "nid", nid, "statusCode", exchange.status,
                "responseString", responseString, "header", exchange.headers, "time", System.currentTimeMillis()));
        return exchange;
    }

    // ---- helpers ----

    /** What one request brought back; status -1 when no response came. */
    private static final class Exchange {
        int status = -1;
        String response = "";
        String error;
        JSONObject json;
        final JSONObject headers = new JSONObject();

        boolean ok() {
            return json != null;
        }
    }

    private final class LifeCycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            onPause(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private void headerChanged() {
        if (initialized) {
            execute(() -> post("applog_set_header", headerPayload()));
        }
    }

    private JSONObject headerPayload() {
        return json("appId", appId, "header", getHeader());
    }

    private JSONObject identity() {
        JSONObject current = getHeader();
        String uuid = userUniqueId == null ? "" : userUniqueId;
        return json("appId", appId, "ssid", current.optString("ssid"), "installId", current.optString("install_id"),
                "uuid", uuid, "uuidType", "", "did", current.optString("device_id"),
                "bdDid", current.optString("bd_did"));
    }

    private JSONObject displayConfig() {
        String domain = config.getDomain();
        return json("APP ID", appId, "渠道", config.getChannel(), "App名称", config.getAppName(),
                "服务域名配置", domain.isEmpty() ? "" : domain + "/service/2/", "AppLog版本号", VERSION,
                "AppLog版本序号", VERSION_CODE, "全埋点", config.isAutoTrackEnabled(), "Fragment全埋点", config.isAutoTrackFragmentEnabled(),
                "监控", config.isMonitorEnabled(), "AB实验", config.isAbEnable(), "日志", config.isLogEnable(),
                "加密压缩", encryptAndCompress, "自动启动", config.isAutoStart(), "生命周期采集", config.isHandleLifeCycle());
    }

    /** The stored AB config; entries that are not objects (such as a marker) are left out. */
    private JSONObject readAbConfig() {
        JSONObject result = new JSONObject();
        try {
            JSONObject stored = new JSONObject(prefs.getString("ab_configure", "{}"));
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (stored.opt(key) instanceof JSONObject) {
                    put(result, key, stored.opt(key));
                }
            }
        } catch (JSONException e) {
            logger.error(AB, "Stored AB config is not JSON", e);
        }
        return result;
    }

    private static SharedPreferences openPrefs(Context context, String name) {
        Context storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? context.createDeviceProtectedStorageContext() : context;
        return storage.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void execute(Runnable task) {
        WORKER.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.error(OTHER, "SDK task failed", t);
            }
        });
    }

    private static void post(String name, Object value) {
        if (AppLog.isDevToolsEnable()) {
            EventBus.global.get().post(name, value);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static String readText(InputStream in, boolean gzip) throws IOException {
        try (InputStream source = gzip ? new GZIPInputStream(in) : in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = source.read(buffer); n > 0; n = source.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject orEmpty(JSONObject json) {
        return json == null ? new JSONObject() : json;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(json, (String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }
}
