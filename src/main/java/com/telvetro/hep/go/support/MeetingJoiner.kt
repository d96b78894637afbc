/*
 * Decides what to do with a telehealth meeting reported for the patient on the home screen. The
 * homeActivity field must be set before joinMeeting is called. If it is missing, or the meeting is
 * missing, has no id or is already joined, the home activity is told no conferences were found.
 * Otherwise the meeting id is kept in the activity's pendingValue, and the call is either started
 * at once, prompted for, or handed to the exercises screen.
 */
package com.telvetro.hep.go.support

import android.app.Dialog
import android.content.Intent
import androidx.fragment.app.Fragment
import com.telvetro.hep.go.activities.HomeActivity
import com.telvetro.hep.go.activities.HomeActivityTask
import com.telvetro.hep.go.activities.TelehealthActivity
import com.telvetro.hep.go.network.json.telehealth.TelehealthMeeting
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Handles a telehealth meeting found for the patient: opens the call right away or prompts to join it
 */
class MeetingJoiner() {
    var homeActivity: HomeActivity? = null
    var meetingId: String? = null
    var providerName: String? = null

    fun joinMeeting(meeting: TelehealthMeeting?) {
        if (meeting == null || homeActivity == null || meeting.getMeetingId() == null || meeting.isInMeeting()) {
            if (meeting != null && homeActivity != null && meeting.isInMeeting()) {
                LogInstrumentation.w(TAG, "found meeting but isInMeeting=true")
            }
            homeActivity?.onNoConferencesFound()
            return
        }
        meetingId = meeting.getMeetingId()
        providerName = meeting.getProviderName()
        if (meetingId == null) {
            LogInstrumentation.e(TAG, "error, found meeting but missing meetingId")
            homeActivity!!.onNoConferencesFound()
            return
        }
        LogInstrumentation.d(TAG, "found meeting to join meeting=" + meetingId + ", provider=" + providerName)

        val activity = homeActivity!!
        val joinId = meetingId!!
        // Cancel any pending init alert
        val alertManager = activity.initAlertManager
        // Any pending init alert handle is cancelled and the slot is cleared before the meeting is
        // acted on.
        val alertTask = alertManager.current as DialogHandle?
        alertTask?.cancel()
        alertManager.current = null
        activity.pendingValue = joinId
        // When a join was already requested, the flag is reset and TelehealthActivity starts
        // directly with the id under "meeting_id".
        if (activity.conferenceJoinPending) {
            activity.conferenceJoinPending = false
            val intent = Intent(activity, TelehealthActivity::class.java)
            intent.putExtra("meeting_id", activity.pendingValue)
            activity.startActivity(intent)
            return
        }
        // This compares case-sensitively with the last acknowledged id. A stored null never
        // matches, so a meeting that was never acknowledged takes the prompt path.
        if (!joinId.equals(PrefKey.V1_LAST_ACKNOWLEDGED_MEETING_ID.getString(), false)) {
            if (!activity.isFinishing) {
                val meetingDialog: Dialog? = activity.secondaryAlertDialog
                // Task 6 is posted only when neither the secondary nor the primary dialog is
                // showing; otherwise the meeting is only logged.
                if (meetingDialog == null || !meetingDialog.isShowing) {
                    val alertDialog: Dialog? = activity.primaryAlertDialog
                    if (alertDialog == null || !alertDialog.isShowing) {
                        activity.runOnUiThread(HomeActivityTask(activity, 6))
                        return
                    }
                }
                LogInstrumentation.d(activity.logTag, "some dialog already presented")
            }
        } else {
            // Meeting already acknowledged
            val fragment: Fragment? = activity.exercisesFragment
            // An acknowledged meeting posts task 7 only while the exercises fragment is visible.
            if (fragment != null && fragment.isVisible) {
                activity.runOnUiThread(HomeActivityTask(activity, 7))
            }
        }
    }

    companion object {
        @JvmField
        val TAG = MeetingJoiner::class.java.simpleName
    }
}
