/*
 * Dialog button listener whose target and action depend on kind. Kind 0 treats target as
 * ProfileActivity and wipes exercise data, auth prompts, SSO credentials and stored programs
 * before reloading the program for the current access code. Any other kind treats target as
 * ReminderSurveyAlert, dismisses the dialog and starts the survey on its activity.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.ReminderSurveyAlert
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ProfileDialogClickListener(target: Any, kind: Int) : DialogInterface.OnClickListener {
    val kind: Int
    val target: Any
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val activity = target as ProfileActivity
                LogInstrumentation.d(activity.logTag, "purging all exercise history and loading tryAccessCode=${activity.accessCode}")
                activity.exerciseList = null
                activity.exerciseHistory = null
                PatientAccountManager.resetDeviceAuthPrompts()
                PatientAccountManager.clearSsoCredentials()
                // Deleting every program comes before loadProgram so the reload starts from an
                // empty store; programManager must be non-null here or the !! throws.
                activity.programManager!!.deleteAllPrograms()
                activity.loadProgram(activity.accessCode)
            }
            else -> {
                val listener = target as ReminderSurveyAlert
                dialog.dismiss()
                listener.activity.startProSurvey()
            }
        }
    }

    init {
        this.kind = kind
        this.target = target
    }
}
