package androidx.appcompat.app

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.view.MotionEvent
import com.telvetro.core.views.SessionDialogListener
import com.telvetro.core.views.SessionTimer
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.ActivityResponseCallback
import com.telvetro.hep.go.activities.NpsActivity
import com.telvetro.hep.go.activities.RegionAndMetricAdapter
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.WorkoutController
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * App code merged under a library name; kind picks the task and target must match it:
 * 24 the SessionTimer check, 25 the NPS metrics error (target the ActivityResponseCallback),
 * 26 the NPS metrics fill (target the NpsActivity), 27 the WorkoutController worker tick.
 */
class k0(val target: Any, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            24 -> sessionCheck(target as SessionTimer)
            25 -> {
                // metrics stays null, so rating clicks never enable Done
                val callback = target as ActivityResponseCallback
                LogInstrumentation.d((callback.target as NpsActivity).TAG, "got metric failure")
            }
            26 -> {
                val activity = target as NpsActivity
                val metrics = activity.metrics
                LogInstrumentation.d(activity.TAG, "got metrics list. Size: " + (metrics?.metricsList?.size ?: 0))
                // add metrics list to nps screen
                activity.metricsList.adapter = RegionAndMetricAdapter(activity, activity, ArrayList<Any?>(metrics!!.metricsList))
                // this is to let the user interact with the commentsBox
                activity.metricsList.setOnTouchListener { _, _: MotionEvent ->
                    activity.scrollView.requestDisallowInterceptTouchEvent(true)
                    // bubble the action to handler
                    false
                }
                activity.setListViewHeightBasedOnChildren(activity.metricsList)
            }
            else -> workoutTick(target as WorkoutController)
        }
    }

    /**
     * Idle for SESSION_LENGTH_MS - IDLE_LIMIT_MS shows the warning with a countdown, idle for
     * SESSION_LENGTH_MS signs out. While the user is active the server session is verified again
     * every WARNING_LEAD_MS.
     */
    private fun sessionCheck(timer: SessionTimer) {
        val activity = timer.activity
        val now = SystemClock.elapsedRealtime()
        var delay = SessionTimer.CHECK_INTERVAL_MS
        synchronized(timer) {
            val idle = now - timer.lastInteractionTime
            if (activity == null || activity.isFinishing) {
                LogInstrumentation.d(SessionTimer.logTag, "no activity, check later")
            } else if (idle >= SessionTimer.SESSION_LENGTH_MS) {
                LogInstrumentation.d(SessionTimer.logTag, "idle timeout, sign out")
                timer.warningDialog?.dismiss()
                timer.stopTimer()
                activity.logout()
                return
            } else if (idle >= SessionTimer.SESSION_LENGTH_MS - SessionTimer.IDLE_LIMIT_MS) {
                val seconds = (SessionTimer.SESSION_LENGTH_MS - idle) / 1000
                val label = if (seconds == 1L) timer.warningMessage else timer.negativeLabel
                // the countdown follows the first dialogState characters of the message
                val message = timer.dialogMessage.substring(0, timer.dialogState) + " " + seconds + " " + label + ". " + timer.positiveLabel
                val dialog = timer.warningDialog
                if (dialog != null && dialog.isShowing) {
                    dialog.setMessage(message)
                } else {
                    timer.warningDialog = AlertDialog.Builder(activity)
                        .setTitle(timer.dialogTitle)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(timer.sessionToken, SessionDialogListener(timer, 0))
                        .setNegativeButton(timer.logoutMessage, SessionDialogListener(timer, 1))
                        .show()
                }
                delay = 1000
            } else {
                if (timer.warningDialog != null && timer.warningDialog.isShowing) {
                    timer.warningDialog.dismiss()
                }
                // an active user keeps the server session alive
                if (now - timer.lastRefreshTime >= SessionTimer.WARNING_LEAD_MS) {
                    timer.lastRefreshTime = now
                    com.telvetro.hep.go.HepApplication.networkManager.verifySession(com.telvetro.hep.go.support.SessionVerifyCallback())
                }
            }
            timer.handler.removeCallbacks(this)
            timer.handler.postDelayed(this, delay)
        }
    }

    /**
     * Advances the played position of the current step by the time since the last tick, plays the
     * countdown tones from the step's beep time every cadence, and at the end of the step records
     * the reps done and moves on (or finishes the workout after the last step).
     */
    private fun workoutTick(controller: WorkoutController) {
        if (controller.paused || controller.finished || controller.stepIndex >= controller.steps.size) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        val previous = controller.playedPosition.toLong()
        controller.playedPosition += (now - controller.lastTime).toInt()
        controller.lastTime = now
        val step = controller.currentStep
        val played = controller.playedPosition.toLong()

        if (step.pausedAt > 0 && step.durationMs > 0 && PrefKey.COUNTDOWN_TONES_ENABLE.getBoolean()) {
            var beepAt = step.pausedAt
            while (beepAt < step.endPlay) {
                if (previous < beepAt && beepAt <= played) {
                    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    controller.handler.postDelayed({ tone.release() }, 150)
                    break
                }
                beepAt += step.durationMs
            }
        }

        if (played >= step.endPlay) {
            LogInstrumentation.d("WorkoutWorker", "step " + controller.stepIndex + " done at " + played)
            controller.playedPosition = step.endPlay.toInt()
            controller.cacheAdherence()
            if (controller.stepIndex >= controller.steps.size - 1) {
                WorkoutController.finishWorkout(controller)
            } else {
                controller.goToNextStep()
                controller.handler.post(controller.workerRunnable)
            }
            return
        }
        controller.handler.removeCallbacks(this)
        controller.handler.postDelayed(this, 100)
    }
}
