/*
 * Sends edits in the profile form's fields to the ProfileActivity check for that field, chosen by
 * kind. Kind 2 also hides the error message on every change. The other kinds act after the text
 * has changed, and every kind path ends in a validation call or updateSaveButton.
 */
package com.telvetro.hep.go.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.google.firebase.installations.local.d
import com.telvetro.core.network.PasswordFailure

class ProfileTextWatcher(val activity: ProfileActivity, val kind: Int) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        when (kind) {
            2 -> activity.errorMessage!!.visibility = View.GONE
        }

    }

    override fun afterTextChanged(editable: Editable) {

        when (kind) {
            0 -> {
                // Keep at most 8 characters
                if (activity.accessCodeField!!.text.length > 8) {
                    activity.accessCodeField!!.setText(activity.accessCodeField!!.text.toString().substring(0, 8))
                    // The input popup is dismissed and the field loses focus once the code is cut
                    // to length.
                    activity.inputPopup!!.dismiss()
                    activity.inputPopupContainer!!.visibility = View.GONE
                    activity.accessCodeField!!.clearFocus()
                }
                activity.updateSaveButton()
            }

            1 -> {
                val resultedFirstPassword = activity.newPasswordField
                if (resultedFirstPassword != null && resultedFirstPassword.text != null) {
                    // A PasswordFailure is built from the result of d.b on the new-password field
                    // and shown on the UI thread. validatePassword then runs right away.
                    val resultedPw1 = PasswordFailure(d.b(activity.newPasswordField))
                    activity.runOnUiThread { activity.showPasswordFailure(resultedPw1) }
                }
                activity.validatePassword()
            }

            2 -> activity.validateInput()

            3 -> activity.validatePasswordMatch()

            // Kind 4 checks both the password and whether it matches.
            4 -> {
                activity.validatePassword()
                activity.validatePasswordMatch()
            }

            else -> activity.updateSaveButton()
        }

    }

}
