/*
 * Routes each button of the settings screen's dialogs to SettingActivity, using an action code
 * fixed at construction. Codes 0 to 3 and 9 close the reminder editor, deleting or saving the
 * reminder first where asked. Code 4 opens the system's exact-alarm permission screen, and 5 opens
 * the reminders panel. Codes 6 to 8 belong to the device-authentication dialogs and either sign
 * out or restore the switch. Anything else refreshes the program list.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class SettingDialogClickListener(
    val activity: SettingActivity,
    val action: Int)
: DialogInterface.OnClickListener
{
    override fun onClick(dialogInterface: DialogInterface, which: Int)
    {
        when (action)
        {
            0 ->
            {
                activity.dismissReminderDialog()
            }

            1 ->
            {
                LogInstrumentation.d(activity.logTag, "deleting reminder:${activity.editPosition}")
                // The reminder is found by editPosition, which is set when a reminder row is
                // chosen for editing, and refreshReminders then rebuilds the list rather than
                // removing one row.
                val reminder = activity.reminderAdapter.reminders[activity.editPosition]
                reminder.delete()
                activity.refreshReminders()
                activity.dismissReminderDialog()
            }

            2 ->
            {
                // cacheReminder runs before draftReminder is read, and the dialog is dismissed
                // whether or not there was a draft to save.
                activity.cacheReminder()
                val reminder = activity.draftReminder
                if (reminder != null)
                {
                    reminder.save()
                    activity.refreshReminders()
                }
                else
                {
                    LogInstrumentation.e(activity.logTag, "someone called save without setting up reminder")
                }
                activity.dismissReminderDialog()
            }

            3 ->
            {
                activity.dismissReminderDialog()
            }

            4 ->
            {
                LogInstrumentation.d(activity.logTag, "user selected to go to alarm settings")
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                // The flag is raised before the settings screen starts, and its result comes back
                // to the activity under request code 56497.
                activity.launchingOsPermissions = true
                activity.startActivityForResult(intent, 56497)
            }
            5 ->
            {
                dialogInterface.dismiss()
                activity.openRemindersPanel()
            }
            6 ->
            {
                // This is the OK button of the dialog shown by SettingToggleListener2 when device
                // auth is turned on. The flag is set before the user is signed out.
                PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(true)
                activity.onSignOut(null)
            }
            7 ->
            {
                dialogInterface.dismiss()
                // Any non-zero stored value counts as on. Setting the switch back fires
                // SettingToggleListener2's action 4 again, which then finds the switch equal to
                // the stored state and does nothing.
                activity.deviceAuthSwitch.isChecked = 0 != PrefKey.DEVICE_AUTH_ENABLED.getInt()
            }
            8 ->
            {
                // The prompts are reset and every program deleted before signing out.
                PatientAccountManager.resetDeviceAuthPrompts()
                activity.programManager.deleteAllPrograms()
                activity.onSignOut(null)
            }
            9 ->
            {
                // These are the same steps as action 2.
                activity.cacheReminder()
                val reminder = activity.draftReminder
                if (reminder != null)
                {
                    reminder.save()
                    activity.refreshReminders()
                }
                else
                {
                    LogInstrumentation.e(activity.logTag, "someone called save without setting up reminder")
                }
                activity.dismissReminderDialog()
            }
            else ->
            {
                activity.programAdapter.notifyDataSetChanged()
            }
        }
    }
}
