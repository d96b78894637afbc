/*
 * Handles focus changes for each field of the profile form, with fieldIndex selecting which
 * field's rules apply. Gaining focus generally puts that field's status view into editing mode,
 * clears other errors through the activity and scrolls the field into view. Losing focus hides the
 * keyboard, often runs normalizeField, and then either flags the status with validateInput or
 * showError, or resets it. Every view and status object is reached through the ProfileActivity
 * passed in, and the !! accesses throw if those have not been set before focus events arrive. For
 * the two password fields, leaving them with acceptable input calls submitNewPassword.
 */
package com.telvetro.hep.go.activities

import android.app.DatePickerDialog
import android.view.View
import androidx.core.content.ContextCompat
import com.telvetro.hep.go.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Validates one profile form field when it gains or loses focus; fieldIndex picks the field.
 */
class ProfileFocusChangeListener(
    private val activity: ProfileActivity, private val fieldIndex: Int
) : View.OnFocusChangeListener {

    /**
     * Each branch pairs a focus-gained path with a focus-lost path; fieldIndex values not listed,
     * such as 10, fall through to the birth date handling in the else branch.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (fieldIndex) {
            0 -> {
                if (hasFocus) {
                    activity.accessCodeStatus!!.showEditing()
                    // The hint is hidden while editing and shown again on blur only if the code
                    // has the wrong length.
                    activity.accessCodeHint!!.visibility = View.GONE
                    activity.clearOtherErrors()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    val accessCode = activity.accessCodeField!!.text.toString()
                    // Only the length is checked: exactly 8 characters passes, so "1234567" (7) or
                    // "123456789" (9) both mark the field invalid and show the hint.
                    if (accessCode.length != 8) {
                        activity.accessCodeStatus!!.validateInput()
                        activity.accessCodeHint!!.visibility = View.VISIBLE
                    } else {
                        activity.accessCodeStatus!!.resetState()
                        activity.accessCodeHint!!.visibility = View.GONE
                    }
                }
            }
            8 -> {
                if (hasFocus) {
                    activity.emailStatus!!.showEditing()
                    activity.clearOtherErrors()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    // normalizeField is applied to the field before its value is read for the
                    // checks below.
                    ProfileActivity.normalizeField(activity.emailField)
                    val username = com.google.firebase.installations.local.d.b(activity.emailField)
                    var isValidInput = username != null && username.length >= 5
                    if (isValidInput) {
                        // matches() requires emailPattern to cover the whole string, not just part
                        // of it.
                        isValidInput = activity.emailPattern.matcher(username).matches()
                    }
                    if (!isValidInput) {
                        activity.emailStatus!!.validateInput()
                    } else {
                        activity.emailStatus!!.resetState()
                    }
                }
            }
            9 -> {
                if (hasFocus) {
                    activity.phoneStatus!!.showEditing()
                    // An empty field is filled with the 14-character mask "(###) ###-####" in
                    // colorTextDark26 so the expected format is visible.
                    if (activity.phoneField!!.text.isEmpty()) {
                        activity.phoneField!!.setText("(###) ###-####")
                        activity.phoneField!!.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark26))
                        // Cursor placement is posted 50 ms later rather than done here: action 17
                        // puts the cursor at the start of the new mask, while action 18 moves it
                        // to the end of existing text.
                        v.postDelayed(ProfileUiRunnable(activity, 17), 50)
                    } else {
                        v.postDelayed(ProfileUiRunnable(activity, 18), 50)
                    }
                    activity.clearOtherErrors()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    val phone = activity.phoneField!!.text.toString()

                    // Any remaining '#' means the mask was never fully filled in, so the field is
                    // emptied and its status reset instead of flagged; a blank phone number is not
                    // treated as an error here.
                    if (phone.contains("#")) {
                        activity.phoneField!!.setText("")
                        activity.phoneStatus!!.resetState()
                    } else if (activity.phoneField!!.text.length != 14) {
                        // incomplete phone#
                        activity.phoneStatus!!.validateInput()
                    } else {
                        // Reached only when no '#' remains and the length is exactly 14, the
                        // length of "(###) ###-####" (1+3+1+1+3+1+4).
                        activity.phoneStatus!!.resetState()
                    }
                }
            }
            6 -> {
                if (hasFocus) {
                    activity.answerStatus!!.showEditing()
                    activity.clearOtherErrors()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    ProfileActivity.normalizeField(activity.answerField)
                    // After normalizeField, only an empty answer is rejected; any non-empty text
                    // passes.
                    if (activity.answerField!!.text.isEmpty()) {
                        activity.answerStatus!!.validateInput()
                    } else {
                        activity.answerStatus!!.resetState()
                    }
                }
            }
            7 -> {
                if (hasFocus) {
                    activity.answer2Status!!.showEditing()
                    activity.clearOtherErrors()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    ProfileActivity.normalizeField(activity.answer2Field)
                    // Same rule as the first answer field, applied to answer2Field and
                    // answer2Status.
                    if (activity.answer2Field!!.text.isEmpty()) {
                        activity.answer2Status!!.validateInput()
                    } else {
                        activity.answer2Status!!.resetState()
                    }
                }
            }
            1 -> {
                if (hasFocus) {
                    // Unlike most fields, focusing here hides the shared errorMessage directly
                    // rather than calling clearOtherErrors.
                    activity.errorMessage!!.visibility = View.GONE
                    activity.usernameStatus!!.showEditing()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    ProfileActivity.normalizeField(activity.usernameField)
                    // The username is not checked on blur in this branch; its status is always
                    // reset, unlike fieldIndex 3, which flags an empty username.
                    activity.usernameStatus!!.resetState()
                }
            }
            2 -> {
                if (hasFocus) {
                    activity.errorMessage!!.visibility = View.GONE
                    activity.newPasswordStatus!!.showEditing()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    // No check is made on blur here; fieldIndex 4 is the branch that rejects an
                    // empty new password or submits it.
                    activity.newPasswordStatus!!.resetState()
                }
            }
            5 -> {
                if (hasFocus) {
                    activity.confirmPasswordStatus!!.showEditing()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    val confirmValue = com.google.firebase.installations.local.d.b(activity.passwordToMatch)

                    val isMatch = confirmValue.equals(activity.newPasswordField!!.text.toString())

                    // A mismatch shows the profile_password_must_match error on the confirm field;
                    // only a match submits the new password, so leaving this field can start
                    // submission.
                    if (!isMatch) {
                        activity.confirmPasswordStatus!!.showError(activity.getString(R.string.profile_password_must_match))
                    } else {
                        activity.submitNewPassword()
                    }
                }
            }
            3 -> {
                if (hasFocus) {
                    activity.usernameStatus!!.showEditing()
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    ProfileActivity.normalizeField(activity.usernameField)
                    if (activity.usernameField!!.text.isEmpty()) {
                        activity.usernameStatus!!.validateInput()
                    } else {
                        activity.usernameStatus!!.resetState()
                    }
                }
            }
            4 -> {
                if (hasFocus) {
                    activity.newPasswordStatus!!.showEditing()
                    // findViewById returns null if the requirements view is not in the current
                    // layout, hence the ?. on the next line.
                    val requirementsView = activity.findViewById<View>(R.id.profile_password_requirements)
                    requirementsView?.visibility = View.VISIBLE
                    activity.scrollTo(v)
                } else {
                    activity.hideKeyboard(v)
                    // Leaving the new password field with text submits it right away; an empty
                    // field is only flagged.
                    if (activity.newPasswordField!!.text.isEmpty()) {
                        activity.newPasswordStatus!!.validateInput()
                    } else {
                        activity.submitNewPassword()
                    }
                }
            }
            else -> {
                if (hasFocus) {
                    activity.clearOtherErrors()
                    // The picker opens at the date already in the field, parsed with the pattern "
                    // MMMM d, yyyy" in Locale.US, leading space included; an empty field or text
                    // that fails to parse falls back to today.
                    val userDate = Calendar.getInstance()

                    val dateText = com.google.firebase.installations.local.d.b(activity.birthDateField)

                    if (dateText.isEmpty()) {
                        userDate.time = Date()
                    } else {
                        try {
                            val format = SimpleDateFormat(" MMMM d, yyyy", Locale.US)
                            userDate.time = format.parse(dateText)
                        } catch (e: ParseException) {
                            userDate.time = Date()
                        }
                    }
                    val startingDate = GregorianCalendar(1980, 0, 1)
                    val minDate = GregorianCalendar(1900, 0, 1)
                    val maxDate = GregorianCalendar(2100, 0, 1)

                    // Rebuilding from year, month and day drops the time of day from the parsed or
                    // current date.
                    val currentDate = GregorianCalendar(
                        userDate.get(Calendar.YEAR),
                        userDate.get(Calendar.MONTH),
                        userDate.get(Calendar.DAY_OF_MONTH)
                    )

                    if (maxDate.time.time <= minDate.time.time) {
                        throw IllegalArgumentException("Max date is not after Min date")
                    }

                    // The activity serves both as the date-set listener here and as the cancel
                    // listener below, so the chosen or cancelled date is handled by
                    // ProfileActivity.
                    activity.datePickerDialog = DatePickerDialog(
                        activity, activity, currentDate.get(Calendar.YEAR),
                        currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)
                    )
                    activity.datePickerDialog!!.setOnCancelListener(activity)
                    // The picker is limited to 1900-01-01 through 2100-01-01; GregorianCalendar
                    // months are zero-based, so 0 is January.
                    activity.datePickerDialog!!.datePicker.minDate = minDate.timeInMillis
                    activity.datePickerDialog!!.datePicker.maxDate = maxDate.timeInMillis
                    activity.alertDialog = activity.datePickerDialog

                    // ButtonColorOnShowListener is attached before show() so it is in place when
                    // the dialog first appears.
                    activity.datePickerDialog!!.setOnShowListener(ButtonColorOnShowListener(activity))
                    activity.datePickerDialog!!.show()
                } else {
                    // On blur only a null or empty text is flagged; a filled date is not
                    // re-validated here.
                    if (activity.birthDateField!!.text == null || activity.birthDateField!!.text.isEmpty()) {
                        activity.birthDateStatus!!.validateInput()
                    }
                }
            }
        }
    }
}
