/*
 * Formats the profile phone field as the user types, in the form "(555) 123-4567". Each change
 * strips the text to its digits and rebuilds it, with at most ten digits kept. It puts a
 * placeholder in the field when no digits are left. It stores the formatted length in the
 * activity's previousPhoneLength to detect deletions on the next change. Its own setText call
 * re-enters onTextChanged, and the updating flag sends that nested call to the cursor-moving
 * branch.
 */
package com.telvetro.hep.go.activities

import android.text.Editable
import android.text.TextWatcher

import androidx.core.content.ContextCompat

import com.telvetro.hep.go.R

import java.util.regex.Pattern

import kotlin.math.min

// This is custom watcher/formatter to auto-format
// a user's phone number
class PhoneNumberTextWatcher(val activity: ProfileActivity) : TextWatcher {
    /**
     * True only while this watcher writes the field itself, so the nested onTextChanged does not
     * format again.
     */
    var updating = false

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        if (!updating && charSequence.length > 0) {
            val val1 = charSequence.toString()
            // A shorter text than last time means a character was deleted.
            val val2 = this.activity.previousPhoneLength > val1.length
            var updatedVal1: String

            // Deleting past a separator also drops the digit before it. "(555) 123-" becomes
            // "(555) 123" (9 chars), which is cut to "(555) 12". "(555) " becomes "(555)" (5
            // chars), which is cut to "(55".
            if (val2 && val1.length == 9) {
                updatedVal1 = val1.substring(0, 8)
            } else if (val2 && val1.length == 5) {
                updatedVal1 = val1.substring(0, 3)
            } else {
                // Digits are rebuilt in groups 3-3-4. "555123456789" gives "(555) 123-4567",
                // because digits past the tenth are dropped.
                val pattern = Pattern.compile("[^\\d]")
                val tempVal1 = pattern.matcher(val1).replaceAll("")
                val builder = StringBuilder()
                val i9 = tempVal1.length
                if (i9 == 0) {
                    updatedVal1 = builder.toString()
                } else {
                    builder.append("(")
                    if (i9 < 3) {
                        updatedVal1 = builder.append(tempVal1).toString()
                    } else {
                        builder.append(tempVal1, 0, 3)
                        builder.append(") ")
                        when {
                            i9 == 3 -> {
                                updatedVal1 = builder.toString()
                            }
                            i9 < 6 -> {
                                updatedVal1 = builder.append(tempVal1.substring(3)).toString()
                            }
                            else -> {
                                builder.append(tempVal1, 3, 6)
                                builder.append("-")
                                updatedVal1 = when (i9) {
                                    6 -> {
                                        builder.toString()
                                    }
                                    else -> builder.append(tempVal1, 6, min(i9, 10)).toString()
                                }
                            }
                        }
                    }
                }
            }

            // Text with no digits, such as the placeholder after a deletion, gets the placeholder
            // again, in light grey. ProfileUiRunnable kind 22 is then posted 50 ms later.
            if (updatedVal1.length > 0) {
                activity.phoneField!!.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark87))
            } else {
                this.activity.phoneField!!.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark26))
                this.activity.phoneField!!.postDelayed(ProfileUiRunnable(activity, 22), 50L)
                updatedVal1 = "(###) ###-####"
            }

            // The stored length is that of the text written, so after the placeholder it is 14.
            // Typing "5" there gives "(###) ###-####5", which becomes "(5".
            activity.previousPhoneLength = updatedVal1.length
            this.updating = true
            activity.phoneField!!.setText(updatedVal1)
            this.updating = false
        } else {
            // This runs during the nested call and for empty text, and moves the cursor to the
            // end.
            activity.phoneField!!.setSelection(activity.phoneField!!.text.length)
        }

        // This also runs on the nested call, so the save button is updated twice for one formatted
        // change.
        activity.updateSaveButton()
    }

    override fun afterTextChanged(editable: Editable) {

    }
}
