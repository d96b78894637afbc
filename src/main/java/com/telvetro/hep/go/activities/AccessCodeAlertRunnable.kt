/*
 * Shows the access-code dialogs, launches single sign-on, or puts the entry screen into its error
 * state, depending on the kind passed in. The activity queues it with runOnUiThread, so every
 * branch touches views and dialogs on the main thread. The dialog buttons hand off to
 * ConfirmDialogClickListener and AccessCodeCancelListener, which carry the activity and message
 * forward. Kind 2 first queues AccessCodeRunnable kind 4 to reset the progress spinner and the
 * button before the web view opens.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R

/**
 * The message is the access code for the dialog kinds, the SSO path for kind 2, and an optional
 * error text for the error state.
 */
class AccessCodeAlertRunnable(val activity: AccessCodeActivity, val message: String?, val kind: Int) : Runnable {

    override fun run() {

        when (this.kind) {

            // Kind 0 asks the user to confirm replacing the current program before signing in with
            // a new code.
            0 -> {
                var confirmation = HepApplication.getResourceString(R.string.alert_delete_all_warning_signin)
                // Only one suffix is added, and a push launch wins over a telehealth session when
                // both are true.
                if (HepApplication.launchedFromPush) {
                    confirmation = confirmation + HepApplication.getResourceString(R.string.alert_delete_all_warning_playlist_suffix)
                } else if (HepApplication.isTelehealthInProgress()) {
                    confirmation = confirmation + HepApplication.getResourceString(R.string.alert_delete_all_warning_telehealth_suffix)
                }
                val title = HepApplication.getResourceString(R.string.alert_new_program_title)

                val builder = AlertDialog.Builder(this.activity, R.style.MBSimpleDialogTheme)
                with(builder) {
                    setMessage(confirmation)
                    // The dialog cannot be cancelled, so the user must press one of the two
                    // buttons to leave it.
                    setCancelable(false)
                    setTitle(title)
                    // This confirm listener gets kind 1, and the cancel listener below also gets
                    // kind 1. Kind 1 of this runnable passes kind 0 to both listeners instead.
                    setPositiveButton(HepApplication.getResourceString(R.string.general_alert_confirm), ConfirmDialogClickListener(this@AccessCodeAlertRunnable.activity, this@AccessCodeAlertRunnable.message, 1))
                    setNegativeButton(HepApplication.getResourceString(R.string.general_alert_cancel), AccessCodeCancelListener(this@AccessCodeAlertRunnable.activity, 1))
                }
                val dialog = builder.create()
                dialog.show()
            }

            // Kind 1 builds the same kind of dialog from the append text, with Yes and No buttons.
            1 -> {
                var signinConfirmation = HepApplication.getResourceString(R.string.alert_new_program_append)
                if (HepApplication.launchedFromPush) {
                    signinConfirmation = signinConfirmation + HepApplication.getResourceString(R.string.alert_delete_all_warning_playlist_suffix)
                } else if (HepApplication.isTelehealthInProgress()) {
                    signinConfirmation = signinConfirmation + HepApplication.getResourceString(R.string.alert_delete_all_warning_telehealth_suffix)
                }
                val signinTitle = HepApplication.getResourceString(R.string.alert_new_program_title)

                val builderSignin = AlertDialog.Builder(this.activity, R.style.MBSimpleDialogTheme)
                with(builderSignin) {
                    setMessage(signinConfirmation)
                    setCancelable(false)
                    setTitle(signinTitle)
                    setPositiveButton(HepApplication.getResourceString(R.string.general_alert_yes), ConfirmDialogClickListener(this@AccessCodeAlertRunnable.activity, this@AccessCodeAlertRunnable.message, 0))
                    setNegativeButton(HepApplication.getResourceString(R.string.general_alert_no), AccessCodeCancelListener(this@AccessCodeAlertRunnable.activity, 0))
                }
                val dialogSignin = builderSignin.create()
                dialogSignin.show()
            }

            // Kind 2 needs a non-null message, or the !! throws before the web view starts.
            2 -> {
                this.activity.runOnUiThread(AccessCodeRunnable(this.activity, 4))
                val ssoIntent = Intent(this.activity, SsoWebViewActivity::class.java)
                // The sign-on path gets "?source=android_sso" appended. For a path of "/sso", the
                // web view loads "/sso?source=android_sso".
                ssoIntent.putExtra("com.telvetro.hep.go.activities.SsoWebViewActivity.webview_path", this.message!! + "?source=android_sso")
                // The activity's result callback receives request code 56489 when the web view
                // finishes.
                this.activity.startActivityForResult(ssoIntent, 56489)
            }

            else -> {
                // Any other kind shows the error state: the spinner is hidden, the button turns
                // grey and every token box gets the error background.
                this.activity.hideKeyboard()
                this.activity.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                val button = this.activity.findViewById<View>(R.id.button_next) as Button
                button.setText(R.string.label_verify_access_code)
                this.activity.findViewById<View>(R.id.token_alert)!!.visibility = View.VISIBLE
                button.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorButtonGrey))
                button.setTextColor(ContextCompat.getColor(this.activity, R.color.colorButtonGreyPressed))
                val tokensBlock = this.activity.findViewById<ViewGroup>(R.id.tokens)!!
                val tokenCount = tokensBlock.childCount

                for (i in 0 until tokenCount) {
                    // Every child of the tokens group must be an EditText, or this cast throws.
                    val tokenView = tokensBlock.getChildAt(i) as EditText
                    tokenView.setBackgroundResource(R.drawable.edit_text_error)
                    tokenView.clearFocus()
                }
                // A message from the caller takes priority over the built-in text.
                if (!TextUtils.isEmpty(this.message)) {
                    (this.activity.findViewById<View>(R.id.token_alert_text) as TextView).text = this.message
                } else {
                    // If tokenCharIds held six ids, a four-character entry would show
                    // "incomplete", and six or more characters would show "invalid".
                    var resID: Int = if (this.activity.enteredAccessCode.length >= this.activity.tokenCharIds.size) {
                        R.string.label_access_code_invalid
                    } else {
                        R.string.label_access_code_incomplete
                    }

                    (this.activity.findViewById<View>(R.id.token_alert_text) as TextView).text = HepApplication.getResourceString(resID)
                }
                this.activity.accessCodeEntryLabel.setTextColor(ContextCompat.getColor(this.activity, R.color.colorTextRed))
            }
        }

    }
}
