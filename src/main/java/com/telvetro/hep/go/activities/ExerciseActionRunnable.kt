/*
 * Performs one exercise-screen action, chosen by actionType, whether it is run directly or posted.
 * The actions are: 0 hides the controls while playback is set to play, 1 shows the priority
 * tooltip and schedules its auto-dismiss, 2 pauses playback and shows a non-cancelable hold alert,
 * 3 resumes, 4 discards the session and finishes, and any other value dismisses the tooltip.
 * Action 1 and the default case share state on the activity. Action 1 stores the tooltip, a
 * handler and a callback built as action 5, and that callback later reaches the default case to
 * clear the tooltip.
 */
package com.telvetro.hep.go.activities

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.telvetro.core.etc.EncryptionManager
import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.AdherenceManager
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ExerciseActionRunnable(
    private val activity: ExerciseActivity,
    private val actionType: Int,
) : Runnable {
    override fun run() {
        when (actionType) {
            0 -> {
                val vid = activity.playerFragment
                if (vid != null) {
                    LogInstrumentation.d(vid.TAG, "isPlaying:")
                    val player = vid.exoPlayer
                    // Controls are hidden only when a player exists and is set to play.
                    if (player != null && player.playWhenReady) {
                        activity.hideControls()
                    }
                }
            }

            1 -> {
                // Only the log line is skipped when the activity is finishing; the tooltip below
                // is built and shown either way.
                if (!activity.isFinishing) {
                    LogInstrumentation.d(activity.logTag, "BUILD and show prio tooltip")
                }
                val prioritySnack = OnboardingTooltip()
                // The tooltip is stored on the activity so the default case can dismiss it later.
                activity.tooltip = prioritySnack

                prioritySnack.show(activity.supportFragmentManager, OnboardingTooltip.TAG)
                // In landscape the bubble points up at the landscape priority container; otherwise
                // it points right at the portrait one. The chosen container and programManager
                // must be non-null here, or the !! throws.
                if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    prioritySnack.setBubble(
                        activity.landscapeExercisePriorityContainer!!,
                        R.drawable.tooltip_up,
                        activity.getString(R.string.priority_tooltip),
                        activity.programManager!!.getBrandPrimaryColor(),
                        false
                    )
                } else {
                    prioritySnack.setBubble(
                        activity.priorityContainer!!,
                        R.drawable.tooltip_right,
                        activity.getString(R.string.priority_tooltip),
                        activity.programManager!!.getBrandPrimaryColor(),
                        false
                    )
                }
                // Replace any pending auto-hide with a fresh one
                if (activity.mainHandler != null && activity.pendingCallback != null) {
                    activity.mainHandler?.removeCallbacks(activity.pendingCallback!!)
                }
                // Each call makes a new main-looper handler. The callback is kept on the activity
                // so the next call can cancel it before scheduling its own.
                activity.mainHandler = Handler(Looper.getMainLooper())
                // Action 5 is not matched by any branch, so it runs the default case that
                // dismisses the tooltip.
                activity.pendingCallback = ExerciseActionRunnable(activity, 5)
                // The tooltip is dismissed 10000 ms, ten seconds, after it appears unless a later
                // call replaces the callback first.
                activity.mainHandler?.postDelayed(activity.pendingCallback!!, 10000)
            }

            2 -> {
                val alertBuilder = AlertDialog.Builder(
                    activity,
                    R.style.MBSimpleDialogTheme
                )
                alertBuilder.setTitle(R.string.hold_alert_title)
                alertBuilder.setMessage(R.string.hold_alert_msg)
                alertBuilder.setCancelable(false)
                // The close button is handled by ExerciseDialogClickListener with action 2.
                alertBuilder.setPositiveButton(
                    R.string.hold_alert_close,
                    ExerciseDialogClickListener(activity, 2)
                )

                // Playback is paused before the alert is shown, so it is halted behind the dialog;
                // when the activity is finishing, neither happens.
                if (!activity.isFinishing) {
                    activity.pausePlayback()
                    LogInstrumentation.d(activity.logTag, "showHolds: just called pause play")
                    alertBuilder.create().show()
                }
            }

            3 -> {
                activity.onResumeClick(null)
            }

            4 -> {
                // The in-progress adherence post and the decrypted videos are cleared before the
                // toast and finish().
                AdherenceManager.getInstance().currentPost = null
                EncryptionManager.deleteDecryptedVideos()

                val msg = activity.getString(R.string.toast_session_discarded)
                activity.showToast(msg)

                activity.finish()
            }

            else -> {
                // Default case, also reached by action 5 from the timer. It dismisses and clears
                // the tooltip only when one is set, and does nothing otherwise.
                activity.tooltip?.let { prioritySnack->
                    prioritySnack.dismiss()
                    activity.tooltip = null
                }
            }
        }
    }
}
