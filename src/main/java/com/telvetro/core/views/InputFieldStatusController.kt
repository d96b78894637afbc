/*
 * Drives the look of one labelled input field made of a label, the EditText and an error line.
 * Each state method restyles the three views together: resetState gives the neutral look,
 * showEditing the focused look, and showError and validateInput the error look. While the field is
 * empty, the label is hidden and the hint appears inside the EditText. Once it has text, the label
 * shows and the hint is cleared, so the words never appear twice. The constructor sets the label
 * text and calls resetState, so the views start in a consistent state.
 */
package com.telvetro.core.views

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.ProfileActivity

class InputFieldStatusController(
        val label: TextView,
        val inputEditText: EditText,
        val errorView: TextView,
        val activity: ProfileActivity,
        val hintResId: Int,
        val invalidMessageResId: Int,
        val emptyMessageResId: Int
) {

    init {
        this.label.setText(hintResId)
        // A zero resource id means the field has no error line, so the error view is hidden.
        // Nothing in this class makes it visible again.
        if (invalidMessageResId == 0) {
            errorView.visibility = View.GONE
        }
        this.resetState()
    }

    fun showError(errorMessage: String?) {
        showLabel()
        // Label color
        label.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark54))
        // Field background
        inputEditText.background = ContextCompat.getDrawable(activity, R.drawable.mb_edit_bg_error)
        // Text color
        inputEditText.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark87))
        // Error text color
        errorView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRed))
        // Unlike validateInput, this takes ready text from the caller. A null message leaves the
        // error line blank.
        errorView.text = errorMessage // error message
    }

    fun validateInput() {
        val inputText = inputEditText.text
        if (inputText != null && inputText.isNotEmpty()) {
            showLabel()
            // Label color
            label.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark54))
            // Zero ids are skipped, which leaves whatever error text was set before in place.
            if (invalidMessageResId != 0) {
                errorView.text = activity.resources.getString(invalidMessageResId)
            }
            inputEditText.background = ContextCompat.getDrawable(activity, R.drawable.mb_edit_bg_error)
            inputEditText.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark87))
            errorView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRed))
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout, so the field does
            // not jump when the label comes back.
            label.visibility = View.INVISIBLE
            inputEditText.setHint(hintResId)
            if (emptyMessageResId != 0) {
                errorView.text = activity.resources.getString(emptyMessageResId)
            }
            inputEditText.background = ContextCompat.getDrawable(activity, R.drawable.mb_edit_bg_error)
            inputEditText.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark87))
            errorView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRed))
        }
    }

    fun showEditing() {
        showLabel()
        // Color
        label.setTextColor(ContextCompat.getColor(activity, R.color.colorTextBlue))
        // Field background
        inputEditText.background = ContextCompat.getDrawable(activity, R.drawable.mb_edit_bg_edit)
        // Text color
        inputEditText.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark87))
        // Clear error message
        errorView.text = ""

        // Focus is requested after the restyling, so the field that looks active is also the one
        // taking input.
        inputEditText.requestFocus()
    }

    fun showLabel() {
        label.visibility = View.VISIBLE
        // Clearing the hint stops the same words from showing both in the label and inside the
        // field.
        inputEditText.hint = null
    }

    fun resetState() {
        val currentText = inputEditText.text
        if (currentText != null && currentText.isNotEmpty()) {
            showLabel()
            // Color
            label.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark54))
            // Text color
            inputEditText.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDark87))
        } else {
            label.visibility = View.INVISIBLE
            inputEditText.setHint(hintResId)
        }
        // Background
        inputEditText.background = ContextCompat.getDrawable(activity, R.drawable.mb_edit_bg_normal)
        // Clear error message
        errorView.text = ""
    }
}
