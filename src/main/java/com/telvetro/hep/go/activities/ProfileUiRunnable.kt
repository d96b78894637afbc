/*
 * Carries out one of many small UI actions on ProfileActivity, chosen by actionIndex, packaged as
 * a Runnable so callers can post it to a view or run it on the UI thread;
 * ProfileFocusChangeListener, for example, posts actions 17 and 18 to place the phone cursor. The
 * actions toggle progress indicators, show specific error messages, switch pages, restore button
 * labels, fill fields or open dialogs, all by reading and writing the activity's views and state
 * directly. Indexes not matched by any branch, including 17, end in the else branch, which moves
 * the phone cursor to position 0.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View
import android.widget.Button
import com.telvetro.core.etc.DismissClickListener
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso

/**
 * Runs one of the profile screen's UI actions; actionIndex picks the action.
 */
class ProfileUiRunnable(
    private val activity: ProfileActivity, private val actionIndex: Int
) : Runnable {

    override fun run() {
        when (actionIndex) {
            16 -> {
                // Fills the username and password fields from stored preferences, then calls
                // updateFormState once both are set.
                activity.usernameField?.setText(PrefKey.PATIENT_USERNAME.getString())
                activity.newPasswordField?.setText(PrefKey.PATIENT_PASSWORD.getString())
                activity.updateFormState()
            }
            14 -> activity.deviceAuthPrompt!!.showEnableDeviceAuthDialog()
            15 -> activity.deviceAuthPrompt!!.showRecommendDeviceAuthDialog()
            9 -> {
                // The warning dialog is not cancelable, so the user must choose confirm, handled
                // by ProfileDialogClickListener with action 0, or cancel, handled by
                // DismissClickListener.
                val alertBuilder = androidx.appcompat.app.AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                alertBuilder.setMessage(HepApplication.getResourceString(R.string.alert_delete_all_warning))
                alertBuilder.setCancelable(false)
                alertBuilder.setPositiveButton(HepApplication.getResourceString(R.string.general_alert_confirm), ProfileDialogClickListener(activity, 0))
                alertBuilder.setNegativeButton(HepApplication.getResourceString(R.string.general_alert_cancel),
                    DismissClickListener(activity, 12))
                alertBuilder.create().show()
            }
            13 -> {
                // The spinner and progressView are required, and !! throws if either is missing,
                // while the verify button is optional and only re-enabled when found.
                val spinner = activity.findViewById<ProgressSpinner>(R.id.progressSpinner)!!
                spinner.stopAnimation()
                activity.findViewById<View>(R.id.progressView)!!.visibility = View.INVISIBLE
                val button = activity.findViewById<Button>(R.id.verify_action_button)
                if (button != null) {
                    button.isEnabled = true
                    button.text = HepApplication.getResourceString(R.string.label_verify_identity)
                }
            }
            8 -> {
                // Actions 8, 19, 12 and 1 share this pattern: make errorMessage visible and set
                // one specific message string.
                activity.errorMessage!!.visibility = View.VISIBLE
                activity.errorMessage!!.setText(R.string.login_credentials_invalid)
            }
            11 -> {
                activity.switchPage(ProfilePage.PASSWORD_EXPIRED)
            }
            19 -> {
                activity.errorMessage!!.visibility = View.VISIBLE
                activity.errorMessage!!.setText(R.string.login_account_locked)
            }
            12 -> {
                activity.errorMessage!!.visibility = View.VISIBLE
                activity.errorMessage!!.setText(R.string.login_empty_program)
            }
            0 -> {
                // launchingTerms is set before the terms screen starts; the result comes back to
                // the activity under request code 56486, with user_type 2 in the intent.
                activity.launchingTerms = true
                val termsIntent = Intent(activity, TermsActivity::class.java)
                termsIntent.putExtra("user_type", 2)
                activity.startActivityForResult(termsIntent, 56486)
            }
            5 -> {
                activity.usernameStatus!!.validateInput()
            }
            20 -> {
                // The logo is loaded only when programManager has a non-blank brandLogoUrl and
                // brandLogoView exists; otherwise nothing happens.
                if (!activity.programManager!!.brandLogoUrl.isNullOrBlank() && activity.brandLogoView != null) {
                    Picasso.get().load(activity.programManager!!.brandLogoUrl).into(activity.brandLogoView)
                }
            }
            1 -> {
                activity.errorMessage!!.visibility = View.VISIBLE
                activity.errorMessage!!.setText(R.string.alert_duplicate_email)
            }
            3 -> {
                activity.showAccountPage()
            }
            2 -> {
                // Actions 2 and 4 both submit the form.
                activity.submitForm()
            }
            4 -> {
                activity.submitForm()
            }
            6 -> {
                // Showing the overlay uses ?. and does nothing if progressOverlay is null, while
                // action 21 hides it with !! and throws in that case.
                activity.progressOverlay?.visibility = View.VISIBLE
            }
            21 -> {
                activity.progressOverlay!!.visibility = View.GONE
            }
            7 -> {
                activity.findViewById<View>(R.id.progress)?.visibility = View.INVISIBLE
                // Which button is restored depends on the current page; each found button is
                // re-enabled with its default label, and pages not listed only log an error.
                when (activity.currentPage) {
                    ProfilePage.ACCOUNT_CREATE, ProfilePage.PHONE_VERIFY, ProfilePage.PASSWORD_EXPIRED -> {
                        val button = activity.findViewById<Button>(R.id.verify_action_button)
                        if (button != null) {
                            button.text = activity.getString(R.string.label_verify_identity)
                            button.isEnabled = true
                        }
                    }
                    ProfilePage.SIGN_UP, ProfilePage.PASSWORD_RESET -> {
                        // SIGN_UP and PASSWORD_RESET both end with the create button reading
                        // profile_set_new_password, whereas ACCOUNT_VERIFY uses
                        // profile_create_account.
                        activity.resetCreateButtonState()
                        val createButton = activity.findViewById<Button>(R.id.create_action_button)
                        if (createButton != null) {
                            createButton.text = activity.getString(R.string.profile_set_new_password)
                            createButton.isEnabled = true
                        }
                        activity.hideCreateStep()
                    }
                    ProfilePage.ACCOUNT_VERIFY -> {
                        activity.resetCreateButtonState()
                        val accVerbutton = activity.findViewById<Button>(R.id.create_action_button)
                        if (accVerbutton != null) {
                            accVerbutton.text = activity.getString(R.string.profile_create_account)
                            accVerbutton.isEnabled = true
                        }
                        activity.hideCreateStep()
                    }
                    ProfilePage.LOGIN -> {
                        val loginButton = activity.findViewById<Button>(R.id.button_sign_in)
                        if (loginButton != null) {
                            loginButton.text = activity.getString(R.string.button_sign_in)
                            loginButton.isEnabled = true
                        }
                    }
                    else -> {
                        LogInstrumentation.e(activity.logTag, "unknown page")
                    }
                }
            }
            10 -> {
                // Action 10 only forwards to action 20 through runOnUiThread, so the logo load
                // itself runs on the UI thread whichever thread runs action 10.
                activity.runOnUiThread(ProfileUiRunnable(activity, 20))
            }
            18 -> {
                // Puts the cursor after the existing phone text, used when the phone field gains
                // focus already filled.
                activity.phoneField!!.setSelection(activity.phoneField!!.text.length)
            }
            17 -> {
                // Puts the cursor at the start of the freshly inserted phone mask.
                activity.phoneField!!.setSelection(0)
            }
            else -> {
                activity.phoneField!!.setSelection(0)
            }
        }
    }
}
