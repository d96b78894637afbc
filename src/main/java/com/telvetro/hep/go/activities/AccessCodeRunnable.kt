/*
 * Performs one access-code screen action per kind, run on the activity's UI thread. These actions
 * are: open the terms screen, set up the token boxes, finish sign-in after device authentication,
 * ask to confirm the entered code, reset the progress state, clear the error state, or show a
 * device-authentication dialog. It reads and writes fields on AccessCodeActivity, such as
 * showingTerms, referredAccessCode and ssoUuid, which the activity's later steps rely on. Kind 3
 * passes to AccessCodeAlertRunnable kind 0, and kinds 0 and 2 queue or start the next step of
 * sign-in.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.LoginCallback
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class AccessCodeRunnable(val activity: AccessCodeActivity, val kind: Int) : Runnable {

    override fun run() {

        when (kind) {

            0 -> {
                // The flag is set before the terms screen starts, so the activity can tell that
                // the terms are showing when it resumes.
                this.activity.showingTerms = true
                this.activity.runOnUiThread(AccessCodeRunnable(this.activity, 4))
                val termsIntent = Intent(this.activity, TermsActivity::class.java)
                // The terms screen gets user_type 2 in the sign-up flow and 1 otherwise. The
                // result returns with request code 56486.
                if (this.activity.signUpFlow) {
                    termsIntent.putExtra("user_type", 2)
                } else {
                    termsIntent.putExtra("user_type", 1)
                }
                this.activity.startActivityForResult(termsIntent, 56486)
            }

            1 -> {
                this.activity.initTokenChars()
            }

            2 -> {
                // Kind 2 runs after device authentication succeeds. It reloads the saved access
                // code and SSO id from preferences before choosing how to sign in.
                this.activity.deviceAuthSuccessful = true
                val TAG = this.activity.logTag
                this.activity.referredAccessCode = PrefKey.CURRENT_ACCESS_CODE.getString()
                this.activity.ssoUuid = PrefKey.SSO_UUID.getString()
                this.activity.initTokenChars()
                val ssoUuidCheck = this.activity.ssoUuid
                // An SSO id that is null or empty falls through to the access-code path.
                if (ssoUuidCheck?.isNotEmpty() == true) {
                    LogInstrumentation.d(TAG, "device Auth successful: logging in with SSO_UUID")
                    val accountManager = HepApplication.patientAccountManager
                    val uuid = this.activity.ssoUuid
                    this.activity.onBusy()
                    // Messaging is switched off in preferences before the SSO call, and the busy
                    // state is shown. LoginCallback then reports the result to the patient account
                    // manager and the activity.
                    PrefKey.MESSAGING.setBoolean(false)
                    HepApplication.networkManager.secureSSOSignIn(uuid, LoginCallback(accountManager, this.activity))
                } else {
                    LogInstrumentation.d(TAG, "device Auth successful: logging in with ACCESS_CODE")
                    this.activity.beginAccountLoad()
                }
            }

            3 -> {
                val enteredCode = this.activity.enteredAccessCode
                // The entered code becomes the dialog's message, so the confirm button acts on
                // this exact code.
                this.activity.runOnUiThread(AccessCodeAlertRunnable(this.activity, enteredCode, 0))
            }

            // Kind 4 hides the spinner and re-enables the button with its verify label, so the
            // user can submit again.
            4 -> {
                val progressBar = this.activity.findViewById<View>(R.id.progress)!!
                progressBar.visibility = View.GONE
                val button = this.activity.findViewById<View>(R.id.button_next) as Button
                button.isEnabled = true
                button.text = this.activity.getString(R.string.label_verify_access_code)
            }

            // Kind 5 undoes the error state of AccessCodeAlertRunnable: the button and label turn
            // blue, the token boxes get the filled background, and the alert ends hidden.
            5 -> {
                this.activity.hideKeyboard()
                this.activity.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                val button = this.activity.findViewById<View>(R.id.button_next) as Button
                button.setText(R.string.label_verify_access_code)
                this.activity.findViewById<View>(R.id.token_alert)!!.visibility = View.VISIBLE
                button.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorButtonBlue))
                button.setTextColor(ContextCompat.getColor(this.activity, R.color.colorBackground))
                val tokensBlock = this.activity.findViewById<ViewGroup>(R.id.tokens)!!
                val tokenCount = tokensBlock.childCount

                for (i in 0 until tokenCount) {
                    val tokenView = tokensBlock.getChildAt(i) as EditText
                    tokenView.setBackgroundResource(R.drawable.edit_text_full)
                    tokenView.clearFocus()
                }

                this.activity.accessCodeEntryLabel.setTextColor(ContextCompat.getColor(this.activity, R.color.colorTextBlue))
                this.activity.findViewById<View>(R.id.token_alert)!!.visibility = View.GONE
            }

            6 -> {
                this.activity.deviceAuthHelper.showEnableDeviceAuthDialog()
            }

            else -> {
                this.activity.deviceAuthHelper.showRecommendDeviceAuthDialog()
            }
        }

    }
}
