/*
 * Reacts to the settings screen's switches, with the action code naming which switch. The
 * notification, push and inactivity switches each have a forced flag on SettingActivity. When that
 * flag is set, the next change event only clears it, so the flag absorbs exactly one event.
 * Otherwise a change that disagrees with the current state sends the user to notification
 * settings. Turning push or inactivity reminders on while they are not enabled reverts the switch
 * and shows a reminder dialog. HD streaming and device authentication write preferences directly,
 * and the remaining codes refresh communication preferences.
 */
package com.telvetro.hep.go.activities

import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class SettingToggleListener2(
    val activity: SettingActivity,
    val action: Int
)
: CompoundButton.OnCheckedChangeListener
{
    override fun onCheckedChanged(button: CompoundButton, switchIsOn: Boolean)
    {
        when (action)
        {
            // all notifications
            0 ->
            {
                if (!activity.allNotificationsForced)
                {
                    LogInstrumentation.d(activity.logTag, "toggleAllNotifications=${activity.allNotificationsEnabled}; user switch to:$switchIsOn")
                    // Nothing is toggled here; a mismatch only opens the system settings. A change
                    // that already matches the current state, such as one made when refreshing the
                    // switch, is ignored.
                    if (activity.allNotificationsEnabled != switchIsOn)
                    {
                        LogInstrumentation.d(activity.logTag, "toggleAllNotifications: goto permissions")
                        activity.openNotificationSettings()
                    }
                }
                else
                {
                    LogInstrumentation.d(activity.logTag, "reset temporary ignore allNotification flag")
                    activity.allNotificationsForced = false
                }
            }
            // push notifications
            1 ->
            {
                if (!activity.pushNotificationsForced)
                {
                    if (switchIsOn && !activity.pushEnabled)
                    {
                        LogInstrumentation.d(activity.logTag, "pushNotificationsSwitch: not enabled - revert and prompt")
                        // If this listener is on pushNotificationsSwitch, this call fires it again
                        // with false. Since pushEnabled is also false, that event falls through
                        // without action.
                        activity.pushNotificationsSwitch.isChecked = false
                        activity.showNotificationsReminderDialog()
                    }
                    else
                    {
                        LogInstrumentation.d(activity.logTag, "togglePushNotifications=${activity.pushEnabled}; user switch to:$switchIsOn")
                        if (activity.pushEnabled != switchIsOn)
                        {
                            LogInstrumentation.d(activity.logTag, "togglePushNotifications: goto permissions")
                            activity.openNotificationSettings()
                        }
                    }
                }
                else
                {
                    LogInstrumentation.d(activity.logTag, "reset temporary ignore pushNotification flag")
                    activity.pushNotificationsForced = false
                }
            }
            // remind me if inactive
            2 ->
            {
                if (!activity.inactiveToggleForced)
                {
                    if (switchIsOn && !activity.reminderEnabled)
                    {
                        // one day from now
                        val newValue = 86400000L + System.currentTimeMillis()
                        LogInstrumentation.d(activity.logTag, "inactiveReminderSwitch: saving new time $newValue")
                        // The time is stored before the switch is reverted and the prompt is
                        // shown.
                        PrefKey.INACTIVE_REMINDERS.setLong(newValue)

                        LogInstrumentation.d(activity.logTag, "inactiveReminderSwitch: not enabled - revert switch and prompt")
                        activity.inactiveRemindersSwitch.isChecked = false
                        activity.showNotificationsReminderDialog()
                    }
                    else
                    {
                        // Off stores 0, and on stores a time 86400000 ms (24 hours) past now.
                        // Listeners then hear REMINDERS_CHANGED in either case.
                        val newValue = if (switchIsOn) 86400000L + System.currentTimeMillis() else 0L
                        LogInstrumentation.d(activity.logTag, "inactiveReminderSwitch: saving new time $newValue")
                        PrefKey.INACTIVE_REMINDERS.setLong(newValue)
                        NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED)
                    }
                }
                else
                {
                    LogInstrumentation.d(activity.logTag, "reset temporary ignore inactivity flag")
                    activity.inactiveToggleForced = false
                }
            }
            // stream HD only on wifi
            3 ->
            {
                LogInstrumentation.d(activity.logTag, "toggleStreamHd: user switch to:$switchIsOn")
                // No check or prompt is involved; the switch state is written to the preference as
                // it stands.
                PrefKey.STREAM_HD_ONLY_WIFI.setBoolean(switchIsOn)
            }
            // use device auth option
            4 ->
            {
                // Any positive stored value counts as enabled, and only a real change acts.
                // Turning off writes 0 at once, while turning on writes nothing here and instead
                // asks the user to sign out first.
                val enabled = PrefKey.DEVICE_AUTH_ENABLED.getInt() > 0
                LogInstrumentation.d(activity.logTag, "Device Auth=$enabled; user switch to:$switchIsOn")
                if (enabled != switchIsOn)
                {
                    if (!switchIsOn)
                    {
                        LogInstrumentation.d(activity.logTag, "turn off device auth")
                        PrefKey.DEVICE_AUTH_ENABLED.setInt(0)
                        PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(true)
                    }
                    else
                    {
                        LogInstrumentation.d(activity.logTag, "turn ON device auth - go to settings")
                        val builder =
                            AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme).apply {
                                setMessage(activity.getString(R.string.dialog_signout_to_enable_device_auth_message))
                                setTitle(activity.getString(R.string.dialog_signout_to_enable_device_auth_title))
                                // The dialog cannot be cancelled, so it ends only through its
                                // buttons. OK (action 6) signs out, and Cancel (action 7) resets
                                // the switch to the stored state.
                                setCancelable(false)
                                setPositiveButton(
                                    HepApplication.getResourceString(R.string.general_ok),
                                    SettingDialogClickListener(activity, 6))
                                setNegativeButton(
                                    HepApplication.getResourceString(R.string.general_alert_cancel),
                                    SettingDialogClickListener(activity, 7))
                            }.create()
                        builder.show()
                    }
                }
            }
            // Code 5 and every unlisted code do the same thing: they refresh communication
            // preferences from the switches.
            5 ->
            {
                activity.updateCommunicationPreferences()
            }
            else ->
            {
                activity.updateCommunicationPreferences()
            }
        }
    }
}
