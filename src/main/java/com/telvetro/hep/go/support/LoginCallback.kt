/*
 * Handles access code, registration and sign-in responses; the integer mode decides how the
 * payload is read and which screen is driven. Mode 0 reads the payload as the access code for
 * AccessCodeActivity, mode 1 as the new password for ProfileActivity, and modes 2 and 3 as the
 * PatientAccountManager for an AccountView or ProfileActivity. A valid sign-in in modes 2 or 3
 * marks the manager logged in, resets referrer and conference data, starts the activity timer and
 * writes feature flags to PrefKey before the terms or home step.
 */
package com.telvetro.hep.go.support

import android.util.Base64
import com.google.gson.Gson
import com.telvetro.core.etc.PendoSession
import com.telvetro.core.network.CoreService
import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.activities.AccessCodeActivity
import com.telvetro.hep.go.activities.HepGoActivity
import com.telvetro.hep.go.activities.NewProgramRunnable
import com.telvetro.hep.go.activities.ProfileActionRunnable
import com.telvetro.hep.go.activities.ProfileActivity
import com.telvetro.hep.go.activities.ProfileUiRunnable
import com.telvetro.hep.go.model.JwtFeatures
import com.telvetro.hep.go.network.json.RegistrationResponse
import com.telvetro.hep.go.network.json.SecureSigninResponse
import com.telvetro.hep.go.network.json.v3.patients.TokenType
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlin.jvm.internal.Ref
import retrofit2.Response
import java.io.IOException

/**
 * Network callback for access code, registration and sign-in requests
 */
class LoginCallback(val payload: Any?, val activity: HepGoActivity, val mode: Int) : NetworkErrorHandler<Any>() {
    /**
     * Sign-in from an AccountView uses mode 2 with the account manager as payload; the cast to
     * HepGoActivity throws if the view is not one.
     */
    constructor(parent: PatientAccountManager, activity: AccountView) : this(parent, activity as HepGoActivity, 2)
    /**
     * Access code lookup uses mode 0 with the code to use as payload.
     */
    constructor(activity: AccessCodeActivity, accessCodeToUse: String) : this(accessCodeToUse, activity, 0)

    override fun success(response: Response<Any>) {
        when (mode) {
            // On a valid registration the payload is stored as the patient password and the
            // account flag is set before onRegistrationSuccess. An "invalid_password" error shows
            // the password failure detail, and any other error shows the generic one.
            1 -> {
                val resp = activity as ProfileActivity
                val response = response.body() as RegistrationResponse
                if (response.isValid) {
                    PrefKey.PATIENT_PASSWORD.setString(payload as String?)
                    PrefKey.HAS_ACCOUNT.setBoolean(true)
                    resp.onRegistrationSuccess()
                } else if ("invalid_password" == response.getError()) {
                    resp.showPasswordFailure(response.getPasswordFailure())
                } else {
                    resp.showError()
                }
            }
            2 -> {
                val activity = payload as PatientAccountManager?
                val resp = response.body() as SecureSigninResponse
                val loggedIn = resp.isValid
                if (loggedIn) {
                    LogInstrumentation.i(PatientAccountManager.TAG, "SUCCESS Logging in SSO user!")
                    activity!!.isLoggedIn = true
                    HepApplication.programState.clearReferrerData()
                    HepApplication.clearConferenceFields()
                    HepApplication.activityTracker.startTimer()
                    PrefKey.HAS_ACCOUNT.setBoolean(true)
                    PrefKey.MESSAGING.setBoolean(resp.messagingAllowed())
                    PrefKey.PAIN_TRACKING.setBoolean(resp.painTrackingAllowed())
                    PrefKey.DIFFICULTY_TRACKING.setBoolean(resp.difficultyTrackingAllowed())
                    // Here the pending device auth follows the push notification setting before
                    // the terms check. Mode 3 sets it only once terms are accepted.
                    activity!!.isDeviceAuthPending = resp.pushNotificationsEnabled()
                    // Unaccepted terms stop the flow at the terms dialog. Otherwise analytics and
                    // the visitor session start before going home with the returned access code
                    // and false.
                    if (!resp.hasAcceptedTerms()) {
                        (this.activity as AccountView).showTermsDialog()
                    } else {
                        HepApplication.getAnalytics()
                        PendoSession.startVisitorSession(resp.getAnalyticsId(), resp.getAnalyticsOrganizationId())
                        (this.activity as AccountView).proceedToHome(resp.getAccessCode(), false)
                    }

                } else {
                    (this.activity as AccountView).onSigninFailed()
                }
            }
            // A patient sign-in from ProfileActivity. A valid response takes one of three paths:
            // SSO, an expired password, or a full sign-in.
            3 -> {
                val mgr = payload as PatientAccountManager?
                val r = activity as ProfileActivity
                val tag = r.logTag
                val resp = response.body() as SecureSigninResponse
                val loggedIn = resp.isValid
                if (loggedIn) {
                    LogInstrumentation.i(PatientAccountManager.TAG, "SUCCESS Logging in PatientVersion!")
                    mgr!!.isLoggedIn = true
                    HepApplication.programState.clearReferrerData()
                    HepApplication.clearConferenceFields()
                    HepApplication.activityTracker.startTimer()
                    // For SSO, the patient SSO value is stored on the activity, the in-progress
                    // flag is cleared and the follow-up action is posted to the UI thread.
                    if (resp.isSSO) {
                        val patientSso = resp.getPatient_sso()
                        r.patientSso = patientSso
                        r.ssoInProgress = false
                        r.runOnUiThread(ProfileActionRunnable(r, patientSso, 0))
                    } else if (resp.isPasswordExpired) {
                        LogInstrumentation.w(tag, "password expired")
                        r.hideProgress()
                        r.runOnUiThread(ProfileUiRunnable(r, 11))
                    } else {
                        PrefKey.HAS_ACCOUNT.setBoolean(true)
                        PrefKey.MESSAGING.setBoolean(resp.messagingAllowed())
                        PrefKey.PAIN_TRACKING.setBoolean(resp.painTrackingAllowed())
                        PrefKey.DIFFICULTY_TRACKING.setBoolean(resp.difficultyTrackingAllowed())
                        // The JWT payload sets selectedProgramIndex. It becomes the telehealth
                        // version when telehealth is on (0 when that claim is absent), and -1 when
                        // telehealth is off or the payload cannot be parsed.
                        val jwt = resp.getJWT()
                        if (jwt != null && !jwt.isEmpty()) {
                            // Splitting on literal dots with trailing empty pieces dropped yields
                            // header, payload and signature; for example "a.b.c" gives three
                            // parts. A token with any other count leaves selectedProgramIndex as
                            // it was but is still handed to CoreService.
                            val parts = jwt.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (parts.size == 3) {
                                try {
                                    // The middle part is URL-safe Base64 JSON, decoded as UTF-8
                                    // and mapped to JwtFeatures.
                                    val decode = Base64.decode(parts[1], Base64.URL_SAFE)
                                    val json = String(decode, charset("UTF-8"))
                                    val o = GsonInstrumentation.fromJson(Gson(), json, JwtFeatures::class.java)
                                    if (o.telehealth) {
                                        val telehealthVersion: Int
                                        if (o.getTelehealthVersion() != null) {
                                            telehealthVersion = o.getTelehealthVersion()
                                            LogInstrumentation.d(PatientAccountManager.TAG, "found telehealth version required for user=$telehealthVersion")
                                        } else {
                                            LogInstrumentation.d(PatientAccountManager.TAG, "telehealth version, not found, assume version 0")
                                            telehealthVersion = 0
                                        }
                                        mgr!!.selectedProgramIndex = telehealthVersion
                                    } else {
                                        mgr!!.selectedProgramIndex = -1
                                        LogInstrumentation.d(PatientAccountManager.TAG, "telehealth disabled")
                                    }
                                } catch (e: Exception) {
                                    LogInstrumentation.e(PatientAccountManager.TAG, "unable to parse JWT, disable telehealth")
                                    mgr!!.selectedProgramIndex = -1
                                }

                            }
                            // The token is set for later requests whenever it is non-empty,
                            // whatever the parse outcome.
                            CoreService.setJWT(jwt)
                        }
                        if (!resp.hasAcceptedTerms()) {
                            r.showTermsDialog()
                        } else {
                            mgr!!.isDeviceAuthPending = resp.pushNotificationsEnabled()
                            HepApplication.getAnalytics()
                            PendoSession.startVisitorSession(resp.getAnalyticsId(), resp.getAnalyticsOrganizationId())
                            r.proceedToHome(resp.getAccessCode(), true)
                        }
                    }
                } else if (resp.isLocked) {
                    LogInstrumentation.w(tag, "account locked out")
                    r.hideProgress()
                    r.runOnUiThread(ProfileUiRunnable(r, 19))
                } else if (resp.duplicateEmail()) {
                    LogInstrumentation.w(tag, "duplicate email")
                    r.hideProgress()
                    r.runOnUiThread(ProfileUiRunnable(r, 1))
                } else {
                    LogInstrumentation.w(tag, "incorrect credentials")
                    r.hideProgress()
                    r.runOnUiThread(ProfileUiRunnable(r, 8))
                }
            }
            // An invalid token fails the sign-in and a non-empty SSO URL hands off to SSO
            // handling. Otherwise the new program flow starts.
            0 -> {
                val ourActivity = activity as AccessCodeActivity
                val resp = response.body() as TokenType
                if (!resp.isValid) {
                    ourActivity.onSigninFailed()
                }
                else {
                    if (resp.getSSOUrl() != null && !resp.getSSOUrl().isEmpty()) {
                        ourActivity.handleSsoUrl(resp.getSSOUrl())
                    }
                    else {
                        val accessCode = payload as String
                        val isPatient = resp.isPatientVersion
                        val hasAccount = resp.hasPatientProfile()
                        // The stored access code is read at response time, wrapped in a Ref, and
                        // passed to NewProgramRunnable as the previous code.
                        val prevCode = Ref.ObjectRef<CharSequence?>()
                        prevCode.element = PrefKey.CURRENT_ACCESS_CODE.getString()
                        ourActivity.hasAccount = hasAccount
                        ourActivity.signUpFlow = isPatient
                        LogInstrumentation.d(ourActivity.logTag, "onNewProgram: prevEmpty=" + (prevCode.element == null || (prevCode.element as CharSequence?)!!.length == 0) + " isPatient=" + isPatient + " alreadyLoaded=" + ourActivity.isCodeLoaded(accessCode) + " hasProfile=" + hasAccount)
                        // The fourth argument reduces to signUpFlow, or the stored IS_PATIENT
                        // flag, or a non-empty stored SSO URL. For example, signUpFlow false with
                        // IS_PATIENT true gives true, and all three unset give false.
                        ourActivity.runOnUiThread(NewProgramRunnable(ourActivity, accessCode, prevCode, ourActivity.signUpFlow || PrefKey.IS_PATIENT.getBoolean() && !ourActivity.signUpFlow || !PrefKey.IS_PATIENT.getBoolean() && ourActivity.signUpFlow || PrefKey.SSO_URL.getString() != null && PrefKey.SSO_URL.getString().length > 0, hasAccount))
                    }
                }
            }
        }
    }

    /**
     * Only mode 2 overrides client, server, network and unexpected errors, showing AccountView's
     * error; other modes keep the base handling.
     */
    override fun clientError(response: Response<*>?) {
        when (mode) {
            2 -> (activity as AccountView).showError()
            else -> super.clientError(response)
        }
    }

    override fun serverError(response: Response<*>?) {
        when (mode) {
            2 -> (activity as AccountView).showError()
            else -> super.serverError(response)
        }
    }

    override fun networkError(error: IOException?) {
        when (mode) {
            2 -> (activity as AccountView).showError()
            else -> super.networkError(error)
        }
    }

    override fun unexpectedError(error: Throwable?) {
        when (mode) {
            2 -> (activity as AccountView).showError()
            else -> super.unexpectedError(error)
        }
    }

    /**
     * Generic errors show the matching screen's error for modes 0, 2 and 3; mode 1 falls back to
     * the base handling.
     */
    override fun genericError(type: ErrorType?, message: String?) {
        when (mode) {
            2 -> (activity as AccountView).showError()
            3 -> (activity as ProfileActivity).showError()
            0 -> (activity as AccessCodeActivity).showError()
            else -> super.genericError(type, message)
        }
    }

}
