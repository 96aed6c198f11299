package com.bytedance.applog.devtools.thirdparty.zxing.barcodescanner

import android.app.Activity
import android.os.Bundle
import com.bytedance.applog.devtools.ScanRequest
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Capture screen: zxing-android-embedded runs the camera and decodes; the text of the first code
 * read, or null on cancel, timeout or error, goes to every ScanRequest callback with the
 * "zxing_session_id" this screen was started with.
 */
class CaptureActivity : Activity() {
    private lateinit var capture: CaptureManager
    private var sessionId = 0
    /**
     * Guards deliver so every path through the screen sends at most one result.
     */
    private var delivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, which no ScanRequest session has.
        sessionId = intent.getIntExtra("zxing_session_id", 0)
        val barcodeView = DecoratedBarcodeView(this)
        setContentView(barcodeView)
        capture = object : CaptureManager(this, barcodeView) {
            override fun returnResult(rawResult: BarcodeResult) {
                // onDestroy follows finish and also calls deliver; the flag stops it from sending
                // null after this result.
                deliver(rawResult.text)
                finish()
            }

            override fun returnResultTimeout() {
                deliver(null)
                finish()
            }
        }
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Backing out or any other close without a result reaches listeners as null here.
        deliver(null)
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only the first outcome is delivered; a copy is iterated because callbacks remove themselves.
     */
    private fun deliver(text: String?) {
        if (delivered) return
        delivered = true
        // A copy is iterated because callbacks remove themselves while being called.
        ArrayList(ScanRequest.callbacks).forEach { it.onResult(sessionId, text) }
    }
}
