/*
 * Alert handle for four home-screen alerts picked by kind: 0 is the GO button tooltip, 1 an
 * incoming telehealth call, 2 the multiple-episodes tooltip, and any other value NPS. show()
 * either posts a HomeActivityTask on the UI thread, hands off to checkTelehealthSession, or calls
 * activity.showNextAlert() so the alert chain moves on. Once cleared, the SHOW_GO_TOOLTIP and
 * SHOW_MEC_TOOLTIP flags keep their tooltips from being offered again. cancel() and dismiss()
 * close whichever tooltip the kind owns; for telehealth and NPS they only log.
 */
package com.telvetro.hep.go.support

import android.view.View
import com.telvetro.hep.go.activities.HomeActivity
import com.telvetro.hep.go.activities.HomeActivityTask
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Home screen alerts: GO button tooltip, incoming telehealth call, multiple episodes tooltip and NPS.
 *  **/
class TooltipAlert(val activity: HomeActivity, val kind: Int) : DialogHandle {
    val alertKey: String

    /**
     * Fixed per kind: 0 gives 4, 1 gives 0, 2 gives 5 and every other kind gives 8.
     */
    override fun getId(): Int =
            when (kind) {
                0 -> 4
                1 -> 0
                2 -> 5
                else -> 8
            }

    init {
        alertKey =
            when (kind) {
                1 -> com.google.android.gms.dynamite.g.i0("AlertIncomingTelehealth")
                2 -> com.google.android.gms.dynamite.g.i0("AlertMultipleEpisodes")
                3 -> com.google.android.gms.dynamite.g.i0("AlertNps")
                else -> com.google.android.gms.dynamite.g.i0("AlertGoButton")
            }
    }

    override fun show() {
        when (kind) {
            0 -> { // GO button tooltip 
                LogInstrumentation.d(alertKey, "show")
                // The flag is cleared as soon as the task is posted, so the GO tooltip is offered
                // at most once. An active RTM, no exercises or an already-cleared flag each skip
                // to the next alert.
                if (!activity.isRtmActive() && PrefKey.SHOW_GO_TOOLTIP.getBoolean() && activity.programManager!!.haveExercises()) {
                    activity.runOnUiThread(HomeActivityTask(activity, 3))
                    PrefKey.SHOW_GO_TOOLTIP.setBoolean(false)
                } else {
                    activity.showNextAlert()
                }
            }
            
            1 -> { // Incoming tele-health call 
                LogInstrumentation.d(alertKey, "show")
                // This kind calls only checkTelehealthSession and never calls showNextAlert
                // itself.
                activity.checkTelehealthSession()
            }

            2 -> { // Multiple episodes
                LogInstrumentation.d(alertKey, "show")
                val canShow = activity.programManager!!.haveMultipleEpisodes()
                if (canShow && PrefKey.SHOW_MEC_TOOLTIP.getBoolean())
                    activity.runOnUiThread(HomeActivityTask(activity, 1))
                else
                    activity.showNextAlert()
            }
            
            else -> { // NPS
                LogInstrumentation.d(alertKey, "show")
                val canShow = activity.programManager!!.showNps
                if (canShow) {
                    val baseView = activity.npsAlertContainer
                    // The visibility check keeps the NPS task from being posted again while the
                    // container is already shown.
                    if (baseView != null && baseView.visibility != View.VISIBLE && !activity.isFinishing)
                        activity.runOnUiThread(HomeActivityTask(activity, 5))
                } else
                    activity.showNextAlert()
            }
        }
    }
    
    override fun cancel() {
        when (kind) {
            0 -> { // GO BUTTON
                LogInstrumentation.d(alertKey, "cancel")
                activity.goButtonTooltip?.dismiss()
            }

            1 -> { // TELEHEALTH
                LogInstrumentation.d(alertKey, "cancel")
            }

            // Unlike dismiss, cancel leaves SHOW_MEC_TOOLTIP set, so a cancelled multiple-episodes
            // tooltip can be offered again on a later show.
            2 -> { // MULTIPLE EPISODES
                LogInstrumentation.d(alertKey, "cancel")
                activity.onboardingTooltip?.dismiss()
                activity.onboardingTooltip = null
            }

            else -> { // AND NOW FOR NPS
                LogInstrumentation.d(alertKey, "cancel")
            }
        }
    }
    
    override fun dismiss() {
        when (kind) {
            0 -> { // GO BUTTON
                LogInstrumentation.d(alertKey, "dismiss")
                activity.goButtonTooltip?.dismiss()
            }

            1 -> { // TELEHEALTH
                LogInstrumentation.d(alertKey, "dismiss")
            }

            2 -> { // MULTIPLE EPISODES
                LogInstrumentation.d(alertKey, "dismiss")
                PrefKey.SHOW_MEC_TOOLTIP.setBoolean(false)
                activity.onboardingTooltip?.dismiss()
                // Nulling the reference makes a second cancel or dismiss a no-op for this tooltip.
                activity.onboardingTooltip = null
            }

            else -> { // AND NOW FOR NPS
                LogInstrumentation.d(alertKey, "dismiss")
            }
        }
    }
}
