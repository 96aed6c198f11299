/*
 * Gathers shared helpers for the devtools screens: colors and name lists, byte and dp formatting,
 * AES-CBC decryption and gzip decoding, clipboard, keyboard and main-thread helpers, and checks on
 * event names, URIs, classes and web views. decryptAes returns raw bytes and gunzipToString reads
 * gzip bytes as text, so the two can be chained. WEB_VIEW_CLASS looks up its class only once, the
 * first time its value is read.
 */
package com.bytedance.applog.devtools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.net.URISyntaxException
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object DevToolsUtils {
    val WARNING_COLOR = Color.parseColor("#FF7D00")
    val ERROR_COLOR = Color.parseColor("#F53F3F")
    val BLACK_COLOR = Color.parseColor("#000000")
    val SUCCESS_COLOR = Color.parseColor("#00AA2A")
    val DEVICE_ID_KEYS: List<String> = listOf(
        "mc",
        "access",
        "openudid",
        "oaid",
        "cdid",
        "serial_number",
        "sim_serial_number",
        "udid",
        "udid_list",
        "carrier",
        "mcc_mnc",
        "google_aid"
    )
    /**
     * This list is mutable, so names can be added at runtime. isReservedEvent uppercases the name
     * before comparing, so only uppercase entries can ever match.
     */
    val RESERVED_EVENT_NAMES: MutableList<String> = mutableListOf<String>(
        "LAUNCH",
        "TERMINATE",
        "\$INVOKE",
        "BAV2B_PAGE",
        "BAV2B_CLICK",
        "\$BAV2B_PAGE_LEAVE",
        "PLAY_SESSION",
        "APPLOG_TRACE",
        "\$CRASH",
        "__PROFILE_SET",
        "__PROFILE_SET_ONCE",
        "__PROFILE_UNSET",
        "__PROFILE_INCREMENT",
        "__PROFILE_APPEND",
        "RANGERSAPPLOG_TRACE"
    )
    val PAGE_EVENT_NAMES: List<String> = listOf(
        "BAV2B_PAGE",
        "BAV2B_CLICK",
        "\$BAV2B_PAGE_LEAVE"
    )
    /**
     * Each leading dollar sign is escaped as \$ so that Kotlin does not read it as a string
     * template.
     */
    val HIDDEN_PROPERTY_KEYS: MutableList<String> = mutableListOf<String>(
        "\$inactive",
        "\$inline",
        "\$target_uuid_list",
        "\$source_uuid",
        "\$is_spider",
        "\$source_id",
        "\$is_first_time",
        "\$geo_coordinate_system",
        "\$screen_orientation",
        "\$longitude",
        "\$latitude",
        "\$event_duration",
        "\$page_duration",
        "\$user_unique_id_type",
        "\$app_version",
        "\$exposure_type"
    )
    val appId: String
        get() = "YOUR_APP_ID"

    // Tencent X5 WebView class, or null when that SDK is not on the classpath
    val WEB_VIEW_CLASS = lazy {
        try {
            Class.forName("com.tencent.smtt.sdk.WebView")
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Class.forName also runs the class's static initializers. Any Throwable, such as a missing
     * class or an error in an initializer, gives false.
     */
    fun isClassAvailable(clz: String): Boolean {
        return try {
            Class.forName(clz)
            true
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * The thresholds are strict, so exactly 1024 prints "1024Byte". In the MB branch the first
     * division is integer division, e.g. 1,100,000 → 1074 → 1074 / 1024.0 = "1.05MB".
     */
    fun formatBytes(bytes: Long): String {
        return if (bytes > 1024 * 1024) {
            "${String.format("%.2f", bytes / 1024 / 1024.0)}MB"
        } else if (bytes > 1024) {
            "${String.format("%.2f", bytes / 1024.0)}KB"
        } else {
            "${bytes}Byte"
        }
    }

    /**
     * Each char of key and iv becomes one byte taken from its low 8 bits. A key that is not 16, 24
     * or 32 bytes, an IV that is not 16 bytes, bad padding, or any other failure is caught and
     * returns null.
     */
    fun decryptAes(cipherText: ByteArray, key: String, iv: String): ByteArray? {
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
            val keyBytes = ByteArray(key.length) { key[it].toByte() }
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivBytes = ByteArray(iv.length) { iv[it].toByte() }
            val ivSpec = IvParameterSpec(ivBytes)

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            cipher.doFinal(cipherText)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Uses the platform default charset and adds "\n" after every line, so "\r\n" becomes "\n" and
     * non-empty output ends with a newline. use closes the readers before the inner return exits
     * the function.
     */
    @Throws(IOException::class)
    fun gunzipToString(bytes: ByteArray): String {
        return BufferedReader(InputStreamReader(GZIPInputStream(ByteArrayInputStream(bytes)))).use { r ->
            val sb = StringBuilder()
            var line = r.readLine()
            while (line != null) {
                sb.append(line).append("\n")
                line = r.readLine()
            }
            return sb.toString()
        }
    }

    /**
     * If the clipboard service is unavailable, the copy is silently skipped, but the toast still
     * shows for a non-null prompt.
     */
    fun copyToClipboard(context: Context, data: String, prompt: String?) {
        val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java)
        val clip = ClipData.newPlainText("data", data)
        clipboard?.setPrimaryClip(clip)
        if (prompt != null) {
            Toast.makeText(context, prompt, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The action is queued on the main looper even when called from the main thread, so this
     * returns before the action is dispatched.
     */
    fun postToMainThread(action: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(InvokeRunnable(action))
    }

    /**
     * Appends each throwable and its frames, then follows the cause chain until it ends.
     */
    fun stackTraceToString(e: Throwable): String {
        val sb = StringBuilder()
        var ex: Throwable? = e
        while (ex != null) {
            sb.append(ex.toString())
            ex.stackTrace.forEach {
                sb.append("\n\tat ").append(it.toString())
            }
            ex = ex.cause
        }
        return sb.toString()
    }

    /**
     * Does nothing when there is no current activity or the input method is inactive. The decor
     * view's token means no focused view is needed.
     */
    fun hideKeyboard() {
        val currentActivity = ActivityTracker.currentActivity()
        if (currentActivity != null) {
            val imm = currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm?.isActive == true) {
                imm.hideSoftInputFromWindow(currentActivity.window.decorView.windowToken, 0)
            }
        }

    }
    fun isAppIdMatch(json: JSONObject): Boolean {
        return json.optString("appId") == appId
    }

    fun getAppIdFromJson(json: JSONObject): String {
        return json.optString("appId", "")
    }
    /**
     * Matching ignores case, e.g. "launch" matches "LAUNCH". An empty name returns false before
     * any lookup.
     */
    fun isReservedEvent(name: String): Boolean {
        if (name.isEmpty()) return false
        return RESERVED_EVENT_NAMES.contains(name.uppercase()) || name.uppercase() in PAGE_EVENT_NAMES
    }

    /**
     * Only checks java.net.URI syntax, so relative strings such as "abc" pass, while an unescaped
     * space fails.
     */
    fun isValidUri(s: String): Boolean {
        return try {
            URI(s)
            true
        } catch (t: URISyntaxException) {
            false
        } catch (t: Throwable) {
            false
        }
    }

    fun isWebView(v: View): Boolean {
        return WEB_VIEW_CLASS.value?.isAssignableFrom(v.javaClass) == true || v is WebView
    }

    /**
     * Scales by screen density, e.g. 16dp at density 2.0 gives 32f px, left unrounded.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            r.displayMetrics
        )
    }
}
