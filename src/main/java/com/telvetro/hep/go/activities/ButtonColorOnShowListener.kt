/*
 * Dialog show listener that tints both the negative and positive buttons of the profile activity's
 * alertDialog blue once the dialog is on screen. It reads activity.alertDialog rather than the
 * dialog it is handed, so that field must be assigned before show() runs, or the !! throws.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface
import androidx.core.content.ContextCompat
import com.telvetro.hep.go.R

//override the color after dialog is shown
class ButtonColorOnShowListener(activity: ProfileActivity) : DialogInterface.OnShowListener {
    val activity: ProfileActivity

    override fun onShow(dialog: DialogInterface) {
        activity.alertDialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorButtonBlue))
        activity.alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorButtonBlue))
    }

    init {
        this.activity = activity
    }
}
