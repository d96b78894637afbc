/*
 * Performs one of SettingActivity's loading, branding and error UI actions, selected by
 * actionIndex and packaged as a Runnable.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.telvetro.hep.go.R

class SettingLoadingRunnable(
    private val activity: SettingActivity, private val actionIndex: Int
) : Runnable {

    override fun run() {
        when (actionIndex) {
            0 -> Toast.makeText(
                activity, R.string.label_error_loading,
                Toast.LENGTH_LONG
            ).show()
            1 -> activity.applyBranding()
            2 -> {
                activity.hideLoading()
                // Loading is hidden before TermsActivity starts, with its result returned under
                // request code 56486.
                activity.startActivityForResult(Intent(activity, TermsActivity::class.java), 56486)
            }
            // Action 3 undoes action 4: the loading spinner is stopped and both it and
            // loadingOverlay are hidden.
            3 -> {
                activity.loadingSpinner.stopAnimation()
                activity.loadingOverlay.visibility = View.GONE
                activity.loadingSpinner.visibility = View.GONE
            }
            4 -> {
                activity.loadingOverlay.visibility = View.VISIBLE
                activity.loadingSpinner.visibility = View.VISIBLE
                activity.loadingSpinner.startAnimation()
            }
            else -> {
                // Any other index tears down the terms spinner and overlay; the ?. calls skip each
                // step when those views are null.
                activity.termsSpinner?.stopAnimation()
                activity.termsOverlay?.visibility = View.GONE
                activity.termsSpinner?.visibility = View.GONE
            }
        }

    }
}
