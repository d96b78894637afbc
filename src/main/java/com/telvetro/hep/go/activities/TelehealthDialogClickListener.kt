/*
 * Handles a press in TelehealthActivity dialogs, where kind picks the action: 0 and 2 open app
 * settings, 1 and 3 clear telehealthCall.workingOnPermissions, 4 finishes the activity and 5 hangs
 * up. Any other kind requests the media permissions again. The pressed button (which) is ignored.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class TelehealthDialogClickListener(val activity: TelehealthActivity, val kind: Int) :
    DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, which: Int) {
    when (kind) {
      0 -> {
        di.dismiss()
        activity.openAppSettings()
      }
      1 -> {
        activity.telehealthCall.workingOnPermissions = false
        di.dismiss()
      }
      2 -> {
        di.dismiss()
        activity.openAppSettings()
      }
      3 -> {
        activity.telehealthCall.workingOnPermissions = false
        di.dismiss()
      }
      4 -> {
        di.dismiss()
        activity.finish()
      }
      5 -> {
        // cancel is used here instead of dismiss, so any cancel listener on the dialog also runs
        // before it closes.
        di.cancel()
        LogInstrumentation.e(activity.logTag, "GOT it clicked, end call")
        activity.hangUp()
      }
      else -> {
        // Any kind above 5, or a negative kind, ends up here.
        di.dismiss()
        // ask for the media permissions again
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(*activity.mediaPermissions),
            56491
        )
      }
    }
  }
}
