/*
 * Runs one terms-screen UI step, chosen by actionType: 0 shows the button bar, 1 shows the dialog
 * recommending device authentication, and any other value shows the dialog to enable it.
 */
package com.telvetro.hep.go.activities

import android.view.View

class TermsActionRunnable(
    private val activity: TermsActivity,
    private val actionType: Int,
) : Runnable {
    override fun run() {
        when (actionType) {
            0 -> {
                activity.buttonBar.visibility = View.VISIBLE
            }

            1 -> {
                // Both dialog steps need deviceAuthChecker to be set, or the !! throws.
                activity.deviceAuthChecker!!.showRecommendDeviceAuthDialog()
            }

            else -> {
                activity.deviceAuthChecker!!.showEnableDeviceAuthDialog()
            }
        }
    }
}
