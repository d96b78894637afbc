/*
 * Handles a telehealth call's meeting responses; mode picks the request: 1 joins by meeting id, 2
 * by room id, and 0 only fetches details. Both join modes feed a non-null
 * TelehealthJoinMeetingResponse into the session and then connect. They report a missing body or a
 * generic error through the session activity's handleJoinError. Details mode copies patient and
 * provider fields onto the session and saves the patient fields as the last conference data.
 */
package com.telvetro.hep.go.support

import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.network.json.telehealth.TelehealthJoinMeetingResponse
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response

// Joining via meetingId, or roomId, or just fetching details
class TelehealthMeetingCallback(val session: TelehealthCall, val mode: Int) : NetworkErrorHandler<Any>() {
    override fun success(response: Response<Any>) {
        when (mode) {
            // processJoinResponse runs before connect, so the session already holds the join data
            // when it connects.
            1 -> {
                if (response.body() != null) {
                    LogInstrumentation.d("MB-TelehealthCall", "SUCCESS - joined via meetingId:" + response.body())
                    val joinMeetingResponse = response.body() as TelehealthJoinMeetingResponse
                    session.processJoinResponse(joinMeetingResponse)
                    session.connect()
                } else {
                    LogInstrumentation.e("MB-TelehealthCall", "Error joining meeting: empty response body")
                    session.activity.handleJoinError()
                }
            }
            2 -> {
                if (response.body() != null) {
                    LogInstrumentation.d("MB-TelehealthCall", "SUCCESS - joined via roomId:" + response.body())
                    val joinMeetingResponse = response.body() as TelehealthJoinMeetingResponse
                    session.processJoinResponse(joinMeetingResponse)
                    session.connect()
                } else {
                    LogInstrumentation.e("MB-TelehealthCall", "Error joining meeting: empty response body")
                    session.activity.handleJoinError()
                }
            }
            0 -> {
                if (response.body() != null) {
                    LogInstrumentation.d("MB-TelehealthCall", "got meeting details for meetingId=" + session.meetingId)
                    val joinMeetingResponse = response.body() as TelehealthJoinMeetingResponse
                    // Each patient field replaces its session field only when non-null: first name
                    // goes to pendingSignalData, last name to pendingStreamId, phone to
                    // clinicianStreamId, email to pendingStreamType and access code to
                    // pendingJoinError.
                    if (joinMeetingResponse.getPatient() != null) {
                        if (joinMeetingResponse.getPatient().getFirstName() != null) {
                            session.pendingSignalData = joinMeetingResponse.getPatient().getFirstName()
                        }
                        if (joinMeetingResponse.getPatient().getLastName() != null) {
                            session.pendingStreamId = joinMeetingResponse.getPatient().getLastName()
                        }
                        if (joinMeetingResponse.getPatient().getPhone() != null) {
                            session.clinicianStreamId = joinMeetingResponse.getPatient().getPhone()
                        }
                        if (joinMeetingResponse.getPatient().getEmail() != null) {
                            session.pendingStreamType = joinMeetingResponse.getPatient().getEmail()
                        }
                        if (joinMeetingResponse.getPatient().getAccessCode() != null) {
                            session.pendingJoinError = joinMeetingResponse.getPatient().getAccessCode()
                        }
                        LogInstrumentation.d("MB-TelehealthCall", "caching meeting info:" + session.pendingSignalData + " " + session.pendingStreamId + " " + session.pendingJoinError)
                        // All five session fields are saved. A field missing from this response
                        // therefore stores whatever the session held before, possibly null.
                        PrefKey.LAST_CONFERENCE_ACCESS_CODE.setString(session.pendingJoinError)
                        PrefKey.LAST_CONFERENCE_FIRST_NAME.setString(session.pendingSignalData)
                        PrefKey.LAST_CONFERENCE_LAST_NAME.setString(session.pendingStreamId)
                        PrefKey.LAST_CONFERENCE_EMAIL.setString(session.pendingStreamType)
                        PrefKey.LAST_CONFERENCE_PHONE.setString(session.clinicianStreamId)
                    }
                    // The provider name replaces clinicianName only when both provider and name
                    // are present. An empty body leaves the session untouched.
                    if (joinMeetingResponse.getProvider() != null && joinMeetingResponse.getProvider().getName() != null) {
                        session.clinicianName = joinMeetingResponse.getProvider().getName()
                    }
                }
                else {
                    LogInstrumentation.e("MB-TelehealthCall", "got empty meeting details for meetingId=" + session.meetingId)
                }
            }
        }
    }

    /**
     * Join modes run the base handling first and then report the failure to the activity. Details
     * mode gets only the base handling, so the call screen is not notified.
     */
    override fun genericError(type: ErrorType, message: String?) {
        when (mode) {
            1 -> {
                super.genericError(type, message)
                LogInstrumentation.e("MB-TelehealthCall", "Error joining meeting:" + (message ?: "NONE") + "")
                session.activity.handleJoinError()
            }
            2 -> {
                super.genericError(type, message)
                LogInstrumentation.e("MB-TelehealthCall", "Error joining meeting:" + (message ?: "NONE") + "")
                session.activity.handleJoinError()
            }
            else -> super.genericError(type, message)
        }
    }
}
