/*
 * On click, writes every log held by ChannelManager to log.txt in an applog_devtools folder under
 * the app's files dir. It then offers that file through a FileProvider content URI in a share
 * chooser. A failure in writing or sharing is printed and swallowed. The devtools_share_log event
 * with the log count is tracked either way.
 */
package com.bytedance.applog.devtools

import android.content.Intent
import android.os.Build
import android.os.StrictMode
import android.view.View
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter

class ShareLogClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View) {
        val dir = File(view.context.filesDir, "applog_devtools")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The same file is overwritten on each click, because FileOutputStream truncates by
        // default.
        val file = File(dir.path, "log.txt")
        try {
            val fos = FileOutputStream(file)
            // Each entry goes on its own line; a stack trace is added only when the text does not
            // already have one. The file is closed even when writing fails.
            PrintWriter(fos).use { writerToFile ->
                ChannelManager.getInstance().logs.forEach {
                    var logStr = it.toString()
                    val e = it.throwable
                    if (e != null && !logStr.contains("stacktrace:")) {
                        logStr += "\nstacktrace: ${DevToolsUtils.stackTraceToString(e)}"
                    }
                    writerToFile.println(logStr)
                }
            }

            // 重置 VmPolicy，关闭文件 Uri 暴露检测
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Installs a policy built with no detections, which replaces the app's current
                // VM-policy checks.
                val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())
                builder.detectFileUriExposure()
            }
            val share = Intent(Intent.ACTION_SEND)
            // This flag is needed for startActivity when view.context is not an Activity context.
            share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is the package name. getUriForFile throws when no provider with that
            // authority covers this folder, and the catch below absorbs that.
            val uriForFile = FileProvider.getUriForFile(
                view.context,
                view.context.packageName,
                file
            )
            share.putExtra(Intent.EXTRA_STREAM, uriForFile)
            share.type = "*/*"
            view.context.startActivity(Intent.createChooser(share, "分享"))

        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Runs after the try, so a failed share is tracked too. The size is read again here and
        // can differ from what was written if the logs changed in between.
        val obj = JSONObject()
        obj.put("size", ChannelManager.getInstance().logs.size)
        DevToolsAnalytics.trackEvent("devtools_share_log", obj)
    }
}
