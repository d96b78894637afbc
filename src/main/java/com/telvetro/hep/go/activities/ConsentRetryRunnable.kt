/*
 * Runs one of two consent retry screen steps, chosen by actionType. Step 0 fills in the denied
 * summary and reason text, then queues step 1. Step 1 stops the loading spinner and hides the
 * overlay.
 */
package com.telvetro.hep.go.activities

import android.view.View
import com.telvetro.hep.go.R

internal class ConsentRetryRunnable(
    private val activity: ConsentRetryActivity,
    private val actionType: Int,
) : Runnable {
    override fun run() {
        when (actionType) {
            0 -> {
                activity.deniedSummary.text = com.google.android.gms.dynamite.g.H(
                    activity.getString(
                        R.string.telehealth_provider_not_licensed_subheading,
                        activity.defaultProviderName,
                        activity.defaultProviderLocation
                    )
                )
                activity.deniedReasonText.text = activity.deniedReason

                // Posting through the overlay view runs step 1 on the UI thread 250 ms after the
                // text is set, so the overlay hides only after the new content is in place.
                activity.consentLoadingOverlay.postDelayed(ConsentRetryRunnable(activity, 1), 250L)
            }

            else -> {
                activity.consentLoadingSpinner.stopAnimation()
                activity.consentLoadingOverlay.visibility = View.GONE
            }
        }
    }
}
