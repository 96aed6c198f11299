// Stand-in for the analytics SDK's servers, written from the devtools library's callers: a local
// HTTP server on 127.0.0.1 for (a) the collection server the SDK stand-in posts to (/service/2/...)
// and (b) the OpenAPI that the library's RestClient calls (/applogdevtools/openapi/v1/...), which
// checks the ak-v1 signature against the AK/SK registered for the app. Every answer is computed
// from the request and from what callers registered.
package com.bytedance.applog.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    private static final String OPENAPI = "/applogdevtools/openapi/v1/";

    private final HttpServer server;
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> eventMeta = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> experiments = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> abConfigs = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, Integer> receivedEvents = new ConcurrentHashMap<>();
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Set<String> activated = ConcurrentHashMap.newKeySet();

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", for InitConfig.setDomain and AppLogDevTools.setCustomDomain. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void registerCredentials(String appId, String accessKey, String secretKey) {
        credentials.put(appId, new String[]{accessKey, secretKey});
    }

    /** Event metadata answered by app_log_meta: [{"name","cn_name","status","params":[...]}]. */
    public void registerEventMeta(String appId, JSONArray meta) {
        eventMeta.put(appId, copy(meta));
    }

    /** Experiments answered by abtest_config: [{"id","name","desc","status","start_time","end_time","versions"}]. */
    public void registerExperiments(String appId, JSONArray list) {
        experiments.put(appId, copy(list));
    }

    /** Settings answered by log_settings; "blocklist", "log_back" and "priority_list" also go out with app_log. */
    public void registerSettings(String appId, JSONObject config) {
        settings.put(appId, copy(config));
    }

    /** AB config answered by the SDK's abtest_config: {"<key>":{"vid":"..","val":..}}. */
    public void registerAbConfig(String appId, JSONObject config) {
        abConfigs.put(appId, copy(config));
    }

    /** Makes every request to path answer status; a status of 0 or less clears it. */
    public void failPath(String path, int status) {
        if (status > 0) {
            failures.put(path, status);
        } else {
            failures.remove(path);
        }
    }

    /** Events received through app_log for appId. */
    public int getReceivedEventCount(String appId) {
        return receivedEvents.getOrDefault(appId, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Integer failure = failures.get(path);
            if (failure != null) {
                status = failure;
                answer = json("code", failure, "message", "failure set for " + path);
            } else if (path.startsWith(OPENAPI)) {
                String denied = verify(exchange, query.get("app_id"));
                if (denied != null) {
                    status = 401;
                    answer = json("code", 401, "message", denied);
                } else {
                    answer = openApi(path.substring(OPENAPI.length()), query.get("app_id"));
                    status = answer.optInt("code");
                }
            } else {
                answer = collect(path, query, readBody(exchange));
                // A refused request answers a message other than "success"; an unknown path, none.
                status = answer == null ? 404 : "success".equals(answer.optString("message")) ? 200 : 400;
                answer = answer == null ? json("message", "not found: " + path) : answer;
            }
        } catch (Exception e) {
            status = 500;
            answer = json("code", 500, "message", e.toString());
        }
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Null when the ak-v1 Authorization is valid for appId, else the reason. */
    private String verify(HttpExchange exchange, String appId) throws GeneralSecurityException {
        String[] keys = appId == null ? null : credentials.get(appId);
        if (keys == null) {
            return "no credentials for app " + appId;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = authorization == null ? new String[0] : authorization.split("/");
        if (parts.length != 5 || !"ak-v1".equals(parts[0]) || !keys[0].equals(parts[1])) {
            return "missing or malformed Authorization, or unknown access key";
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            long signedAt = Long.parseLong(parts[2]);
            if (now < signedAt || now > signedAt + Long.parseLong(parts[3])) {
                return "signature not valid at this time";
            }
        } catch (NumberFormatException e) {
            return "malformed Authorization time";
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String canonical = "HTTPMethod:" + exchange.getRequestMethod()
                + "\nCanonicalURI:" + exchange.getRequestURI().getRawPath()
                + "\nCanonicalQueryString:" + (rawQuery == null ? "" : rawQuery)
                + "\nCanonicalBody:";
        String prefix = parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3];
        String expected = sign(canonical, sign(prefix, keys[1]));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), parts[4].getBytes(StandardCharsets.UTF_8))
                ? null : "signature mismatch";
    }

    private JSONObject openApi(String endpoint, String appId) {
        if (endpoint.equals("app_log_meta")) {
            return json("code", 200, "data", copy(eventMeta.getOrDefault(appId, new JSONArray())));
        }
        JSONArray list = experiments.getOrDefault(appId, new JSONArray());
        if (endpoint.equals("abtest_config")) {
            return json("code", 200, "data", copy(list));
        }
        if (endpoint.startsWith("abtest_config/")) {
            String id = endpoint.substring("abtest_config/".length());
            for (int i = 0; i < list.length(); i++) {
                JSONObject experiment = list.optJSONObject(i);
                if (experiment != null && experiment.optString("id").equals(id)) {
                    return json("code", 200, "data", json("versions", versionsWithWeights(experiment)));
                }
            }
            return json("code", 404, "message", "no experiment " + id + " for app " + appId);
        }
        return json("code", 404, "message", "unknown endpoint " + endpoint);
    }

    /** The versions of an experiment; those registered without a weight share what is left of 100. */
    private static JSONArray versionsWithWeights(JSONObject experiment) {
        JSONArray versions = experiment.optJSONArray("versions");
        JSONArray result = new JSONArray();
        if (versions == null) {
            return result;
        }
        int left = 100;
        int unweighted = 0;
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.optJSONObject(i);
            if (version != null && version.has("weight")) {
                left -= version.optInt("weight");
            } else {
                unweighted++;
            }
        }
        int given = 0;
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.optJSONObject(i);
            if (version == null) {
                continue;
            }
            int weight = version.optInt("weight");
            if (!version.has("weight")) {
                // The first unweighted version takes the remainder of the even split.
                weight = left / unweighted + (given++ == 0 ? left % unweighted : 0);
            }
            result.put(json("id", version.opt("id"), "name", version.optString("name"),
                    "config", version.has("config") ? version.opt("config") : new JSONObject(), "weight", weight));
        }
        return result;
    }

    private JSONObject collect(String path, Map<String, String> query, JSONObject body) throws GeneralSecurityException {
        JSONObject header = body.optJSONObject("header");
        header = header == null ? new JSONObject() : header;
        String appId = query.containsKey("app_id") ? query.get("app_id") : header.optString("aid");
        long serverTime = System.currentTimeMillis() / 1000;
        JSONObject config = settings.getOrDefault(appId, new JSONObject());
        switch (path) {
            case "/service/2/device_register/": {
                String cdid = header.optString("cdid");
                if (appId.isEmpty() || cdid.isEmpty()) {
                    return json("message", "app_id and header.cdid are required");
                }
                String deviceId = number(appId + "/" + cdid + "/device");
                String installId = number(appId + "/" + cdid + "/install");
                return json("message", "success", "server_time", serverTime,
                        "device_id", Long.parseLong(deviceId), "device_id_str", deviceId,
                        "install_id", Long.parseLong(installId), "install_id_str", installId,
                        "ssid", UUID.nameUUIDFromBytes((appId + "/" + cdid).getBytes(StandardCharsets.UTF_8)).toString(),
                        "bd_did", hex(MessageDigest.getInstance("SHA-256").digest(cdid.getBytes(StandardCharsets.UTF_8))).substring(0, 32),
                        "new_user", devices.add(appId + "/" + cdid));
            }
            case "/service/2/app_log/": {
                int count = 0;
                Iterator<String> keys = body.keys();
                while (keys.hasNext()) {
                    JSONArray list = body.optJSONArray(keys.next());
                    count += list == null ? 0 : list.length();
                }
                receivedEvents.merge(appId, count, Integer::sum);
                JSONObject answer = json("message", "success", "server_time", serverTime, "received", count);
                for (String key : new String[]{"blocklist", "log_back", "priority_list"}) {
                    if (config.has(key)) {
                        put(answer, key, config.opt(key));
                    }
                }
                return answer;
            }
            case "/service/2/log_settings/":
                return json("message", "success", "server_time", serverTime, "config", copy(config));
            case "/service/2/abtest_config/":
                return json("message", "success", "server_time", serverTime,
                        "data", copy(abConfigs.getOrDefault(appId, new JSONObject())));
            case "/service/2/app_alert_check/": {
                String deviceId = query.containsKey("device_id") ? query.get("device_id") : header.optString("device_id");
                if (deviceId.isEmpty()) {
                    return json("message", "device is not registered");
                }
                boolean wasActivated = !activated.add(appId + "/" + deviceId);
                return json("message", "success", "server_time", serverTime, "is_activated", wasActivated ? 1 : 0);
            }
            default:
                return null;
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                result.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    /** Lower-case hex HMAC-SHA256 of data, keyed with key, both UTF-8. */
    private static String sign(String data, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** A stable positive 18-digit id derived from seed. */
    private static String number(String seed) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (digest[i] & 0xff);
        }
        return String.valueOf(100000000000000000L + Math.floorMod(value, 900000000000000000L));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray json) {
        try {
            return new JSONArray(json.toString());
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
