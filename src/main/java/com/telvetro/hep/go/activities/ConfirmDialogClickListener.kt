/*
 * Handles the confirm button of the confirmation dialogs, with type choosing the action and data
 * carrying its payload. Types 0 and 1 act on AccessCodeActivity with data as the new access code.
 * Type 0 confirms adding an account, and type 1 confirms deleting exercise history before SSO
 * sign-in. Each picks a path by whether the app was launched from a push notification, a
 * telehealth call is running, or neither. Any other type acts on SettingActivity with data as a
 * ViewHolder and deletes that row's program, then signs in with another program or signs out.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.data.table.Program
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Callers must pair type with the matching activity and data: AccessCodeActivity and a String for
 * 0 and 1, SettingActivity and a RecyclerView.ViewHolder otherwise; the unchecked casts throw on
 * any other pairing.
 */
class ConfirmDialogClickListener(val activity : HepGoActivity, val data : Any?, val type : Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when(type)
        {
            0 -> {
                val accessCodeActivity = activity as AccessCodeActivity
                val tag = accessCodeActivity.logTag
                val code = data as String
                // The push-launch check comes before the telehealth check, so when both hold only
                // the push path runs.
                if (HepApplication.launchedFromPush) {
                    LogInstrumentation.d(tag, "showConfirmAddAccount: in player, tell Exercise session to save, then restart with:$code")
                    AccessCodeActivity.closeExternalSession()
                    // The new code and account flags are written to preferences before restartApp,
                    // so they are stored when the restart begins.
                    PrefKey.CURRENT_ACCESS_CODE.setString(code)
                    PrefKey.IS_PATIENT.setBoolean(false)
                    PrefKey.HAS_ACCOUNT.setBoolean(true)
                    accessCodeActivity.restartApp()
                } else if (HepApplication.isTelehealthInProgress()) {
                    LogInstrumentation.d(tag, "showConfirmAddAccount: in telehealth, hangup, then restart with:$code")
                    // This path ends the call state, logs out and clears conference fields, then
                    // writes the same preferences as the push path.
                    HepApplication.setTelehealthInProgress(false)
                    HepApplication.patientAccountManager.logout2()
                    HepApplication.clearConferenceFields()
                    PrefKey.CURRENT_ACCESS_CODE.setString(code)
                    PrefKey.IS_PATIENT.setBoolean(false)
                    PrefKey.HAS_ACCOUNT.setBoolean(true)
                    accessCodeActivity.restartApp()
                } else {
                    LogInstrumentation.d(tag, "showConfirmAddAccount: not in player, just launch sign in for the new code")
                    // With no push launch and no call, nothing is restarted; sign-in for the code
                    // runs directly in this activity.
                    accessCodeActivity.doSignIn()
                }
            }
            1 -> {
                val accessCodeActivity = activity as AccessCodeActivity
                val tag = accessCodeActivity.logTag
                val code = data as String
                if (HepApplication.launchedFromPush) {
                    LogInstrumentation.d(tag, "showConfirmDeleteHistoryForSSO: in player, tell Exercise session to save, then delete, then restart with:$code")
                    AccessCodeActivity.closeExternalSession()
                    // History is purged on all three paths of type 1, and the restart paths also
                    // store the SSO URL next to the code.
                    accessCodeActivity.purgeExerciseHistory()
                    PrefKey.CURRENT_ACCESS_CODE.setString(code)
                    PrefKey.SSO_URL.setString(accessCodeActivity.ssoUrl)
                    accessCodeActivity.restartApp()
                } else if (HepApplication.isTelehealthInProgress()) {
                    LogInstrumentation.d(tag, "showConfirmDeleteHistoryForSSO: in telehealth, close, then delete, then restart with:$code")
                    HepApplication.setTelehealthInProgress(false)
                    HepApplication.patientAccountManager.logout2()
                    HepApplication.clearConferenceFields()
                    accessCodeActivity.purgeExerciseHistory()
                    PrefKey.CURRENT_ACCESS_CODE.setString(code)
                    PrefKey.SSO_URL.setString(accessCodeActivity.ssoUrl)
                    accessCodeActivity.restartApp()
                } else {
                    LogInstrumentation.d(tag, "showConfirmDeleteHistoryForSSO: not in player, delete then just launch sign in for the new code")
                    accessCodeActivity.purgeExerciseHistory()
                    // Instead of restarting, this path posts AccessCodeAlertRunnable with the SSO
                    // URL and type 2 to the UI thread.
                    accessCodeActivity.runOnUiThread(AccessCodeAlertRunnable(accessCodeActivity, accessCodeActivity.ssoUrl, 2))
                }
            }
            else -> {
                //prog adapter is still holding previously populated data
                val settingsActivty = (activity as SettingActivity)
                val viewHolder = data as RecyclerView.ViewHolder
                // A size of 1 means the row being deleted is the only program, so every program is
                // deleted and the user signed out without reading the row's position.
                if (settingsActivty.programAdapter.programs.size == 1) {
                    //  Deleting sole record
                    PatientAccountManager.resetDeviceAuthPrompts()
                    settingsActivty.programManager.deleteAllPrograms()
                    settingsActivty.onSignOut(null)
                } else {
                    // The position indexes the adapter's list as it stood before any reload, which
                    // is why the list is read here before removal.
                    val program = settingsActivty.programAdapter.programs[viewHolder.adapterPosition] as Program
                    val accessCode = program.token
                    val episodeId = program.episodeId
                    // The current code is captured before removal so the comparison below reflects
                    // the program that was active.
                    val currentAccessCode = settingsActivty.programManager.accessCode
                    //  If deleting the current code, sign in with the next one
                    settingsActivty.programManager.removeCurrentEpisode(accessCode!!, episodeId)
                    if (accessCode == currentAccessCode) {
                        // After removal the list is reloaded from storage. If it still has
                        // entries, the first one becomes the active code and is signed in with
                        // secureSignIn.
                        settingsActivty.programAdapter.programs = Program().allProgramsAsList
                        if (settingsActivty.programAdapter.programs.size > 0) {
                            val nextCode = (settingsActivty.programAdapter.programs[0] as Program).token
                            settingsActivty.accessCode = nextCode
                            HepApplication.patientAccountManager.secureSignIn(nextCode, settingsActivty)
                            settingsActivty.programAdapter.notifyDataSetChanged()
                        } else {
                            // Deleting the active program when nothing else remains signs the user
                            // out.
                            settingsActivty.onSignOut(null)
                        }
                    } else {
                        //  Deleting a program other than the active one
                        LogInstrumentation.d(settingsActivty.logTag, "inactive program deleted")
                        settingsActivty.programAdapter.programs = Program().allProgramsAsList
                        settingsActivty.programAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
