/*
 * Routes the result of a network request back to the object that started it. The caller passes
 * that object as target and an integer code as type, and each of success, unauthenticated and
 * genericError switches on the code, casts target to the class that code expects, and acts on it.
 * On success, the body is parsed and stored on the target, its program manager, shared application
 * state or preferences, and UI work is usually posted with runOnUiThread. Most error branches call
 * the base handler and then move the flow on (next alert, skip survey, finish) so the screen is
 * not left waiting.
 */
package com.telvetro.hep.go.activities

import android.app.Activity
import android.content.Intent
import com.telvetro.core.etc.DeviceAuthPrompt
import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.AppStoreLauncher
import com.telvetro.hep.go.support.Syncable
import com.telvetro.hep.go.support.MeetingJoiner
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.ReminderSurveyAlert
import com.telvetro.hep.go.support.VersionUpdateDialog
import com.telvetro.hep.go.model.NpsMetrics
import com.telvetro.hep.go.model.ProgramMessages
import com.telvetro.hep.go.network.json.CommunicationPreferences
import com.telvetro.hep.go.network.json.ProSurveyResponse
import com.telvetro.hep.go.network.json.RtmSurveyResponse
import com.telvetro.hep.go.network.json.messaging.MessageThread
import com.telvetro.hep.go.network.json.pushnotification.PushNotificationResponse
import com.telvetro.hep.go.network.json.telehealth.ConsentDeniedResponse
import com.telvetro.hep.go.network.json.telehealth.ConsentResponse
import com.telvetro.hep.go.network.json.telehealth.SurveyQuestionType
import com.telvetro.hep.go.network.json.telehealth.SurveyResponse
import com.telvetro.hep.go.network.json.telehealth.TelehealthMeeting
import com.telvetro.hep.go.network.json.telehealth.TelehealthRegion
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Collections
import retrofit2.Response

/**
 * Shared network callback; [type] selects which request (and which [target]) the callback serves.
 */
class ActivityResponseCallback(val target: Any, val type: Int) : NetworkErrorHandler<Any>() {
    /**
     * Each branch casts target, so a target of the wrong class for its code throws
     * ClassCastException. Codes not listed here, VERSION_CHECK among them, fall into the last
     * branch, which treats target as an AppStoreLauncher.
     */
    override fun success(response: Response<Any>) {
        when (type) {
            MESSAGE -> (target as ChatMessagesActivity).apply {
                LogInstrumentation.d(logTag, "got next page of messages:")
                // A null body or a page with zero messages ends paging: only the spinner stops and
                // nothing is merged.
                if (((response.body() as MessageThread?)?.messages?.size ?: 0) > 0) {
                    val page = ProgramMessages.createThreadFromJson(response.body() as MessageThread, programManager, this.programExerciseId)
                    // A stored total above zero that differs from this page's total means the
                    // server thread changed between pages. For example, stored 40 and page 42
                    // would misalign the pages, so the cached thread is cleared and
                    // ChatUpdateRunnable code 3 is posted instead of appending.
                    if (HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).totalCount > 0L &&
                            HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).totalCount != page.totalCount) {
                        LogInstrumentation.d(logTag, "loadMessages: size change detected, bail out and refetch thread" +
                                HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).totalCount
                                        .toString() + "," + page.totalCount.toString())
                        HepApplication.programMessages!!.clearThreadByProgramExerciseId(programExerciseId)
                        runOnUiThread(ChatUpdateRunnable(this, 3))
                    } else {
                        // A total of zero means the cached thread was just cleared or never
                        // counted, so this page's total becomes the baseline for comparing later
                        // pages.
                        if (HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).totalCount == 0L) {
                            LogInstrumentation.d(logTag, "list size was reset by us - update now to:" + page.totalCount)
                            HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).totalCount = page.totalCount
                        }
                        // Messages are merged one at a time into the shared cached thread; how
                        // duplicates are treated is up to addMessage.
                        for (m in page.messages) {
                            HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).addMessage(m)
                        }
                        LogInstrumentation.d(logTag, "loadMessages: added:" + page.messages.size + " new Total:" +
                                  HepApplication.programMessages!!.getThreadByProgramExerciseId(programExerciseId).messages.size)
                        val messages = page.messages
                        runOnUiThread(com.google.common.util.concurrent.c(this, messages, 25, false))
                        stopSpinner()
                    }
                } else {
                    stopSpinner()
                    LogInstrumentation.d(logTag, "no more messages, not appending")
                }
            }
            // Only a non-null body replaces the stored preferences; an empty body is logged and
            // the previous preferences stay in place.
            SETTINGS -> if (response.body() != null) {
                (target as SettingActivity).programManager.communicationPreferences =
                        (response.body() as CommunicationPreferences)
            } else {
                LogInstrumentation.e((target as SettingActivity).logTag, "setCommunicationPreferences: empty body returned")
            }
            SPLASH -> (target as SplashActivity).apply {
                LogInstrumentation.d(logTag, "got JWT, starting Telehealth Fast Link")
                // The pending room link is copied into the extra and then cleared on the shared
                // program state, so the link is used for one launch only.
                val i = Intent(this, TelehealthActivity::class.java).apply {
                    putExtra("room_id", HepApplication.programState.roomLink)
                    HepApplication.programState.roomLink = ""
                }
                startActivity(i)
            }
            TERMSPRIVACY -> (target as TermsActivity).apply {
                // A new DeviceAuthPrompt replaces deviceAuthChecker on each response, so the
                // checks below see the device's current lock state.
                val prompt = DeviceAuthPrompt()
                prompt.activity = this
                deviceAuthChecker = prompt
                // Device auth is recorded as enabled for this user type, but the device has no
                // secure lock any more, so the stored prompt settings are reset.
                if (!prompt.isDeviceSecure && PrefKey.DEVICE_AUTH_ENABLED.getInt() == userType) {
                    LogInstrumentation.w(
                        logTag, "device auth is no longer available - refresh setting to prompt user"
                    )
                    PatientAccountManager.resetDeviceAuthPrompts()
                }
                // On an unsecured device with prompt-again set, action 1 is posted only when
                // isSetNewPasswordExported holds, and the return skips the finish below. Otherwise
                // control falls through to the next check.
                if (!deviceAuthChecker!!.isDeviceSecure && PrefKey.DEVICE_AUTH_PROMPT_AGAIN.boolean) {
                    if (deviceAuthChecker!!.isSetNewPasswordExported) {
                        runOnUiThread(TermsActionRunnable(this, 1))
                        return
                    }
                }
                // A secure device whose auth is not enabled for this user type, with prompt-again
                // set, gets action 2. Every other combination closes the screen with RESULT_OK.
                if (deviceAuthChecker!!.isDeviceSecure && PrefKey.DEVICE_AUTH_ENABLED.getInt() != userType && PrefKey.DEVICE_AUTH_PROMPT_AGAIN.boolean) {
                    runOnUiThread(TermsActionRunnable(this, 2))
                } else {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            PROSURVEYCHECK -> (target as ReminderSurveyAlert).apply {
                if (response.body() != null) {
                    val proSurvey = response.body() as ProSurveyResponse
                    LogInstrumentation.d(activity.logTag, "setProSurveyDue: set pro survey due to " + proSurvey.pro_due)
                    // The response is stored whether or not the survey is due, so the program
                    // manager holds the latest server state.
                    activity.programManager!!.proSurveyDue = proSurvey
                    // The badge is updated whenever the survey is due with a non-empty due value,
                    // even when the alert itself is throttled below.
                    if (proSurvey.due && !proSurvey.pro_due.isNullOrEmpty()) {
                        LogInstrumentation.d(alertKey, "Pro survey due, update message count")
                        activity.updateMessageBadge()
                        // the alert is shown at most once a day per episode
                        val key = "lastProTime_" + activity.programManager?.currentEpisode
                        // A missing key reads as 0, which makes elapsed huge, so the first check
                        // for an episode passes.
                        val lastAlertTime = HepApplication.keyStore.prefs.getLong(key, 0L)
                        val elapsed = System.currentTimeMillis() - lastAlertTime
                        // 86400000 ms is 24 hours. For example, a last alert at 10:00 yesterday
                        // checked at 10:01 today gives elapsed 86460000, which passes. The new
                        // time is saved before the alert is posted, so further responses that day
                        // take the skip path.
                        if (elapsed > 86400000L) {
                            LogInstrumentation.d(activity.logTag, "proAlertAllowed: checking " + key +
                                    ", last pro prompt time is more than 1 day ago: " + lastAlertTime + ", " + elapsed)
                            HepApplication.keyStore.prefs.edit().putLong(key, System.currentTimeMillis()).apply()
                            // Baseline surveys get their own message text; every other due survey
                            // uses the general one.
                            val alertMessage = activity.getString(if (proSurvey.is_baseline) R.string.pro_survey_baseline_message else R.string.pro_survey_message)
                            activity.runOnUiThread(androidx.media3.ui.d0(20, this, alertMessage))
                            // Returning skips showNextAlert, which every other path in this branch
                            // calls to move the alert sequence on.
                            return
                        }
                        LogInstrumentation.d(activity.logTag, "proAlertAllowed: checking " + key +
                                ", last pro prompt time is less than 1 day ago: " + lastAlertTime + ", " + elapsed)
                        LogInstrumentation.d(alertKey, "Pro survey alert not allowed, skipping")
                        activity.showNextAlert()
                    } else {
                        LogInstrumentation.d(alertKey, "Pro survey not due, skipping alert")
                        activity.showNextAlert()
                    }
                } else {
                    LogInstrumentation.e(alertKey, "Pro survey response is null")
                    activity.showNextAlert()
                }
            }
            // A pnuuid is saved to preferences only when the body carries one, and it is stored
            // before the home screen moves to its next alert.
            PNUUID_REGISTRATION -> if (response.body() != null && (response.body() as PushNotificationResponse).pnuuid != null) {
                val pnuuid: String? = (response.body() as PushNotificationResponse).pnuuid
                LogInstrumentation.d((target as androidx.media3.common.util.c).A as String, "registerMbPushNotifications: got:$pnuuid")
                PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.setString(pnuuid)
                ((target as androidx.media3.common.util.c).s as HomeActivity).showNextAlert()
            }
            // Only a non-null body replaces the home screen's communication preferences; a null
            // body leaves the old ones.
            MB_PAT_COMM_PREF_REGISTRATION -> if (response.body() != null) {
                val homeActivity = (target as androidx.constraintlayout.core.motion.utils.f).f as HomeActivity
                homeActivity.programManager!!.communicationPreferences = response.body() as CommunicationPreferences
            }
            NETWORKWORKER_INTERACTIONS -> {
                val worker = (target as com.google.android.gms.internal.vision.e).host
                // A null body becomes an empty list, so the worker's setItems runs on both paths.
                if (response.body() != null) {
                    LogInstrumentation.d("IxWorker", ("got interactions: ${(response.body() as List<*>).size}"))
                    (worker as Syncable).setItems(response.body() as List<Nothing>)
                }
                else {
                    LogInstrumentation.e("IxWorker", "got empty interactions")
                    (worker as Syncable).setItems(Collections.emptyList<Any>())
                }
            }
            TELEHEALTH_SURVEY -> (target as TelehealthSurveyActivity).apply {
                if (response.body() != null) {
                    LogInstrumentation.d(logTag, "got survey")
                    val survey = response.body() as SurveyResponse
                    // The survey id is kept on the screen for later use with the collected
                    // answers.
                    surveyId = survey.surveyId
                    // Only star-rating and fill-in questions are kept, in server order. The last
                    // non-null statement of each type becomes starsMessage or feedbackMessage. A
                    // null questions list throws here.
                    for (q in survey.questions!!) {
                        when (q.type) {
                          SurveyQuestionType.STAR_RATING.rawType -> {
                              questions.add(q)
                              q.statement?.let { starsMessage = q.statement!! }
                          }
                          SurveyQuestionType.FILL_IN.rawType -> {
                              questions.add(q)
                              q.statement?.let { feedbackMessage = q.statement!! }
                          }
                          else -> LogInstrumentation.e(logTag, "ignoring unknown question type: " + q.type)
                        }
                    }
                    // Setup is posted once, after every question has been sorted.
                    runOnUiThread(SurveySetupTask(this, 0))
                } else {
                    LogInstrumentation.e(logTag, "no survey body")
                    // Without a body the survey is skipped rather than shown empty.
                    skipSurvey()
                }
            }
            TELEHEALTH_SURVEY_RTM -> (target as ReminderSurveyAlert).apply {
                // Only an RTM survey with completed equal to 0 is recorded as due. Its id is
                // stored before the UI action is posted, and the return skips showNextAlert. A
                // null body or a completed survey goes straight to the next alert.
                if (response.body() != null && (response.body() as RtmSurveyResponse).completed == 0) {
                    val id = (response.body() as RtmSurveyResponse).id
                    activity.programManager!!.rtmSurveyDue = id
                    activity.runOnUiThread(com.google.android.material.button.DeferredAction(this, 20))
                    return
                }
                activity.showNextAlert()
            }
            // A null body is passed on as a null meeting, the same as the error path, so the
            // joiner is called in both cases.
            J_NET_MEETING_INFO -> if (response.body() != null) {
                    LogInstrumentation.d(MeetingJoiner.TAG, "got telehealth meeting response")
                    (target as MeetingJoiner).joinMeeting(response.body() as TelehealthMeeting)
                } else {
                    LogInstrumentation.d(MeetingJoiner.TAG, "got telehealth meeting response but body is null")
                    (target as MeetingJoiner).joinMeeting(null)
                }
            CONSENT -> (target as ConsentActivity).apply {
                if (response.body() != null) {
                    val cr = response.body() as ConsentResponse
                    // -1 stands for no last-used location when compared with region ids.
                    val last = cr.lastUsedLocationId ?: -1
                    var pos = 0
                    val locations = cr.locations
                    if (locations != null && !locations.isEmpty()) {
                        // Every location is appended to regions. pos counts the locations before
                        // the match, so regionIndex is one-based. For example, ids 7, 9, 12 with
                        // last 9 give pos 1 and regionIndex 2. With no match, regionIndex keeps
                        // its previous value.
                        for (r in locations) {
                            regions.add(r)
                            if (last == r.id) {
                                regionIndex = pos + 1
                                continue
                            }
                            pos++
                        }
                    }
                    if (last == -1) {
                        TelehealthRegion(
                            0, getString(R.string.telehealth_consent_select_location)
                        )
                    }
                    // The consent form text is stored before the screen update is posted, so
                    // action 13 sees regions, index and text together.
                    consentStatus = cr.formText
                    runOnUiThread(com.google.android.material.button.DeferredAction(this, 13))
                } else {
                    LogInstrumentation.e(logTag, "got null consent response")
                    // A missing body closes the screen with RESULT_OK, the same as the error path
                    // for this code.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            TELEHEALTH_REVOKE_DENIED -> (target as ConsentRetryActivity).apply {
                if (response.body() != null) {
                    val cdr = response.body() as ConsentDeniedResponse
                    // Each field replaces the screen's default only when present, and for the
                    // provider and location only when the name is non-empty, so defaults stay
                    // otherwise.
                    if (cdr.declineMsg != null) {
                        deniedReason = cdr.declineMsg
                    }
                    if (cdr.provider != null && !cdr.provider!!.name.isNullOrEmpty()) {
                        defaultProviderName = cdr.provider!!.name
                    }
                    if (cdr.location != null && !cdr.location!!.name.isNullOrEmpty()) {
                        defaultProviderLocation = cdr.location!!.name
                    }
                    // The same ConsentRetryRunnable code 0 is posted on success, on a null body
                    // and on error, so the retry screen renders either way.
                    runOnUiThread(ConsentRetryRunnable(this, 0))
                } else {
                    LogInstrumentation.e(logTag, "got null consent response")
                    runOnUiThread(ConsentRetryRunnable(this, 0))
                }
            }
            TELEHEALTH_NPS -> (target as NpsActivity).apply {
                if (response.body() != null) {
                    LogInstrumentation.d(logTag, "got NPS for:" + (response.body() as NpsMetrics).clinicName +
                               " metrics=" + (response.body() as NpsMetrics).metricsList.size)
                    // Metrics are assigned before the UI runnable is posted so it reads the new
                    // clinic data.
                    metrics = response.body() as NpsMetrics
                    runOnUiThread(androidx.appcompat.app.k0(this, 26))
                } else {
                    LogInstrumentation.e(logTag, "got null NPS response")
                    runOnUiThread(androidx.appcompat.app.k0(this@ActivityResponseCallback, 25))
                }
                }
            else -> (target as AppStoreLauncher).apply {
                // The body is compared as a string. "soft_upgrade" and "hard_upgrade" post
                // VersionUpdateDialog codes 1 and 0 unless the activity is finishing. Any other
                // body, null included, marks storeOpened true.
                if ("soft_upgrade" == response.body()) {
                    if (!activity.isFinishing) {
                        activity.runOnUiThread(VersionUpdateDialog(this, 1))
                    }
                } else if ("hard_upgrade" == response.body()) {
                    if (!activity.isFinishing) {
                        activity.runOnUiThread(VersionUpdateDialog(this, 0))
                    }
                } else {
                    AppStoreLauncher.storeOpened = true
                }
            }
        }
    }

    /**
     * Only SPLASH handles a failed authentication itself, by opening HomeActivity and finishing
     * the splash screen; every other code uses the base handler.
     */
    override fun unauthenticated(response: Response<*>) {
        when (type) {
            SPLASH -> (target as SplashActivity).apply {
                LogInstrumentation.d(logTag, "failed to get JWT, restarting app")
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
            else -> super.unauthenticated(response)
        }
    }

    /**
     * Most branches call the base handler first and then advance their own flow. TERMSPRIVACY and
     * PNUUID_REGISTRATION do not call it. Codes not listed get only the base handling.
     */
    override fun genericError(errorType: ErrorType, message: String?) {
        when (type) {
            // A network error on the terms request is handled as a decline, with a null argument.
            TERMSPRIVACY -> (target as TermsActivity).termsDecline(null)
            MESSAGE -> (target as ChatMessagesActivity).apply {
                super.genericError(errorType, message)
                stopSpinner()
                LogInstrumentation.e(logTag, "error getting next page:" + (message ?: "NONE"))
            }
            TELEHEALTH_SURVEY -> (target as TelehealthSurveyActivity).apply {
                super.genericError(errorType, message)
                LogInstrumentation.e(logTag, "got error:" + (message ?: "NONE"))
                // The survey is skipped on error, matching the null-body case in success.
                skipSurvey()
            }
            TELEHEALTH_SURVEY_RTM -> {
                super.genericError(errorType, message)
                (target as ReminderSurveyAlert).activity.showNextAlert()
            }
            J_NET_MEETING_INFO -> {
                super.genericError(errorType, message)
                LogInstrumentation.e(MeetingJoiner.TAG, "got error:" + (message ?: "NONE"))
                (target as MeetingJoiner).joinMeeting(null)
            }
            PROSURVEYCHECK -> {
                super.genericError(errorType, message)
                (target as ReminderSurveyAlert).activity.showNextAlert()
            }
            PNUUID_REGISTRATION -> {
                LogInstrumentation.e((target as androidx.media3.common.util.c).A as String, "registerMbPushNotifications: failed")
                // An empty string replaces any earlier pnuuid, so a failed registration leaves no
                // stale value before the home screen moves on.
                PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.setString("")
                ((target as androidx.media3.common.util.c).s as HomeActivity).showNextAlert()
            }
            CONSENT -> (target as ConsentActivity).apply {
                super.genericError(errorType, message)
                LogInstrumentation.e(logTag, "got error:" + (message ?: "NONE"))
                // Errors close the consent screen with RESULT_OK, the same result as a null body
                // in success.
                setResult(Activity.RESULT_OK)
                finish()
            }
            TELEHEALTH_REVOKE_DENIED -> (target as ConsentRetryActivity).apply {
                super.genericError(errorType, message)
                LogInstrumentation.e(logTag, "got error:" + (message ?: "NONE"))
                runOnUiThread(ConsentRetryRunnable(this, 0))
            }
            TELEHEALTH_NPS -> (target as NpsActivity).apply {
                super.genericError(errorType, message)
                LogInstrumentation.e(logTag, "got error:" + (message ?: "NONE"))
                runOnUiThread(androidx.appcompat.app.k0(this@ActivityResponseCallback, 25))
            }
            VERSION_CHECK -> {
                super.genericError(errorType, message)
                LogInstrumentation.e(AppStoreLauncher.TAG, "error on network request for version, ignore and assume we are ok to run")
                // A failed version request is treated like a body that asks for no upgrade:
                // storeOpened is set to true.
                AppStoreLauncher.storeOpened = true
            }
            else -> super.genericError(errorType, message)
        }
    }

    /**
     * The codes are private, so callers pass the raw integers 0 to 14. Each value is distinct and
     * picks one branch in every handler.
     */
    companion object {
        private const val MESSAGE = 0
        private const val CONSENT = 1
        private const val TELEHEALTH_REVOKE_DENIED = 2
        private const val TELEHEALTH_NPS = 3
        private const val SETTINGS = 4
        private const val SPLASH = 5
        private const val TELEHEALTH_SURVEY = 6
        private const val TERMSPRIVACY = 7
        private const val MB_PAT_COMM_PREF_REGISTRATION = 8
        private const val PROSURVEYCHECK = 9
        private const val PNUUID_REGISTRATION = 10
        private const val TELEHEALTH_SURVEY_RTM = 11
        private const val NETWORKWORKER_INTERACTIONS = 12
        private const val J_NET_MEETING_INFO = 13
        private const val VERSION_CHECK = 14
    }

}
