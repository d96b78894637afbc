/*
 * Decides what happens when a new access code is entered on AccessCodeActivity. It signs in
 * directly unless the code is blocked or a telehealth call is running. Otherwise it posts a dialog
 * runnable to the UI thread, choosing the runnable by whether an account already exists.
 */
package com.telvetro.hep.go.activities

import com.telvetro.hep.go.HepApplication
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlin.jvm.internal.Ref

class NewProgramRunnable(
    private val activity: AccessCodeActivity,
    private val code: String,
    private val textRef: Ref.ObjectRef<CharSequence?>,
    private val hasAccount: Boolean,
    private val hasProfile: Boolean
) : Runnable {

    override fun run() {
        // dupe is true when the activity already has this code loaded.
        val dupe = activity.isCodeLoaded(code)

        // Determine “bad” cases
        val cannotAdd = (!dupe || HepApplication.launchedFromPush) &&
                (textRef.element?.isEmpty() == false &&
                        !(code == textRef.element) &&
                        !(activity.accessCodeFromSettings && !(activity.signUpFlow) && (activity.isHepLite())))

        // cannotAdd needs two things. The code must be new, or the app launched from a push, and
        // the text field must be non-empty, differ from code, and not match the lite,
        // settings-entered, non-sign-up case. For example, an empty or null text field makes
        // cannotAdd false, so sign-in runs unless a call is in progress.
        if (!cannotAdd && !HepApplication.isTelehealthInProgress()) {
            // Launch sign in for the code
            activity.doSignIn()
            return
        }

        // hasProfile is passed on to the posted runnable only in this branch; the no-account
        // branch uses AccessCodeAlertRunnable type 1 instead.
        if (hasAccount) {
            // Already have an account
            LogInstrumentation.d(
                activity.logTag,
                "onNewProgram: has profile=$hasProfile"
            )
            activity.runOnUiThread(
                androidx.media3.common.util.l0(
                    activity,
                    code,
                    activity.signUpFlow,
                    hasProfile
                )
            )
        } else {
            // No account yet: prompt to add
            LogInstrumentation.d(
                activity.logTag,
                "onNewProgram: must be lite, lite, prompt to add"
            )
            activity.runOnUiThread(
                AccessCodeAlertRunnable(
                    activity,
                    code,
                    1
                )
            )
        }
    }
}
