/*
 * Handles a patient verification response for ProfileActivity. A true status posts the follow-up
 * profile action with the returned username, a false one posts two UI updates, and a generic error
 * shows the activity's error.
 */
package com.telvetro.hep.go.support

import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.activities.ProfileActionRunnable
import com.telvetro.hep.go.activities.ProfileActivity
import com.telvetro.hep.go.activities.ProfileUiRunnable
import com.telvetro.hep.go.network.json.v3.patients.JsonVerifyPatient
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response

/**
 * Handles the response of a patient verification request.
 */
class VerifyPatientCallback(val activity: ProfileActivity) : NetworkErrorHandler<Any>() {

    override fun success(response: Response<Any>) {
        val tag = activity.logTag
        val resp = response.body() as JsonVerifyPatient
        if (resp.status) {
            val username = resp.username
            // A null access code or username throws here, before any action is posted.
            val accessCode = activity.accessCode!!
            LogInstrumentation.d(tag, "user verified for accesscode:$accessCode")
            activity.runOnUiThread(ProfileActionRunnable(activity, username!!, 1))
        } else {
            // Runnables 13 and 6 are posted in that order, and the UI thread runs them in the same
            // order.
            activity.runOnUiThread(ProfileUiRunnable(activity, 13))
            activity.runOnUiThread(ProfileUiRunnable(activity, 6))
            LogInstrumentation.w(tag, "Verify failed")
        }
    }

    override fun genericError(type: ErrorType, message: String?) {
        activity.showError()
    }


}
