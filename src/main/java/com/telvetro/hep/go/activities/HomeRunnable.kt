/*
 * Runs a home-screen action: kind 0 shows or hides the messages container according to visible,
 * and any other kind opens RTM onboarding.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View

class HomeRunnable(val activity: HomeActivity, val visible: Boolean, val kind: Int) : Runnable {

    override fun run() {

        when (kind) {
            0 -> {
                activity.myMessagesContainer.visibility = if (visible) View.VISIBLE else View.GONE
            }

            else -> {
                val rtmIntent = Intent(activity, RtmOnboardingActivity::class.java)
                // For onboarding, a true visible flag adds skip_tracking_flag to the intent.
                if (visible) {
                    rtmIntent.putExtra("skip_tracking_flag", true)
                }
                activity.startActivity(rtmIntent)
            }
        }

    }
}
