/*
 * Runs one UI step of QuickLogActivity, selected by type. Type 0 stops the animation and closes
 * the task, and types 1 and any unlisted value show error views. Type 3 shows the success screen
 * and starts a timed counter loop, type 2 is one tick of that loop, and type 4 closes the screen.
 * The loop reposts activity.runnable on activity.handler and shares quickLogCount and
 * lastSessionTime with the activity across ticks.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class QuickLogRunnable(private val activity: QuickLogActivity, private val type : Int) : Runnable
{
    override fun run()
    {
        when (type)
        {
            0 -> {
                activity.quickLoggingAnimationView.cancelAnimation()
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity.
                activity.finishAffinity()
            }
            1 -> {
                //remote_log_archived
                activity.showErrorView()
                activity.quickLogImage.setImageResource(R.drawable.quicklog_error)
                activity.quickLogBody.text = activity.getString(R.string.quick_log_archived_body)
            }
            2 -> {
                //counter loop
                val now = System.currentTimeMillis()
                val tag = activity.logTag
                // Once the count reaches 4 the task is closed.
                if (activity.quickLogCount == 4) {
                    LogInstrumentation.d(tag, "checkCounter: done!")
                    activity.finishAffinity()
                } else {
                    val diff = now - activity.lastSessionTime
                    LogInstrumentation.d(tag, "checkCounter: ${activity.quickLogCount}, diff=$diff")
                    // A step waits until quickLogCount seconds have passed since lastSessionTime.
                    // For example, with a count of 2 the count advances once more than 2000 ms
                    // have elapsed. This branch never resets lastSessionTime, so every threshold
                    // is measured from the same start time.
                    if (diff > activity.quickLogCount * 1000L) {
                        activity.quickLogCount++
                        activity.showSuccessBody()
                    }
                }
                // The check repeats every 200 ms.
                activity.handler.postDelayed(activity.runnable, 200)
            }
            3 -> {
                //successful_log_complete
                activity.actionButton.visibility = View.VISIBLE
                activity.actionButton.setText(R.string.quick_log_exit)
                activity.quickLoggingAnimationView.cancelAnimation()
                activity.quickLoggingAnimationView.visibility = View.GONE
                activity.quickLogTitle.text = activity.getString(R.string.quick_log_success_title)
                activity.quickLogBody.text = activity.getString(R.string.quick_log_success_body)
                activity.quickLogImage.visibility = View.VISIBLE
                activity.quickLogImage.setImageResource(R.drawable.quicklog_success)
                // Runnables queued with postDelayed sit in the handler as messages with what 0, so
                // this check avoids starting a second loop while a tick is still pending.
                if (!activity.handler.hasMessages(0))
                {
                    activity.showSuccessBody()
                    // lastSessionTime is the start point for every threshold in the type 2 ticks.
                    activity.lastSessionTime = System.currentTimeMillis()
                    activity.handler.postDelayed(activity.runnable, 200)
                }
            }
            4 -> {
                activity.quickLoggingAnimationView.cancelAnimation()
                val quickLogActivity = activity
                // If an error was shown, the user is sent to SplashActivity before this screen
                // finishes; otherwise it only finishes.
                if (activity.errorShown) {
                    LogInstrumentation.d(quickLogActivity.logTag, "restartApp: get outtahere")
                    quickLogActivity.startActivity(Intent(quickLogActivity, SplashActivity::class.java))
                    quickLogActivity.finish()
                } else {
                    quickLogActivity.finish()
                }
            }
            else -> {
                //unsuccessful_log_complete
                activity.showErrorView()
                activity.quickLogBody.text = activity.getString(R.string.quick_log_error_body)
                activity.quickLogImage.setImageResource(R.drawable.quicklog_error)
            }
        }
    }
}
