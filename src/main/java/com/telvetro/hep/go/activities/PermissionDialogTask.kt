/*
 * Runnable that builds and shows an alert on the given activity, meant to be posted to its UI
 * thread. Kind 0 builds a permission prompt with a button that goes to settings through
 * NoConnectionDialogListener and a dismiss button; any other kind builds a plain message with a
 * single OK button. Either way the dialog is stored in activity.currentDialog before it is shown.
 */
package com.telvetro.hep.go.activities

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.core.etc.DismissClickListener
import androidx.appcompat.app.AlertDialog

class PermissionDialogTask(activity: HepGoActivity, message: String?, title: String?, kind: Int) : Runnable {
    val activity: HepGoActivity
    val title: String?
    val message: String?
    val kind: Int

    init {
        this.activity = activity
        this.title = title
        this.message = message
        this.kind = kind
    }

    override fun run() {
        val builder: AlertDialog.Builder
        when (kind) {
            // Both buttons are wired here; only the positive one uses NoConnectionDialogListener
            // with kind 1, the negative one only dismisses.
            0 -> {
                builder = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(HepApplication.getResourceString(R.string.telehealth_permissions_to_settings), NoConnectionDialogListener(activity, 1)).setNegativeButton(HepApplication.getResourceString(R.string.general_got_it), DismissClickListener(6))
                activity.currentDialog = builder.create()
                // Showing a dialog over a finishing activity can fail with a window-token error,
                // so the show is skipped then, though currentDialog still holds the created
                // dialog.
                if (!activity.isFinishing) {
                    activity.currentDialog!!.show()
                }
            }
            else -> {
                builder = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(HepApplication.getResourceString(R.string.general_ok), DismissClickListener(4))
                activity.currentDialog = builder.create()
                if (!activity.isFinishing) {
                    activity.currentDialog!!.show()
                }
            }
        }
    }
}
