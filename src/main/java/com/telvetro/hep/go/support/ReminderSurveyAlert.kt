/*
 * Alert handle whose behaviour is picked by kind: 0 checks the inactivity reminder, 1 checks for a
 * PRO survey, and any other value checks for an RTM survey. When a kind has nothing to do, show()
 * calls activity.showNextAlert() so the chain of home alerts continues. Otherwise it does one of
 * three things: starts a survey request with an ActivityResponseCallback that owns this handle,
 * posts a DeferredAction, or stores the reminder time. Once FIRST_TIME_INACTIVITY_SET is true,
 * every later kind-0 show goes straight to the next alert.
 */
package com.telvetro.hep.go.support

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.activities.ActivityResponseCallback
import com.telvetro.hep.go.activities.HomeActivity
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Alerts for the inactivity reminder, the PRO survey and the RTM survey.
 *  **/
class ReminderSurveyAlert(val activity: HomeActivity, val kind: Int) : DialogHandle {
    val alertKey: String
    /**
     * Fixed per kind: 0 gives 9, 1 gives 6 and every other kind gives 7.
     */
    override fun getId(): Int =
            when (kind) {
                0 -> 9
                1 -> 6
                else -> 7
            }
    
    /**
     * cancel() and dismiss() both just dismiss this dialog when it is non-null.
     */
    var dialog: androidx.appcompat.app.AlertDialog? = null
    
    init {
        
        // Log tag for this handle. Kind 0 and any value other than 1 or 2 take the
        // inactivity-reminder key.
        alertKey =
            when (kind) {
                1 -> com.google.android.gms.dynamite.g.i0("AlertProSurvey")
                2 -> com.google.android.gms.dynamite.g.i0("AlertRtmSurvey")
                else -> com.google.android.gms.dynamite.g.i0("AlertInactivityReminder")
            }
    }

    override fun show() {
        when (kind) {
            0 -> { // Inactivity reminder
                LogInstrumentation.d(alertKey, "show")

                val skip1 = PrefKey.FIRST_TIME_INACTIVITY_SET.getBoolean()

                if (skip1) {
                    LogInstrumentation.d(alertKey, "first time inactivity check already done")
                    activity.showNextAlert()
                }
                else if (!activity.programManager!!.haveExercises() || activity.programManager!!.isEpisodeArchived) {
                    LogInstrumentation.d(alertKey, "no exercises, archived, no need to check inactivity reminder")
                    activity.showNextAlert()
                }
                else {
                    // Enable the reminder when notifications are enabled, otherwise prompt once
                    val isNotificationsEnabled = androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()
                    if (isNotificationsEnabled) {
                        LogInstrumentation.d(alertKey, "show: notifications enabled, enable the inactivity reminder")
                        LogInstrumentation.d(alertKey, "enableInactivityReminder: set it now ")
                        // The reminder time is now plus 86,400,000 ms, which is 24 hours. For
                        // example, a show at 1,000,000 ms stores 87,400,000.
                        val alarmTime = System.currentTimeMillis() + 86400000L
                        PrefKey.INACTIVE_REMINDERS.setLong(alarmTime)
                        NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED)
                        PrefKey.FIRST_TIME_INACTIVITY_SET.setBoolean(true)
                    }
                    else {
                        // Trace with notifications off: the first show sets
                        // PROMPTED_FOR_INACTIVITY and posts the prompt, and the second sets
                        // FIRST_TIME_INACTIVITY_SET. From the third show on, show() goes straight
                        // to the next alert.
                        val promptedOnce = PrefKey.PROMPTED_FOR_INACTIVITY.getBoolean()
                        if (!promptedOnce) {
                            LogInstrumentation.d(alertKey, "show: prompt to enable notifications")
                            // The flag is written before the prompt is posted, so a repeated show
                            // cannot post a second prompt.
                            PrefKey.PROMPTED_FOR_INACTIVITY.setBoolean(true)
                            activity.runOnUiThread(com.google.android.material.button.DeferredAction(this, 18))
                        }
                        else {
                            LogInstrumentation.d(alertKey, "show: already prompted for inactivity, dont try again")
                            PrefKey.FIRST_TIME_INACTIVITY_SET.setBoolean(true)
                        }
                    }
                }
            }
        
            1 -> { // Checking for the pro survey
                LogInstrumentation.d(alertKey, "show")
                val logTag = activity.logTag
                // If programManager is null, the safe call yields null and the comparison is
                // false, so the !! after && is never reached.
                val proSupported = activity.programManager?.notHepLite() == true && activity.programManager!!.isEpisodeActive()
                if (proSupported) {
                    LogInstrumentation.d(logTag, "proSupported: Yep!")
                    val lastSyncTime = activity.lastSyncTime
                    // The result is handled by ActivityResponseCallback in mode 9 with this handle
                    // as owner. No next alert is shown from this branch.
                    HepApplication.networkManager.getProSurvey(lastSyncTime, ActivityResponseCallback(this, 9))
                } else {
                    LogInstrumentation.d(logTag, "proSupported: HEP lite or episode is not active, skip pro alert")
                    LogInstrumentation.d(alertKey, "Pro survey not enabled, skip survey check")
                    activity.showNextAlert()
                }
            }
        
            else -> { // RTM survey
                LogInstrumentation.d(alertKey, "show")
                if (activity.isRtmActive()) {
                    val lastSyncTime = activity.lastSyncTime
                    HepApplication.networkManager.getRtmSurvey(lastSyncTime, ActivityResponseCallback(this, 11))
                } else {
                    LogInstrumentation.d(alertKey, "RTM not enabled, skip rtm survey check")
                    activity.showNextAlert()
                }
            }
        }
    }
    
    override fun cancel() {
        LogInstrumentation.d(alertKey, "cancel")
        dialog?.dismiss()
    }
    
    override fun dismiss() {
        LogInstrumentation.d(alertKey, "dismiss")
        dialog?.dismiss()
    }
}
