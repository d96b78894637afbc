/*
 * Scans QR codes with the back camera and hands the first valid access code back to the caller as
 * the activity result. The scanner starts in onCreate if camera permission is already held,
 * otherwise only after the user grants it in onRequestPermissionsResult. The detector passes each
 * frame's barcodes to receiveDetections, which sends one raw value to onCodeScanned on the UI
 * thread. onCodeScanned either ignores the text or sets the result once, guarded by codeFound, and
 * finishes. onDestroy releases the camera and detector.
 */
package com.telvetro.hep.go.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.SurfaceView
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Locale

/**
 * Scans a QR code with the camera and returns the access code it holds under "access_code"
 * (AccessCodeActivity, request 56496). The code may be the bare 8 characters or a link ending in
 * them, e.g. "https://host/m/ABCD1234".
 */
@Instrumented
class QRCodeScannerActivity : HepGoActivity(), Detector.Processor<Barcode> {

    /**
     * Created in startScanner and released and nulled in onDestroy; they stay null when permission
     * is refused.
     */
    var cameraSource: CameraSource? = null
    var barcodeDetector: BarcodeDetector? = null
    var cameraView: SurfaceView? = null
    /**
     * Detections from several frames can be queued on the UI thread before finish takes effect, so
     * this flag makes sure the result is set only once.
     */
    var codeFound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        setEdgeToEdgePadding(findViewById(R.id.content_root))
        cameraView = findViewById(R.id.qr_camera_view)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    /**
     * The detector hands each frame's barcodes to this activity; the camera preview runs on the
     * surface while it exists (QRCodeSurfaceCallback).
     */
    fun startScanner() {
        val detector = BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()
        detector.setProcessor(this)
        // A detector that is not yet operational is still used; the warning is only logged.
        if (!detector.isOperational) {
            LogInstrumentation.w(TAG, "barcode detector is not operational yet")
        }
        barcodeDetector = detector
        cameraSource = CameraSource.Builder(this, detector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1280, 720)
            .setAutoFocusEnabled(true)
            .build()
        // cameraView is assigned in onCreate before startScanner can run, so the non-null
        // assertion holds on both paths that reach here.
        cameraView!!.holder.addCallback(QRCodeSurfaceCallback(this))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return
        }
        // An empty grantResults array is treated the same as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            runOnUiThread(ScannerToastRunnable(this, 0))
            finish()
        }
    }

    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        val barcodes: SparseArray<Barcode> = detections.detectedItems
        // Only the first barcode in a frame with a non-null raw value is used, and the rest of
        // that frame is skipped.
        for (i in 0 until barcodes.size()) {
            val value = barcodes.valueAt(i).rawValue
            if (value != null) {
                runOnUiThread { onCodeScanned(value) }
                return
            }
        }
    }

    override fun release() {
        LogInstrumentation.d(TAG, "barcode processor released")
    }

    /**
     * Takes the access code from the scanned text and returns it; text without one is ignored and
     * scanning goes on.
     */
    fun onCodeScanned(value: String) {
        if (codeFound) {
            return
        }
        val candidate = (Uri.parse(value.trim()).lastPathSegment ?: value.trim()).uppercase(Locale.ROOT)
        // The whole candidate must match, so a nine-character segment like "ABCD12345" is
        // rejected.
        if (!ACCESS_CODE_PATTERN.matches(candidate)) {
            LogInstrumentation.d(TAG, "scanned text holds no access code")
            return
        }
        codeFound = true
        LogInstrumentation.d(TAG, "scanned access code $candidate")
        setResult(RESULT_OK, Intent().putExtra("access_code", candidate))
        finish()
    }

    fun onClose(v: View?) {
        runOnUiThread(ScannerToastRunnable(this, 1))
        finish()
    }

    override fun onDestroy() {
        cameraSource?.release()
        cameraSource = null
        barcodeDetector?.release()
        barcodeDetector = null
        super.onDestroy()
    }

    companion object {
        const val CAMERA_PERMISSION_REQUEST = 56497
        /**
         * Exactly eight uppercase letters or digits; the text has already been uppercased before
         * it is checked.
         */
        val ACCESS_CODE_PATTERN = Regex("[A-Z0-9]{8}")
    }
}
