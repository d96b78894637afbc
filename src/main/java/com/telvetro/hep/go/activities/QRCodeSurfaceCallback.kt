/*
 * Ties the QR scanner's camera source to its preview surface. It starts the camera when the
 * surface is created and on each change, and stops it when the surface is destroyed. A null
 * cameraSource makes each call do nothing, and an IOException from start is printed, not rethrown.
 */
package com.telvetro.hep.go.activities

import android.view.SurfaceHolder
import java.io.IOException

class QRCodeSurfaceCallback(private val scanner: QRCodeScannerActivity) : SurfaceHolder.Callback {
   override fun surfaceChanged(surfaceHolder: SurfaceHolder, i: Int, i1: Int, i2: Int) {
        try {
            scanner.cameraSource?.start(surfaceHolder)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        try {
            scanner.cameraSource?.start(surfaceHolder)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

   override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        scanner.cameraSource?.stop()
    }
}
