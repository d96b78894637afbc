/*
 * Runnable that carries out one of three profile outcomes on ProfileActivity, picked by kind, with
 * text whose meaning depends on the kind. Kind 0 resets the session and launches the SSO web view
 * for the path in text. Kind 1 treats text as a verified username and moves the profile flow on
 * according to currentState. Any other kind resets the session and shows text as an error message
 * in a dialog stored in currentAlertDialog.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.core.etc.DismissClickListener
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ProfileActionRunnable(activity: ProfileActivity, text: String?, kind: Int) : Runnable {
    val kind: Int
    val activity: ProfileActivity
    val text: String?
    override fun run() {
        when (kind) {
            0 -> {
                activity.resetSession()
                val webIntent = Intent(activity, SsoWebViewActivity::class.java)
                // text must be non-null here or the !! throws; a path such as "/sso" becomes
                // "/sso?source=android_sso". The result returns to the activity's onActivityResult
                // under request code 56489.
                val path = text!! + "?source=android_sso"
                webIntent.putExtra("com.telvetro.hep.go.activities.SsoWebViewActivity.webview_path", path)
                activity.startActivityForResult(webIntent, 56489)
            }
            // Recovering a username stores it and advances; resetting a password moves to the
            // new-password page; any other state starts new-user creation.
            1 -> if (activity.currentState == ProfilePage.VERIFY_RECOVER_USERNAME) {
                activity.verifiedUsername = text
                activity.showToast(activity.getString(R.string.toast_username_found))
                activity.navigateNext()
            } else if (activity.currentState == ProfilePage.VERIFY_RESET_PASSWORD) {
                activity.setProfileState(ProfilePage.CREATE_NEW_PASSWORD)
            } else {
                val username = activity.verifiedUsername
                // A username kept in memory from an earlier recovery is cleared so it does not
                // carry into the new-user flow.
                if (username != null && username.length > 0) {
                    LogInstrumentation.d(activity.logTag, "onPatientVerified: new user, clear out in memory name")
                    activity.verifiedUsername = null
                }
                activity.setProfileState(ProfilePage.CREATE_NEW_USER)
            }
            else -> {
                activity.resetSession()
                val builder = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                builder.setMessage(text)
                        .setCancelable(true)
                        .setNegativeButton(HepApplication.getResourceString(R.string.general_ok), DismissClickListener(activity, 11))
                activity.currentAlertDialog = builder.create()
                // The dialog is created and stored even when the activity is finishing; only the
                // show is skipped.
                if (!activity.isFinishing) {
                    activity.currentAlertDialog!!.show()
                }
            }
        }
    }

    init {
        this.activity = activity
        this.text = text
        this.kind = kind
    }
}
