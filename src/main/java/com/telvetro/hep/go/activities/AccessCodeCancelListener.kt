/*
 * Handles the cancel button of the access-code confirmation dialogs on AccessCodeActivity, with
 * type choosing which dialog is being cancelled. Every branch runs the same steps: it hides the
 * progress view, restores the Next button's label and enables it, and cancels the dialog. It then
 * either restarts the app, when no patient is signed in and no telehealth call is running, or
 * clears referrer data and finishes the activity. Only the debug log message differs between the
 * branches.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.PatientAccountManager
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Any type other than 0 or 1 falls into the else branch, so an unexpected value behaves like the
 * history-delete cancel.
 */
class AccessCodeCancelListener(private val activity: AccessCodeActivity, private val type : Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when(type)
            {
                0 -> {
                    //cancel add account
                    activity.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                    val nextButton = activity.findViewById<View>(R.id.button_next) as Button
                    nextButton.setText(R.string.general_next)
                    // Re-enabling Next lets the user submit a code again after cancelling.
                    nextButton.isEnabled = true
                    dialog.cancel()
                    // Restart only when both checks fail. For example, signed out with no call
                    // leads to restartApp, while signed in, or signed out but in an anonymous
                    // telehealth call, leads to finish.
                    if (!PatientAccountManager.getInstance().isLoggedIn && !HepApplication.isTelehealthInProgress()) {
                        activity.restartApp()
                    } else {
                        //still signed in or anon in the room, just pop back to main
                        LogInstrumentation.d(activity.logTag, "showConfirmAddAccount: cancel and signed in OR anonymous telehealth, finish Access Code Activity")
                        // Referrer data is cleared only on the finish path; the restart path
                        // leaves it untouched.
                        HepApplication.programState.clearReferrerData()
                        activity.finish()
                    }
                }

                1 -> {
                    //cancel history delete for sso
                    activity.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                    val nextButton = activity.findViewById<View>(R.id.button_next) as Button
                    nextButton.setText(R.string.general_next)
                    nextButton.isEnabled = true
                    dialog.cancel()
                    if (!PatientAccountManager.getInstance().isLoggedIn && !HepApplication.isTelehealthInProgress()) {
                        activity.restartApp()
                    } else {
                        //still signed in or anon in the room, just pop back to main
                        LogInstrumentation.d(activity.logTag, "showConfirmDeleteHistoryForSSO: cancel and signed in or in anonymous telehealth, finish Access Code Activity")
                        HepApplication.programState.clearReferrerData()
                        activity.finish()
                    }
                }

                else -> {
                    //cancel history delete for add new
                    activity.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                    val nextButton = activity.findViewById<View>(R.id.button_next) as Button
                    nextButton.setText(R.string.general_next)
                    nextButton.isEnabled = true
                    dialog.cancel()
                    if (!PatientAccountManager.getInstance().isLoggedIn && !HepApplication.isTelehealthInProgress()) {
                        activity.restartApp()
                    } else {
                        //still signed in or anon in the room, just pop back to main
                        LogInstrumentation.d(activity.logTag, "showConfirmDeleteHistory: cancel and signed in or in anonymous telehealth, finish Access Code Activity")
                        HepApplication.programState.clearReferrerData()
                        activity.finish()
                    }
                }
            }
    }
}
