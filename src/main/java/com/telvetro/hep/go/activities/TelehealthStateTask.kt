/*
 * Applies one UI change to a TelehealthActivity when run, chosen by the integer code given at
 * construction. Because it touches views and shows dialogs, it has to run on the activity's main
 * thread. Some codes rearrange the clinician and self video views, or tear them down when the
 * clinician leaves. Others show modal dialogs whose buttons hand their own codes to
 * TelehealthDialogClickListener, or toggle the consent overlay and the waiting-room message. The
 * pre-permissions dialog is kept in activity.dialog, which the fallback branch later dismisses.
 */
package com.telvetro.hep.go.activities

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R

class TelehealthStateTask(val activity: TelehealthActivity, val code: Int) : Runnable {
    override fun run() {
        // Codes 0 to 10 each have a branch; any other value falls through to the final else.
        when (code) {
            0 -> {
                activity.moveClinicianToMain()
                // With chat closed, the self view is shown and the audio-only group marks a
                // missing clinician video. With chat open, only the clinician thumbnail
                // placeholder is shown for that case.
                if (!activity.isChatOpen()) {
                    activity.telehealthCall.showPublisherView()
                    if (!activity.hasClinicianVideo) {
                        activity.clinicianAudioOnlyGroup.visibility = View.VISIBLE
                    }
                } else if (!activity.hasClinicianVideo) {
                    activity.clinicianThumbnailDisabled.visibility = View.VISIBLE
                }
                activity.telehealthCall.showClinicianView()
            }
            1 -> {
                // disconnected dialog
                val builder3 = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                val message3 = activity.getString(R.string.telehealth_error_disconnected_message)
                builder3.setMessage(message3)
                builder3.setTitle(R.string.telehealth_error_disconnected_title)
                // The dialog is not cancelable, so the only way out is the button, which hands
                // code 5 to TelehealthDialogClickListener.
                builder3.setCancelable(false)
                builder3.setNegativeButton(
                    HepApplication.getResourceString(R.string.general_got_it),
                    TelehealthDialogClickListener(activity, 5)
                )
                activity.permissionDialog = builder3.create()
                // The dialog is kept in permissionDialog even when it is not shown. Showing is
                // skipped while the activity is finishing, since showing a dialog for a finishing
                // activity can fail with a bad window token.
                if (!activity.isFinishing()) {
                    activity.permissionDialog!!.show()
                }
            }
            2 -> {
                // pre-permissions dialog
                val builder5 = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                // Passing null as the parent means the root layout attributes in the inflated XML
                // are not applied.
                builder5.setView(activity.getLayoutInflater().inflate(R.layout.dialog_prepermissions_dialog, null))
                    .setPositiveButton(
                        activity.getString(R.string.telehealth_dialog_got_it),
                        TelehealthDialogClickListener(activity, 6)
                    )
                activity.dialog = builder5.create()
                // Cancel is turned off on the created dialog, so only its button (code 6) or the
                // fallback branch's dismiss closes it.
                activity.dialog!!.setCancelable(false)
                activity.dialog!!.show()
            }
            3 -> {
                // microphone permission dialog
                val builder = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                val message = activity.getString(R.string.telehealth_mic_permissions_body)
                builder.setMessage(message)
                builder.setTitle(R.string.telehealth_mic_permissions_title)
                builder.setCancelable(false)
                // The settings and cancel buttons pass codes 0 and 1. This dialog is not stored on
                // the activity, so the fallback branch cannot dismiss it.
                builder.setPositiveButton(
                    activity.getString(R.string.telehealth_permissions_to_settings),
                    TelehealthDialogClickListener(activity, 0)
                )
                builder.setNegativeButton(
                    activity.getString(R.string.telehealth_permissions_cancel),
                    TelehealthDialogClickListener(activity, 1)
                )
                builder.create()
                builder.show()
            }
            4 -> {
                // Code 4 swaps the consent loading overlay for the waiting-room message; the
                // fallback branch hides that message again.
                activity.consentLoadingSpinner.stopAnimation()
                activity.consentLoadingOverlay.visibility = View.GONE
                activity.waitingRoomMessage.visibility = View.VISIBLE
            }
            5 -> {
                // Code 5 restores the call view after shared video. Unlike code 0, the self
                // placeholder depends on hasSelfCamera, and the audio-only group is shown whenever
                // the clinician has no video, whether chat is open or not.
                activity.hideSharedVideo()
                activity.moveClinicianToMain()
                if (!activity.isChatOpen()) {
                    activity.telehealthCall.showPublisherView()
                    if (!activity.hasSelfCamera) {
                        activity.publisherThumbnailDisabled.visibility = View.VISIBLE
                    }
                }
                activity.telehealthCall.showClinicianView()
                if (!activity.hasClinicianVideo) {
                    activity.clinicianAudioOnlyGroup.visibility = View.VISIBLE
                }
            }
            6 -> {
                // camera permission dialog
                val builder2 = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                val message2 = activity.getString(R.string.telehealth_camera_permissions_body)
                builder2.setMessage(message2)
                builder2.setTitle(R.string.telehealth_camera_permissions_title)
                builder2.setCancelable(false)
                builder2.setPositiveButton(
                    activity.getString(R.string.telehealth_permissions_to_settings),
                    TelehealthDialogClickListener(activity, 2)
                )
                builder2.setNegativeButton(
                    activity.getString(R.string.telehealth_permissions_cancel),
                    TelehealthDialogClickListener(activity, 3)
                )
                builder2.create()
                builder2.show()
            }
            7 -> {
                // join error dialog
                val builder4 = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                val message4 = activity.getString(R.string.telehealth_unknown_join_error_body)
                builder4.setMessage(message4)
                builder4.setTitle(R.string.telehealth_unknown_join_error_title)
                builder4.setCancelable(false)
                // The single button hands code 4 to TelehealthDialogClickListener.
                builder4.setPositiveButton(
                    activity.getString(R.string.telehealth_dialog_got_it),
                    TelehealthDialogClickListener(activity, 4)
                )
                builder4.create()
                builder4.show()
            }
            8 -> {
                val alertMessage = activity.getString(R.string.telehealth_bandwidth_warning)
                activity.showToast(alertMessage)
            }
            9 -> {
                activity.animateButtonsAway()
            }
            10 -> {
                // clinician left the call
                if (!activity.isFinishing()) {
                    if (activity.sharedVideoLayout.getVisibility() == View.VISIBLE) {
                        activity.hideSharedVideo()
                    }
                    if (activity.sharedScreenPending) {
                        activity.sharedScreenPending = false
                    }

                    activity.clinicianGoneBanner.visibility = View.VISIBLE
                    activity.closeChat()
                    activity.telehealthChatButton.visibility = View.GONE
                    // The subscriber views are removed, then the subscriber is unsubscribed from
                    // the session and dropped. The session must be non-null, or the !! throws.
                    activity.subscriberContainer.removeAllViews()
                    val telehealthCall = activity.telehealthCall
                    telehealthCall.session!!.unsubscribe(telehealthCall.clinicianSubscriber)
                    telehealthCall.clinicianSubscriber = null
                    // Every thumbnail container and placeholder is emptied or hidden, leaving the
                    // gone banner as the clinician's only state on screen.
                    activity.publisherThumbnailContainer.removeAllViews()
                    activity.clinicianThumbnailContainer.removeAllViews()
                    activity.clinicianThumbnailContainer.visibility = View.INVISIBLE
                    activity.clinicianThumbnailDisabled.visibility = View.INVISIBLE
                    activity.clinicianAudioOnlyGroup.visibility = View.INVISIBLE
                    activity.publisherThumbnailContainer.visibility = View.INVISIBLE
                    activity.publisherThumbnailDisabled.visibility = View.INVISIBLE
                }
            }
            else -> {
                // Dismisses only a dialog that exists and is showing, such as the pre-permissions
                // dialog that code 2 stores.
                if (activity.dialog != null && activity.dialog!!.isShowing) {
                    activity.dialog!!.dismiss()
                }
                activity.waitingRoomMessage.visibility = View.GONE
            }
        }
    }
}
