/*
 * Decides where a cold launch should lead by turning the launching intent into fields on
 * HepApplication.programState. onCreate first moves a stored program's token into the current
 * access code. It then reads the intent in order: quick-log shortcut actions, then push or restart
 * extras, then a deep-link URI, and finally a saved conference access code. A main-thread handler
 * runs launchRunnable while the activity is resumed. Leaving the screen can exit the process.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.android.material.button.DeferredAction
import com.google.firebase.FirebaseApp
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.data.EpisodeDetailsPushNotification
import com.telvetro.hep.go.data.PushNotificationData
import com.telvetro.hep.go.data.table.Program
import com.telvetro.hep.go.support.AppStoreLauncher
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlin.system.exitProcess

/**
 * Entry screen that writes launch data to shared program state and does no navigation itself; the
 * posted launchRunnable acts on that state afterwards.
 */
@Instrumented
class SplashActivity : HepGoActivity() {

    companion object {
        const val ZERO_VALUE = 0
    }

    /**
     * Both are set in onCreate before any onResume or onPause can touch them, so lateinit never
     * fails here.
     */
    lateinit var launchHandler: Handler
    lateinit var launchRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogInstrumentation.d(logTag, "onCreate: taskroot=" + isTaskRoot + ", intentflags=" + intent.flags)

        //update old app
        val program = Program()
        // The stored PROGRAM_ID is passed as a string key. A found token becomes the current
        // access code, and PROGRAM_ID is set to -1.
        val oldProgram = program.getByPK(PrefKey.PROGRAM_ID.getLong().toString())
        if (oldProgram.token != null) {
            PrefKey.CURRENT_ACCESS_CODE.setString(oldProgram.token)
            PrefKey.PROGRAM_ID
                .setLong(-1)
        } else {
            LogInstrumentation.d(logTag, "not converting old program")
        }

        // onResume posts launchRunnable again on every resume, and onPause removes any pending
        // post so it cannot run while the activity is paused.
        launchHandler = Handler(Looper.getMainLooper())
        launchRunnable = DeferredAction(this, 16)
        checkForLaunchIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        launchHandler.removeCallbacks(launchRunnable)
        // When activityTracker is set and the app store was not opened, pausing ends the whole
        // process rather than leaving this screen in the background.
        if (activityTracker != null && !AppStoreLauncher.storeOpened) {
            LogInstrumentation.e(this.logTag, "onPause: updateRequired, close app")
            exitProcess(0)
        }
    }

    override fun onResume() {
        super.onResume()
        launchHandler.post(launchRunnable)
    }

    private fun checkForLaunchIntent(intent: Intent?) {
        if (null == intent) {
            return
        }

        val uri: Uri? = intent.data
        val extras = intent.extras
        val launchAction = intent.action

        // A null action is never in this list, so the contains check also guarantees launchAction
        // is non-null for the !! below.
        val validActions = listOf<String?>("QuickLogFromNotification",
            "QuickLogFromAppIcon")
        if (validActions.contains(launchAction)) {
            LogInstrumentation.d(logTag, "shortcut: launch detected")
            val programState = HepApplication.programState
            programState.launchSource = launchAction!!
            programState.quickLogCount = 2
            if (launchAction == "QuickLogFromNotification") {
                HepApplication.getAnalytics()?.track("quicklog_notification_start")
            } else if (launchAction == "QuickLogFromAppIcon") {
                HepApplication.getAnalytics()?.track("quicklog_appicon_start")
            }

            // Shortcut launches return here, skipping extras, URI and saved-code handling
            // entirely.
            return
        }
        if (extras != null) {
            LogInstrumentation.d(logTag, "checkForLaunchIntent: have extras")
            val config = FirebaseApp.getInstance().options
            val myID = config.gcmSenderId
            val fromID = extras.getString("from")
            val storeReferrer = extras.getString("store_referrer")
            val conferenceRef = extras.getString("conference_referrer")

            // Push data is accepted only when the "from" extra equals this Firebase app's GCM
            // sender id; both must be non-null.
            if (fromID != null && myID != null && fromID == myID) {
                if (extras.containsKey("data")) {
                    val payload = extras.getString("data", "")
                    // A missing notificationType key falls back to "0", so pushType is 0 by
                    // default.
                    val pushType = Integer.valueOf(
                        extras.getString(
                            "notificationType", "0"
                        )
                    )
                    LogInstrumentation.d(logTag, "payload: $payload")
                    val pushData = EpisodeDetailsPushNotification()
                    val pushNotification = pushData.createFromString(payload)
                    // -1 is the marker for an absent episode id; only a real id is stored as
                    // PushNotificationData for later handling.
                    if (pushNotification.episodeDetails.episodeId != -1L) {
                        if (pushNotification.episodeDetails.episodeId != -1L) {
                            LogInstrumentation.d(logTag,
                                "GOT notification type:$pushType, id:${pushNotification.episodeDetails.episodeId}, cache!")
                            val programState = HepApplication.programState
                            val pushData = PushNotificationData(pushType, pushNotification.episodeDetails.episodeId)
                            programState.pushNotificationData = pushData
                        } else {
                            LogInstrumentation.d(logTag, "ignoring notification: type:$pushType, missing episodeId")
                        }
                    } else {
                        LogInstrumentation.e(logTag, "push notification missing episodeDetails")
                    }
                } else {
                    LogInstrumentation.d(logTag, "no extra data packet")
                }
            } else if (extras.containsKey("app_restart")) {
                if (!TextUtils.isEmpty(storeReferrer)) {
                    LogInstrumentation.d(logTag, "deep link: got access code from launch referrer=$storeReferrer")
                    HepApplication.programState.storeLink = storeReferrer!!.uppercase()
                } else if (conferenceRef != null && conferenceRef.isNotEmpty()) {
                    val programState = HepApplication.programState
                    programState.roomLink = conferenceRef
                }
            } else {
                LogInstrumentation.d(logTag, "launch to restart")
            }
        } else {
            LogInstrumentation.d(logTag, "checkForLaunchIntent: no extras")
        }


        // URI data is read only if the extras produced no launch data, so push and restart extras
        // take precedence over the deep link.
        if (uri != null && !HepApplication.programState.haveLaunchData()) {
            LogInstrumentation.d(logTag, "checkForLaunchIntent: have uri and no launch data yet")
            val path = uri.pathSegments
            // For example, path /m/ab12cd34 gives segments ["m", "ab12cd34"]. The second segment
            // has 8 characters, so accountLink becomes "AB12CD34".
            if (path.size == 2 && path[0] == "m" && path[1].length == 8) {
                HepApplication.programState.accountLink = path[1].uppercase()
                LogInstrumentation.d(logTag, "parsePath: got accessCode ${HepApplication.programState.accountLink}")
            } else if (path.size == 3 && path[0] == "m" && path[1] == "room") {
                HepApplication.programState.roomLink = path[2]
                LogInstrumentation.d(logTag, "parsePath: got roomId ${HepApplication.programState.roomLink}")
            } else if (path.size == 3 && path[0] == "m" && path[1] == "jump") {
                // Only the "settings" jump target is recognised; any other /m/jump/... path sets
                // nothing.
                if (path[2] == "settings") {
                    LogInstrumentation.d(logTag, "parsePath: got jump to settings")
                    HepApplication.programState.jumpToPage = path[2]
                }
            }

            // The "s" query parameter is read for any URI path, including ones that matched none
            // of the patterns above.
            val referrerParam = uri.getQueryParameter("s")
            if (referrerParam != null) {
                HepApplication.programState.referrerUrl = referrerParam
                LogInstrumentation.d(logTag, "parsePath: got referred source ${HepApplication.programState.referrerUrl}")
            }

            if (HepApplication.programState.accountLink.isNotEmpty()) {
                val currentAccessCode = PrefKey.CURRENT_ACCESS_CODE.getString()
                if (currentAccessCode != null && currentAccessCode.isNotEmpty()) {
                    //existing user landed on a link
                    LogInstrumentation.d(logTag, "have referrer AND existing code")
                    val referrerCode = HepApplication.programState.accountLink
                    // The comparison is exact, but accountLink was upper-cased above, so a stored
                    // code must also be upper-case to match.
                    if (referrerCode == currentAccessCode) {
                        //app already loaded with the referred code.
                        if (PrefKey.DEVICE_AUTH_ENABLED.getInt() != 0) {
                            //device auth is on, clear out the location nav data so this looks like a normal launch
                            LogInstrumentation.d(logTag, "same code - ignore the referrer and just launch like normal")
                            // With device auth on and the same code, referrer data is wiped so the
                            // launch proceeds as a normal start. With auth off, the link data
                            // stays in programState.
                            HepApplication.programState.clearReferrerData()
                        } else {
                            LogInstrumentation.d(logTag, "same code, device auth off, allow the referred code to pass in.")
                        }
                    } else {
                        LogInstrumentation.d(logTag, "checkForLaunchIntent: different code - persist and let app handle it")
                    }
                } else {
                    LogInstrumentation.d(logTag, "have referrer and no existing code, yippee")
                }
            }
        } else {
            LogInstrumentation.d(logTag, "checkForLaunchIntent: NO uri or already have launch data from extras")
            val prefKey = PrefKey.LAST_CONFERENCE_ACCESS_CODE
            val lastsCode: String = prefKey.getString()
            // An empty saved code, no launch data and an activity that is not the task root means
            // the app was brought back from the background, so this screen closes itself.
            if(lastsCode.isEmpty() && !HepApplication.programState.haveLaunchData() && !isTaskRoot) {
                LogInstrumentation.d(logTag, "checkForLaunchIntent: app resume detected, dont look at last conference")
                finish()
                return
            }

            LogInstrumentation.d(logTag, "checkForLaunchIntent: check for prior TH data")
            // Only an 8-character code, the same length the /m/ link expects, is treated as an
            // access code.
            if (lastsCode.length == 8) {
                LogInstrumentation.d(logTag, "got details from last fast access code=$lastsCode")
                val currentLoadedCode = PrefKey.CURRENT_ACCESS_CODE.getString()
                if (lastsCode == currentLoadedCode) {
                    LogInstrumentation.d(logTag, "last fast access was for currently loaded program, fogetaboutit")
                } else {
                    LogInstrumentation.d(logTag,
                        "checkForLaunchIntent: last fast access code was for different account than loaded, fwd to access code screen")
                    // A saved code that differs from the loaded one is written into both fastLink
                    // and accountLink, so it is handled like a link to that account.
                    HepApplication.programState.fastLink = lastsCode
                    HepApplication.programState.accountLink = lastsCode
                }
            }
            // The saved code is cleared after each read in this branch, so it is used for one
            // launch at most, whether or not it matched.
            prefKey.setString("")

        }

    }

}
