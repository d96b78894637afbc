/*
 * Runs one patient-side video visit over an OpenTok session: it validates the join response,
 * connects, steers the patient through consent and device permissions, publishes the local camera
 * and microphone, and subscribes to the clinician and any screen share. The class registers itself
 * as the signal, publisher, subscriber and video listener, so those callbacks all land here and
 * update shared fields such as callState, lastPatientState and clinicianPresent. handleStateChange
 * compares those fields with last-seen copies and acts only on changes, which is how signals and
 * stream events reach the attached TelehealthActivity. The expected order is processJoinResponse,
 * then connect, then the session callbacks, with workingOnPermissions set to false to start
 * publishing, and finally a single shutdownSession.
 */
package com.telvetro.hep.go.support

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.gson.Gson
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.HepGoActivity
import com.telvetro.hep.go.activities.TelehealthActivity
import com.telvetro.hep.go.activities.TelehealthStateTask
import com.telvetro.hep.go.data.LaunchSource
import com.telvetro.hep.go.model.ChatMessage
import com.telvetro.hep.go.model.ChatThread
import com.telvetro.hep.go.model.ChatUser
import com.telvetro.hep.go.model.SharedExerciseAction
import com.telvetro.hep.go.model.SignalType
import com.telvetro.hep.go.model.TelehealthCallState
import com.telvetro.hep.go.model.TelehealthDisconnectReason
import com.telvetro.hep.go.model.TelehealthPatientState
import com.telvetro.hep.go.model.TelehealthSignal
import com.telvetro.hep.go.network.json.telehealth.TelehealthJoinMeetingResponse
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.joda.time.DateTime

/**
 * Several listener interfaces have callbacks with the same name (onConnected, onDisconnected,
 * onError), and they are told apart only by the parameter type: Session, PublisherKit or
 * SubscriberKit.
 */
class TelehealthCall : Session.SessionListener,
    Session.ConnectionListener,
    PublisherKit.PublisherListener,
    SubscriberKit.SubscriberListener,
    Session.SignalListener,
    SubscriberKit.VideoListener {

    /**
     * Every method and callback reads this, so it must be assigned before the first call. An
     * unassigned lateinit throws on first access.
     */
    lateinit var activity : TelehealthActivity
    var previousActivity : TelehealthActivity? = null


    /**
     * Never assigned in this class, but publishStream, createAndShowClinicianView and
     * createAndShowScreenShare dereference it with !!, and onConnectionCreated treats a callback
     * for any other Session as an error.
     */
    var session: Session? = null
    var publisher: Publisher? = null
    /**
     * Built once in createAndShowClinicianView and reused afterwards, so showing the clinician
     * again never subscribes a second time.
     */
    var clinicianSubscriber: Subscriber? = null
    /**
     * Cleared in onStreamDropped when the screen share ends, so the next screen share builds a
     * fresh subscriber.
     */
    var screenShareSubscriber: Subscriber? = null
    var screenShareStream: Stream? = null
    var clinicianStream: Stream? = null
    /**
     * The video callbacks compare a subscriber's stream id with this to tell the clinician apart
     * from a screen share.
     */
    var clinicianStreamId: String? = null
    var clinicianHasVideo: Boolean = false
    var screenShareActive: Boolean = false

    /**
     * Read both when the publisher is built and when the mic is toggled. Changing it alone has no
     * effect until updateMicState or publishStream runs.
     */
    var micEnabled: Boolean = false

    var cameraEnabled:Boolean = false


    /**
     * Epoch milliseconds of the call start, taken from the join response or a CALL_ESTABLISHED
     * signal. 0 means unknown, and updateCallDuration then shows 0:00.
     */
    var callStartedMillis: Long = 0

    /**
     * One-way guard. It is set by shutdownSession and never reset, so each instance can be shut
     * down only once, and onStreamDropped ignores drops after that point.
     */
    var disconnecting: Boolean = false
    /**
     * When non-null, processJoinResponse copies meetingId onto the activity, and shutdownSession
     * leaves the activity tracker timer running.
     */
    var pendingMeetingId:String? = null
    var pendingStreamType:String? = null
    var pendingStreamId: String? = null
    var pendingSignalData: String? = null
    var pendingJoinError: String? = null

    /**
     * Used to tell the server about call start, disconnect and meeting-detail fetches. It is set
     * only after processJoinResponse passes validation.
     */
    var meetingId: String? = null
    /**
     * Matched against participant user ids in the join response and against participantId in STATE
     * signals.
     */
    var patientParticipantId: String? = null
    /**
     * patientStateSignal holds the newest patient state received in a STATE signal, while
     * lastPatientState holds the one already acted on. handleStateChange reacts only when the two
     * differ, then copies the new value across.
     */
    var patientStateSignal: Int = 0
    var lastPatientState: Int = 0

    /**
     * Chat signals whose connection id equals this value are the patient's own messages echoed
     * back.
     */
    var ownConnectionId:String? = null
    /**
     * Holds a TelehealthCallState raw value. handleStateChange and the subscriber onConnected
     * compare it with < and >=, treating larger values as later stages: PERMISSIONS before
     * PUBLISHING before IN_CALL.
     */
    var callState: Int = TelehealthCallState.INITIAL.rawType

    /**
     * Works like the patient state pair: stream events set clinicianPresent, and handleStateChange
     * acts only when it differs from lastClinicianPresent.
     */
    var clinicianPresent: Boolean = false
    var lastClinicianPresent: Boolean = false

    var clinicianName: String? = null

    /**
     * These three are filled only by a join response that passes validation.
     */
    var token: String? = null
    var sessionId: String? = null
    var apiKey: String? = null

    /**
     * Created and posted in onConnected, and removed in shutdownSession. If shutdown happens
     * before onConnected, both are still null and the removal is skipped.
     */
    var keepAliveTask: Runnable? = null
    var keepAliveHandler: Handler? = null

    /**
     * A value of 0 suppresses the connect-duration log in the subscriber onConnected. Nothing in
     * this class assigns it.
     */
    var connectStartTime: Long = 0
    var retryCount: Int = 0

    /**
     * Never cleared here, so every call to connect appends both users again.
     */
    var chatUsers: ArrayList<ChatUser> = ArrayList<ChatUser>()
    var patientUser: ChatUser? =null
    var clinicianUser: ChatUser? = null

    /**
     * When true, shutdownSession skips the survey whatever the disconnect reason is.
     */
    var suppressRestart:Boolean = false


    /**
     * Moves to CONNECTING before anything else, posts a TelehealthTask to the UI thread, and
     * registers a clinician user and a patient user on the shared general chat thread. The state
     * change comes first so that the log and the posted task both see CONNECTING.
     */
    fun connect(){
        val act = activity

        callState = TelehealthCallState.CONNECTING.rawType

        LogInstrumentation.d(
            TAG, "connect: STATE=${TelehealthCallState.getNameForType(callState)}, " +
                    "key=${apiKey}, " +
                    "sessionId=${sessionId}"
        )

        // runOnUiThread runs the task at once if the caller is already on the main thread;
        // otherwise it queues the task.
        act.runOnUiThread(TelehealthTask(this, 0))

        // clinician user
        clinicianUser = ChatUser( "Clinician", "clinician", null,false)

        // patient user
        var chatThreadUserId: String  = "12345"
        LogInstrumentation.d(TAG, "creating chat users including me: $chatThreadUserId")



        // The patient's user id, the commenter id below and the sender id given to the patient's
        // echoed messages in onSignalReceived share one fixed value, which keeps them consistent
        // with each other.
        patientUser = ChatUser(chatThreadUserId, "patient", null, false )
        chatUsers.add(patientUser!!)

        // add the pro
        chatUsers.add(clinicianUser!!)

        HepApplication.generalChatThread.addUsers(chatUsers)
        HepApplication.generalChatThread.setMyCommenterId(12345L)
    }

    /**
     * All-or-nothing check: if any required field is missing, nothing is stored, so token,
     * sessionId and apiKey keep their previous values (null on a fresh instance).
     */
    fun processJoinResponse(response: TelehealthJoinMeetingResponse) {
        val participants = response.participants
        if (response.patient == null || response.provider == null || participants.isNullOrEmpty() ||
            response.token.isNullOrEmpty() ||
            response.sessionId.isNullOrEmpty() ||
            response.apiKey.isNullOrEmpty() || response.id == null) {
            LogInstrumentation.e(TAG, "join response missing data")
            return
        }

        patientParticipantId = response.patient!!.id
        meetingId = response.id

        // A start time in the response means the call is already under way, so the duration
        // counter resumes from that time instead of 0.
        val callStartedAt = response.callStartedAt
        if (!callStartedAt.isNullOrEmpty()) {
            // a start time means the call is already in progress
            LogInstrumentation.d(TAG, "call started found ${response.callStartedAt} - appear to be re-joining call")
            // The time is parsed as UTC with a 24-hour hour field that may have one digit. Text
            // that does not match the pattern throws, which is caught below, and callStartedMillis
            // stays unchanged.
            val format: DateFormat = SimpleDateFormat("yyyy-MM-dd H:mm:ss")
            format.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = format.parse(callStartedAt)
                if (date != null) {
                    callStartedMillis = date.time
                    // Refreshes the duration and name labels right away rather than waiting for
                    // the next refresh.
                    updateCallDuration()
                } else {
                    LogInstrumentation.e(TAG, "error processing call started time - ignoring")
                }
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "error processing call started time - ignoring")
            }
        }

        // A null provider name leaves any name set earlier in place.
        if (response.provider!!.name != null) {
            clinicianName = response.provider!!.name
        }

        // response.id has already been checked for null, so the !! on meetingId cannot fail here.
        if (pendingMeetingId != null) {
            activity.meetingId = meetingId!!
        }

        // Stops at the first participant whose user id matches the patient. If none matches,
        // lastPatientState keeps its previous value, and onConnected routes on that value.
        for (participant in participants) {
            val user = participant.user
            LogInstrumentation.d(TAG, "got participant:${user?.id}, state:${participant.state}")
            if (participant.user != null && participant.user!!.id == patientParticipantId) {
                lastPatientState = participant.state
                break
            }
        }

        // Stored last, only after every check has passed.
        token = response.token
        sessionId = response.sessionId
        apiKey = response.apiKey
    }


    /**
     * Subscribes to clinicianStream once and then reuses the subscriber, so being called from both
     * onStreamCreated and handleStateChange is harmless. The publisher!! below assumes
     * publishStream has already run, which holds for both callers: one runs after the local stream
     * exists, the other only once callState is at least PUBLISHING.
     */
    fun createAndShowClinicianView(){
        val act = this.activity

        if (clinicianSubscriber == null){
            LogInstrumentation.d(TAG, "createAndShowClinicianView: creating new subscriber")
            clinicianSubscriber = Subscriber.Builder(act, clinicianStream).build()
            // The clinician view uses FILL, while the screen share below uses FIT, so shared
            // content is not cropped.
            clinicianSubscriber!!.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
            clinicianSubscriber!!.setSubscriberListener(this)
            session!!.subscribe(clinicianSubscriber)
        }
        else {
            LogInstrumentation.d(TAG, "createAndShowClinicianView: using old subscriber")
        }

        // The view is handed to the activity on the calling thread, while the publisher refresh
        // below is posted to the UI thread.
        act.addClinician(clinicianSubscriber!!.view)


        // The view and the camera flag are captured now, so the posted runnable uses these values
        // even if the fields change before it runs.
        val publisherView = publisher!!.view
        val cameraOn = cameraEnabled
        act.runOnUiThread(
            Runnable {
                act.updatePublisherState(cameraOn, publisherView)
            }

        )

    }

    /**
     * Tears down the call once: it clears the global handle, stops timers and the keep-alive,
     * posts a UI state task, may start the survey, tells the server the meeting ended, and
     * disconnects the OpenTok session, in that order.
     */
    fun shutdownSession( disconnectReason: TelehealthDisconnectReason){

        if (disconnecting) return // prevent repeats

        disconnecting = true
        // Clears the global only while it still points at this call, so a newer call that already
        // replaced activeCall is left alone.
        if (activeCall === this) activeCall = null

        var showSurvey: Boolean = true

        if (disconnectReason === TelehealthDisconnectReason.RESTART_CALL) {
            LogInstrumentation.d(TAG, "shutdownSession RESTART_CALL")
        }


        // The survey appears only for reasons other than restart, join error or refused consent,
        // and only when suppressRestart is false. For example, USER_DISCONNECT with
        // suppressRestart false shows it.
        if (disconnectReason === TelehealthDisconnectReason.RESTART_CALL ||
            disconnectReason === TelehealthDisconnectReason.ERROR_JOINING ||
            disconnectReason === TelehealthDisconnectReason.REFUSED_CONSENT ||
            suppressRestart){

            showSurvey = false
        }


        val act = this.activity

        if (pendingMeetingId == null)
            HepApplication.activityTracker.stopTimer()

        if (keepAliveHandler!=null && keepAliveTask!=null){
            keepAliveHandler!!.removeCallbacks(keepAliveTask!!)
            LogInstrumentation.d(TAG, "stopping KEEPALIVE")
        }


        LogInstrumentation.d(act.TAG, "clearDialogs:")
        act.runOnUiThread(
            TelehealthStateTask(act, 11)
        )


        // The survey starts before the server is told and before the session disconnect below.
        if (showSurvey) act.startSurvey()


        val netManager = HepApplication.networkManager
        // The server is told only if a join response was accepted, since meetingId is set there.
        if ((meetingId != null) && (meetingId!!.isNotEmpty())){
            // let the web server know we are done with the call
            netManager.disconnectTelehealth(meetingId!!)
        }

        if (session != null) {
            LogInstrumentation.d(TAG, "stopSession: disconnecting from session")
            // If disconnect leads to onDisconnected, that callback's shutdownSession call returns
            // at the guard above, because disconnecting is already true.
            try {
                session!!.disconnect()
            } catch (err: ConcurrentModificationException){
                LogInstrumentation.e(TAG, "****** concurrent modification exception *** ")
            }

        }

    }

    /**
     * Writes the elapsed time since callStartedMillis, along with the clinician name, to the
     * activity labels. Unknown start shows 0:00, a start in the future shows an empty string, and
     * otherwise the elapsed seconds are split into hours, minutes and seconds.
     */
    fun updateCallDuration() {
        var callDuration: String = "0:00"
        var callDurationInSecs: Long = 0

        if (callStartedMillis != 0L) {
            // Joda DateTime() is the current instant, so this is now minus start, in milliseconds.
            val elapsedMillis = DateTime().millis - callStartedMillis
            callDurationInSecs = elapsedMillis / 1000
            // A negative value means the start time lies ahead of the device clock, so the label
            // is blanked rather than showing a negative time.
            if (elapsedMillis < 0) {
                callDuration = ""
            }
            else {
                val fmtBuilder = StringBuilder()
                val fmt = Formatter(fmtBuilder, Locale.getDefault())
                // The seconds were already truncated by the integer division above, so the float
                // round trip only converts the Long to Int. For example, 125400 ms gives 125 s.
                val totalSeconds = callDurationInSecs.toFloat().roundToInt()
                val totalMinutes: Int = totalSeconds / 60
                val totalHours: Int = totalMinutes / 60
                // Worked values: 125 s gives 2 minutes and prints " 2:05" (%2d pads to width 2
                // with a space); 3725 s gives 1 hour, 62 % 60 = 2 minutes and 5 s, printed "
                // 1:02:05".
                if (totalHours > 0) {
                    callDuration = fmt.format("%2d:%02d:%02d", totalHours, totalMinutes % 60, totalSeconds % 60).toString()
                } else {
                    callDuration = fmt.format("%2d:%02d", totalMinutes, totalSeconds % 60).toString()
                }
            }
        }

        val act = this.activity
        act.callDurationText.setText(callDuration)
        act.clinicianNameText.setText(clinicianName)
    }

    /**
     * Updates the button icon even when there is no publisher yet, so the icon follows
     * cameraEnabled before publishing starts. With a publisher, it switches video sending on or
     * off without rebuilding it and refreshes the local preview on the UI thread.
     */
    fun updateCameraState(){
        LogInstrumentation.d(TAG, "update camera state to:$cameraEnabled")
        val act = this.activity

        if (cameraEnabled){
            act.cameraButton.setImageResource((R.drawable.ic_camera))
        } else {
            act.cameraButton.setImageResource((R.drawable.ic_camera_disabled))
        }


        if (publisher != null) {

            publisher?.setPublishVideo(cameraEnabled)

            val publisherView = publisher!!.view
            // The values are captured before posting, so the runnable sees the state as of this
            // call.
            val cameraOn = cameraEnabled
            act.runOnUiThread(
                Runnable {
                    act.updatePublisherState(cameraOn, publisherView)
                }
            )

        }
        else
            LogInstrumentation.w(TAG, "publisher NULL, ignore camera button press")
    }

    /**
     * Mirrors updateCameraState for audio: the icon always follows micEnabled, and setPublishAudio
     * is applied only when a publisher exists. No view refresh is needed here.
     */
    fun updateMicState(){
        LogInstrumentation.d(TAG, "update mic state to:$micEnabled")
        val act = this.activity

        if (micEnabled) {
            act.micButton.setImageResource((R.drawable.ic_mic))
        } else {
            act.micButton.setImageResource((R.drawable.ic_mic_disabled))
        }

        if (publisher != null) {

            publisher?.setPublishAudio(micEnabled)

        }
        else
            LogInstrumentation.w(TAG, "publisher NULL, ignore mic button press")
    }

    /**
     * Session connected. It wires up signals, starts a fresh chat thread, the activity timer and a
     * keep-alive, then routes on lastPatientState. CONSENT_DENIED opens the retry dialog and
     * leaves callState alone. SUBMITTED_CONSENT or CONSENT_OK moves to PERMISSIONS and requests
     * device permissions. Any other value moves to CONSENT and opens the consent screen.
     */
    override fun onConnected(session: Session?){
        val act = activity
        LogInstrumentation.d(TAG, "connected to session")

        // Signals are handled only once this listener is set. The connection id read from the
        // callback's session is later compared against chat senders.
        this.session!!.setSignalListener(this)
        // capture our connection string
        ownConnectionId = session!!.connection.connectionId

        // new chat thread, refresh chat messages.
        LogInstrumentation.d(TAG, "clear Chat Thread and reset my commenterId=12345")
        // Replaces the shared thread with a new one. The users that connect added to the old
        // thread are not added to this one here; only the commenter id is set again.
        HepApplication.generalChatThread = ChatThread()
        HepApplication.generalChatThread.setMyCommenterId(12345L)

        // Stopped again in shutdownSession unless pendingMeetingId is set.
        HepApplication.activityTracker.startTimer()

        // The handler runs on the main looper and posts the task once after 1000 ms. Nothing here
        // posts it again, so any repeat has to come from the task itself.
        keepAliveHandler = Handler(Looper.getMainLooper())
        keepAliveTask = TelehealthTask(this, 1)

        keepAliveHandler!!.postDelayed(keepAliveTask!!, 1000 )



        LogInstrumentation.d(TAG, "processing initial PatientState=${lastPatientState}")
        if (lastPatientState ==  TelehealthPatientState.CONSENT_DENIED.rawType){
            // show a dialog, to try again
            act.launchConsentRetry()
        }
        else if (lastPatientState == TelehealthPatientState.SUBMITTED_CONSENT.rawType) {
            callState = TelehealthCallState.PERMISSIONS.rawType

            LogInstrumentation.d(TAG, "onConnected to Session, patient submitted consent, doPermissions, STATE=${TelehealthCallState.getNameForType(callState)}")

            act.requestDevicePermissions()
        }
        else if (lastPatientState ==  TelehealthPatientState.CONSENT_OK.rawType) {
            callState = TelehealthCallState.PERMISSIONS.rawType
            LogInstrumentation.d(TAG, "onConnected to Session, patient consent approved, doPermissions, STATE=${TelehealthCallState.getNameForType(callState)}")
            act.requestDevicePermissions()
        }
        else {
            // CONSENT here
            callState = TelehealthCallState.CONSENT.rawType
            LogInstrumentation.d(TAG, "fall though on patientState=${lastPatientState}, loadConsent STATE=${TelehealthCallState.getNameForType(callState)}")

            act.launchConsent()
        }
    }

    /**
     * Checks that the callback's session is the one this call holds. On a mismatch the call shuts
     * down with USER_DISCONNECT, which shows the survey unless suppressRestart is set.
     */
    override fun onConnectionCreated(session: Session?, connection: Connection?) {
        LogInstrumentation.d(TAG, "onConnectionCreated")
        // should match existing session
        if (this.session != session){
            LogInstrumentation.e(TAG, "error: bad session")
            shutdownSession(TelehealthDisconnectReason.USER_DISCONNECT)
        }
    }

    /**
     * Logs only, with no state change.
     */
    override fun onConnectionDestroyed(session: Session?, connection:  Connection?){
        LogInstrumentation.d(TAG, "onConnectionDestroyed:, not yet implemented")
    }

    /**
     * Ignores the disconnect entirely while a dialog is up. Nothing records the skipped event, so
     * shutdown then depends on some other path calling shutdownSession.
     */
    override fun onDisconnected(session: Session?){
        val act = activity

        if (act.isDialogShowing()){
            LogInstrumentation.w(TAG, "onDisconnected: ignore due to dialog")
            return
        }

        LogInstrumentation.d(TAG, "onDisconnected: check if we need to shut down the session")

        // clear all ongoing processes
        shutdownSession(TelehealthDisconnectReason.SYSTEM_DISCONNECT)

    }

    /**
     * Logs the error code and domain only; the call state is untouched.
     */
    override fun onError(session: Session?, error: OpentokError?){
        if (error != null){
            val code = error.errorCode
            val domain = error.errorDomain
            LogInstrumentation.e(TAG, "Session Listener: onError: ${error.message}, code:${code.name} domain:${domain.name}")
        }
        else
            LogInstrumentation.e(TAG, "Session Listener: onError: UNKNOWN")
    }

    /**
     * Dispatches on the signal type string. EXERCISE drives the shared video player, STATE feeds
     * patient state into handleStateChange, CALL_ESTABLISHED sets the start time, PATIENT_VERIFIED
     * fetches meeting details, and MESSAGE adds a chat message. Unknown types fall through without
     * any action.
     */
    override fun onSignalReceived(session: Session?, type: String?, data: String?, connection: Connection?){
        LogInstrumentation.d(TAG, "onSignalReceived: type=${type}, data=${data}")
        if (data == null) {
            LogInstrumentation.e(TAG, "missing data, ignore signal")
            return
        }

        if (type == SignalType.EXERCISE.rawType) {
            val act = activity
            // A fresh Gson parses the JSON through GsonInstrumentation. A missing action rejects
            // the whole signal.
            val signal = GsonInstrumentation.fromJson(Gson(), data, TelehealthSignal::class.java)
            if (signal == null || signal.action == null) {
                LogInstrumentation.e(TAG, "shared exercise signal missing data, ignore")
                return
            }
            LogInstrumentation.d(TAG, "got exercise signal action=${signal.action}")
            when (signal.action) {
                SharedExerciseAction.INITIALIZE.rawType -> {
                    if (signal.videoUrl == null) {
                        LogInstrumentation.e(TAG, "videoUrl missing from open shared exercise signal")
                        return
                    }
                    val videoUrl: String = signal.videoUrl!!

                    val tag = act.TAG
                    // Nothing happens once the activity is finishing.
                    if (!act.isFinishing) {
                        if (act.sharedVideoLayout.visibility == View.VISIBLE) {
                            LogInstrumentation.d(tag, "video already shared, close first")
                            // A second INITIALIZE replaces the shared video instead of stacking.
                            // The close runs on the current thread, while the initialization is
                            // posted to the UI thread.
                            act.closeSharedVideo()
                        }

                        LogInstrumentation.d(tag, "initializing video for $videoUrl")
                        act.runOnUiThread { act.initializeSharedVideo(videoUrl) }
                    }
                }
                SharedExerciseAction.PLAY.rawType -> {
                    val tag = act.TAG
                    // After a CLOSE the player fragment can be null, so late playback signals are
                    // logged and dropped.
                    if (act.playerFragment != null) {
                        LogInstrumentation.d(tag, "got PLAY playback signal")
                        // The container is made visible on PLAY, so playback is shown even if the
                        // container was hidden.
                        act.sharedVideoContainer.visibility = View.VISIBLE
                        act.playerFragment!!.startPlayback()

                    } else
                        LogInstrumentation.e(tag, "ignore play signal - player is gone")
                }
                SharedExerciseAction.PAUSE.rawType -> {
                    val tag = act.TAG
                    if (act.playerFragment != null) {
                        LogInstrumentation.d(tag, "got PAUSE playback signal")
                        act.playerFragment!!.pausePlayer()

                    } else
                        LogInstrumentation.e(tag, "ignore pause play signal - player is gone")

                }
                SharedExerciseAction.SEEK.rawType -> {
                    if (signal.position == null) {
                        LogInstrumentation.e(TAG, "seek missing position value")
                        return
                    }

                    // The position is in seconds and is converted to whole milliseconds with
                    // truncation. For example, 12.5 gives 12500 and 1.2345 gives 1234.
                    val fpos = signal.position!!.toDouble()
                    val tag = act.TAG

                    if (act.playerFragment != null) {
                        val millis = (1000 * fpos).toInt()
                        LogInstrumentation.d(tag, "got SEEK playback signal:$fpos, seek to millis:$millis")
                        act.playerFragment!!.seekTo(millis)
                    } else
                        LogInstrumentation.e(tag, "ignore seek play signal - player is gone")

                }
                SharedExerciseAction.MUTE.rawType -> {
                    // A MUTE signal without a value is dropped without a log.
                    if (signal.isMuted == null) {
                        return
                    }

                    val isMuted = signal.isMuted!!
                    val tag = act.TAG
                    if (act.playerFragment != null) {
                        LogInstrumentation.d(tag, "got MUTE playback signal")
                        act.playerFragment!!.setMute(isMuted)
                    } else
                        LogInstrumentation.e(tag, "ignore play signal - player is gone")

                }
                SharedExerciseAction.CLOSE.rawType -> act.closeSharedVideo()
                else -> LogInstrumentation.e(TAG, "ignoring unknown incoming play signal")
            }
        }
        else if (type == SignalType.STATE.rawType){
            // STATE data is a JSON array. Each entry for this patient updates patientStateSignal
            // and runs handleStateChange, so several matching entries are applied one after
            // another in order.
            val signals = GsonInstrumentation.fromJson(Gson(), data, Array<TelehealthSignal>::class.java).toList()


            for(signal in signals) {
                    if (signal.participantId == patientParticipantId) {
                        LogInstrumentation.d(TAG, "got Patient state signal:${signal.state}")
                        patientStateSignal = signal.state!!
                        handleStateChange()
                    }

            }

        }
        else if (type == SignalType.CALL_ESTABLISHED.rawType){
            val signal = GsonInstrumentation.fromJson(Gson(), data, TelehealthSignal::class.java)
            if (signal == null || signal.startedAt == null) {
                LogInstrumentation.e(TAG, "shared exercise signal missing data, ignore")
                return
            }
            LogInstrumentation.d(TAG, "got startCall signal=${signal.startedAt}")

            // Joda parses startedAt here, unlike the fixed pattern used for the join response.
            // Only the field is set; the label changes the next time updateCallDuration runs.
            callStartedMillis = DateTime(signal.startedAt).millis

            return

        }
        else if (type == SignalType.PATIENT_VERIFIED.rawType){
            val netManager = HepApplication.networkManager
            // Re-fetches the meeting after verification, using the meetingId from the join
            // response.
            netManager.getMeetingDetails(meetingId, TelehealthMeetingCallback(this, 0))

        }
        else if (type == SignalType.MESSAGE.rawType){
            // detect if we are the patient/sender of the message
            var isMe: Boolean = (connection!!.connectionId == ownConnectionId)

            val chatMessage: ChatMessage
            val signal = GsonInstrumentation.fromJson(Gson(), data, TelehealthSignal::class.java)
            if (signal == null || signal.message == null) {
                LogInstrumentation.e(TAG, "error, chat message missing message")
                return
            }

            LogInstrumentation.d(TAG, "got message signal=${signal.message}, timestamp=${signal.timestamp}, isMe=${isMe}")

            // Both branches add the message to the shared thread. They differ only in the sender
            // id and the ChatUser attached.
            if (isMe) {
                // echoed via server, mark as ours
                chatMessage = ChatMessage(
                    12345L.toString(),
                    patientUser,
                    signal.message,
                    Date(DateTime(signal.timestamp).millis)
                )


                    HepApplication.generalChatThread.addMessage(chatMessage)

            }
            else {
                chatMessage = ChatMessage(
                    "Clinician",
                    clinicianUser,
                    signal.message,
                    Date(DateTime(signal.timestamp).millis)
                )

                    HepApplication.generalChatThread.addMessage(chatMessage)

            }

            // updates UI
            val act = activity

            // With chat closed, the user gets a chime, the new-message dot and an updated
            // accessibility label, and the method returns. The message is already in the thread by
            // this point.
            if (!act.isChatOpen()) {
                // alert the user someone wants to chat
                act.playChime()
                act.newChatIndicator.visibility = View.VISIBLE

                act.telehealthChatButton.contentDescription = act.getString(R.string.ada_th_chat_button_new_msgs)
                act.showButtons() // ensure chat button is clickable, it may not be if we are shared screen (splitscreen) mode
                return
            }

            // chat already opened, add the recent message
            val chatFragment = act.chatFragment!!
            chatFragment.activity!!.runOnUiThread { chatFragment.updateUIWithMessages(chatMessage) }

            // With chat open, the chime sounds only when the app is not in the foreground.
            if (!HepGoActivity.inForeground){
                // alert the user someone wants to chat
                act.playChime()
            }

        }
    }

    /**
     * The setter drives the state machine. true moves callState to PERMISSIONS; false moves it to
     * PUBLISHING and calls publishStream. Each assignment of false, even a repeated one, builds
     * and publishes a new Publisher.
     */
    var workingOnPermissions: Boolean = false
        set(working) {
        field = working
        if (working)
            callState = TelehealthCallState.PERMISSIONS.rawType
        else
            callState = TelehealthCallState.PUBLISHING.rawType

        LogInstrumentation.d(TAG, "setWorkingOnPermissions: ${if (working) "" else "DONE, goto publish " }STATE=${
            TelehealthCallState.getNameForType(
                callState
            )
        }")


        if (!working)
            publishStream()

    }
    /**
     * Builds the local Publisher with camera and mic tracks fixed by cameraEnabled and micEnabled
     * at this moment; later toggles go through setPublishVideo and setPublishAudio. It then
     * publishes into the session, and onStreamCreated follows once the stream is live. Requires
     * session to be non-null.
     */
    fun publishStream() {
        val act = activity

        LogInstrumentation.d(TAG, "publishStream: camera=${cameraEnabled}, mic=${micEnabled}")
        publisher = Publisher.Builder(act).videoTrack(cameraEnabled).audioTrack(micEnabled).build()
        publisher!!.setName("Patient")

        publisher!!.setPublisherListener(this)


        // The renderer style is set only when a video track exists.
        if (cameraEnabled){
            LogInstrumentation.d(TAG, "camera enabled, set renderer")
            publisher!!.renderer.setStyle(
                BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL
            )
        }
        else
            LogInstrumentation.d(TAG, "camera not enabled, to not set renderer")

        session!!.publish(publisher)
    }


    /**
     * The patient's own published stream has ended. Unless a dialog is up, a state task is posted
     * to the activity. Unlike onStreamDropped, this callback does not check disconnecting.
     */
    override fun onStreamDestroyed(publisherKit: PublisherKit?, stream: Stream?){
        LogInstrumentation.d(TAG, "onStreamDestroyed: name:${stream!!.name}, id=${stream.streamId}, sessionId=${sessionId}")
        val act = activity

        if (act.isDialogShowing()){
            LogInstrumentation.w(TAG, "onStreamDestroyed: ignore due to dialog")
            return
        }

        LogInstrumentation.d(TAG, "onStreamDestroyed: shutting down")

        LogInstrumentation.e(act.TAG, "lost network connection, notify user")
        act.runOnUiThread(
            TelehealthStateTask(act, 1)
        )

    }

    /**
     * The local stream is live. It tells the server the call started, shows the local view and
     * refreshes the preview.
     */
    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream?){
        LogInstrumentation.d(TAG, "onStreamCreated:")

        val act = activity
        HepApplication.networkManager.callStarted(meetingId)

        // to show minimized local thumbnail

        showPublisherView()

        val publisherView = publisher!!.view
        val cameraOn = cameraEnabled
        act.runOnUiThread(
                Runnable {
                act.updatePublisherState(cameraOn, publisherView)
                }

            )


        // in case clinician was already present, show his view now
        if (clinicianPresent) {
            LogInstrumentation.d(TAG, "onStreamCreated: have clinician, create")

            createAndShowClinicianView()
        }
    }

    /**
     * A remote stream left. Any stream that is not a screen share is treated as the clinician
     * leaving and goes through handleStateChange. A screen share closes a pending shared-screen
     * window and clears its references.
     */
    override fun onStreamDropped(session: Session?, stream: Stream) {
        val act = activity
        if (act.isDialogShowing() || disconnecting){
            LogInstrumentation.w(TAG, "onStreamDropped: ignore due to dialog")
            return
        }

        // only the clinician stream affects the call, not the incoming screenshare
        if (!stream.streamVideoType.equals(Stream.StreamVideoType.StreamVideoTypeScreen)){

            LogInstrumentation.d(TAG, "onStreamDropped: show error and swap signal")

            // assume we lost clinician
            clinicianPresent = false
            handleStateChange()
            return
        }


        LogInstrumentation.d(TAG, "onStreamDropped: type:${stream.streamVideoType}")

        // The window is closed only if one was pending and the activity is still alive.
        if (!act.isFinishing && act.sharedScreenPending) {
            LogInstrumentation.d(act.TAG, "CLOSE shared screen window")
            act.sharedScreenPending = false

            act.runOnUiThread(
                TelehealthStateTask(act, 0)
            )
        }

        screenShareStream = null
        screenShareSubscriber = null
    }


    /**
     * A screen share is shown only when none is already showing; otherwise it is ignored and not
     * stored. Any other stream is kept as the clinician's and marks the clinician present.
     * handleStateChange then decides whether the view can be built yet.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        val act = activity
        LogInstrumentation.d(TAG, "onStreamReceived: name:${stream.name}, id=${stream.streamId}")

        // determine if it's a screenshare
        if (stream.streamVideoType.equals(Stream.StreamVideoType.StreamVideoTypeScreen)) {
            LogInstrumentation.d(TAG, "got screenshare")

            // only if there isn't already a screen share in progress
            if (!act.isSharedScreenShowing()){
                screenShareStream = stream
                createAndShowScreenShare(screenShareStream)
            }

            return
        }

        clinicianStream = stream
        clinicianStreamId = stream.streamId

        LogInstrumentation.d(TAG, "onStreamReceived: got Clinician Stream:, keep a handle to it")
        clinicianPresent = true
        handleStateChange()

    }

    /**
     * Subscribes to the given stream only if no screen-share subscriber exists, then hands its
     * view to the activity. onStreamDropped clears the subscriber so that the next share
     * subscribes afresh.
     */
    fun createAndShowScreenShare(stream: Stream?){
        val act = activity

        LogInstrumentation.d(TAG, "createAndShowScreenShare:")

        if (screenShareSubscriber == null) {
            LogInstrumentation.d(TAG, "createAndShowScreenShare: building subscriber")
            screenShareSubscriber = Subscriber.Builder(act, stream).build()
            screenShareSubscriber!!.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FIT)
            screenShareSubscriber!!.setSubscriberListener(this)
            session!!.subscribe(screenShareSubscriber)
        }
        act.addSharedScreen(screenShareSubscriber!!.view)
    }
    /**
     * Runs two independent edge checks. Patient: CONSENT_DENIED opens the retry dialog; CONSENT_OK
     * requests permissions only if callState is below PERMISSIONS, so a repeat after publishing is
     * only logged; other states just update lastPatientState. Clinician: on arrival, the view is
     * built once callState is at least PUBLISHING; on departure, the clinician UI is cleared.
     */
    fun handleStateChange(){
        val act = activity
        // handle patient state
        // also manage clinician state

        if (lastPatientState != patientStateSignal) {
            LogInstrumentation.d(TAG, "patientStateChange detected:")
            lastPatientState = patientStateSignal

            if (lastPatientState == TelehealthPatientState.CONSENT_DENIED.rawType) {
                // show a dialog, to try again
                act.launchConsentRetry()
            }
            else if (patientStateSignal == TelehealthPatientState.CONSENT_OK.rawType){
                LogInstrumentation.d(TAG, "handleStateChange: consent ok, set have consent region")

                // Example: CONSENT_OK arriving while callState is CONSENT moves it to PERMISSIONS
                // and asks for permissions once; a second CONSENT_OK finds PERMISSIONS and only
                // logs.
                if (callState < TelehealthCallState.PERMISSIONS.rawType) {
                    callState = TelehealthCallState.PERMISSIONS.rawType
                    LogInstrumentation.d(
                        TAG,
                        "onConnected to Session, patient submitted consent, doPermissions, " +
                                "STATE=${TelehealthCallState.getNameForType(callState)}"
                    )
                    act.requestDevicePermissions()
                }
                else
                    LogInstrumentation.d(TAG, "handleStateChange: have permissions, or permissions in progress")
            }

        }
        else
            LogInstrumentation.d(TAG, "no change in patient state")




        if (lastClinicianPresent != clinicianPresent){
            LogInstrumentation.d(TAG, "clinicianState change detected:")
            lastClinicianPresent = clinicianPresent

            if (lastClinicianPresent) {
                // Below PUBLISHING there is no publisher yet, so the view is left for
                // onStreamCreated to build.
                if (callState >= TelehealthCallState.PUBLISHING.rawType) {
                    LogInstrumentation.d(TAG, "done with publishing, subscribe")
                    createAndShowClinicianView()
                }
                else {
                    LogInstrumentation.d(TAG, "still working on permissions or publishing, don't create Clinician view")

                }
            }
            else {
                // the clinician has dropped out, remove them
                LogInstrumentation.d(TAG, "clinician seems to have dropped")
                // Marks the clinician as gone on the activity, posts a state task and refreshes
                // the local preview if a publisher exists.
                act.clinicianJoined = false

                act.runOnUiThread(TelehealthStateTask(act, 10))
                if (publisher != null) {
                    val publisherView = publisher!!.view
                    val cameraOn = cameraEnabled
                    act.runOnUiThread(
                        Runnable {
                            act.updatePublisherState(cameraOn, publisherView)
                        }
                    )
                }


            }
        }
        else
            LogInstrumentation.d(TAG, "no change in clinician state")

    }

    /**
     * Moves the existing clinician view into the activity's thumbnail. Before the first subscribe
     * there is nothing to move.
     */
    fun minimizeClinicianView(){
        val act = activity

        if (clinicianSubscriber != null) {
            act.addToClincianThumbnailView(clinicianSubscriber!!.view)
        }
        else
            LogInstrumentation.w(TAG, "don't have subscriber view yet, cant minimize")
    }

    fun showClinicianView(){
        if (clinicianSubscriber != null){
            LogInstrumentation.d(TAG, "showClinicianView: make visible")
            clinicianSubscriber!!.view.visibility =  View.VISIBLE
        }
    }
    fun showPublisherView(){
        if (publisher != null) {
            LogInstrumentation.d(TAG, "showPublisherView: make visible")

            publisher!!.view.visibility = View.VISIBLE
        }
    }

    /**
     * Logs only. A null subscriber is logged as "unknown".
     */
    override fun onVideoDataReceived(subscriberKit: SubscriberKit?) {
        val streamId = if (subscriberKit != null) subscriberKit.stream.streamId else "unknown"
        LogInstrumentation.d(TAG, "onVideoDataReceived: streamId=$streamId")
    }

    /**
     * Reacts only to the clinician stream. While a shared video is visible or a shared screen is
     * pending and chat is closed, the disabled thumbnail overlay is shown. With no pending shared
     * screen, the audio-only group is shown. With a shared screen pending and chat open, neither
     * is shown.
     */
    override fun onVideoDisabled(subscriberKit: SubscriberKit?, reason: String?) {
        val streamId = if (subscriberKit != null) subscriberKit.stream.streamId else "unknown"
        LogInstrumentation.d(TAG, "onVideoDisabled: streamId=$streamId message=${reason ?: "none"}")
        if (subscriberKit != null) {

            if (subscriberKit.stream.streamId == clinicianStreamId) {

                val act = activity
                act.hasClinicianVideo = false

                LogInstrumentation.d(act.TAG, "clinicianVideoDisabled:")
                if (((act.sharedVideoLayout.visibility == View.VISIBLE) || act.sharedScreenPending) && !act.isChatOpen()){
                    act.clinicianThumbnailDisabled.visibility = View.VISIBLE
                }
                else if (!act.sharedScreenPending){
                    act.clinicianAudioOnlyGroup.visibility = View.VISIBLE
                }


            } else {
                LogInstrumentation.d(TAG, "onVideoDisabled: screenshare")
            }
        }
        else {
            LogInstrumentation.e(TAG, "onVideoEnabled: missing sub, ignore")
        }
    }

    /**
     * Posts a state task to the activity unless it is finishing.
     */
    override fun onVideoDisableWarning(subscriberKit: SubscriberKit?) {
        val streamId = if (subscriberKit != null) subscriberKit.stream.streamId else "unknown"
        LogInstrumentation.d(TAG, "onVideoDisableWarning: streamId=${streamId}")
        val act = activity
        if (act.isFinishing) return

        act.runOnUiThread(
            TelehealthStateTask(act, 8)
        )

    }

    override  fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit?) {
        val streamId = if (subscriberKit != null) subscriberKit.stream.streamId else "unknown"
        LogInstrumentation.d(TAG, "onVideoDisableWarningLifted: streamId=$streamId")
    }

    /**
     * Mirrors onVideoDisabled for the clinician stream. In shared-video or shared-screen mode with
     * chat closed, the thumbnail and clinician view are shown and the disabled overlay is hidden;
     * otherwise the audio-only group is hidden.
     */
    override fun onVideoEnabled(subscriberKit: SubscriberKit?, reason: String?) {
        val streamId = if (subscriberKit != null) subscriberKit.stream.streamId else "unknown"
        LogInstrumentation.d(TAG, "onVideoEnabled: streamId=$streamId message=${reason ?: "none"}")
        // We only have one subscriber at a time
        if (subscriberKit != null) {

            if (subscriberKit.stream.streamId == clinicianStreamId) {
                val act = activity
                act.hasClinicianVideo = true

                LogInstrumentation.d(act.TAG, "clinicianVideoEnabled:")

                if (((act.sharedVideoLayout.visibility == View.VISIBLE) || act.sharedScreenPending) && !act.isChatOpen()) {
                    LogInstrumentation.d(act.TAG, "clinicianVideoEnabled: showing...")

                    act.clinicianThumbnailContainer.visibility = View.VISIBLE
                    // This goes through the activity's telehealthCall field rather than this.
                    act.telehealthCall.showClinicianView()

                    act.clinicianThumbnailDisabled.visibility = View.GONE
                } else {
                    act.clinicianAudioOnlyGroup.visibility = View.INVISIBLE
                }
            } else {
                LogInstrumentation.d(TAG, "onVideoEnabled: screenshare")
            }
        }
        else {
            LogInstrumentation.e(TAG, "onVideoEnabled: missing sub, ignore")
            }
        }

    /**
     * Publisher errors are only logged; the call carries on.
     */
    override fun onError(publisherKit: PublisherKit?, error: OpentokError?) {
        if (error != null){
            val code = error.errorCode
            val domain = error.errorDomain
            LogInstrumentation.e(TAG, "Publisher Listener: onError: ${error.message}, code:${code.name} domain:${domain.name}")
        }
        else
            LogInstrumentation.e(TAG, "Publisher Listener: onError: UNKNOWN")
    }

    /**
     * error is declared non-null here, unlike the session and publisher handlers.
     */
    override fun onError(subscriberKit: SubscriberKit?, error: OpentokError) {
        val code = error.errorCode
        val domain = error.errorDomain
        LogInstrumentation.e(TAG, "Subscriber Listener: onError: ${error.message}, code:${code.name} domain:${domain.name}")
    }


    /**
     * A subscriber connected. For the clinician, the waiting-room UI is swapped for the call UI,
     * video events are routed here, and callState becomes IN_CALL. A screen share only gets the
     * video listener.
     */
    override fun onConnected(subscriberKit: SubscriberKit) {
        // the subscriber may be the clinician or the screenshare
        val act = activity

        if (subscriberKit.stream.streamVideoType != Stream.StreamVideoType.StreamVideoTypeScreen) {

            LogInstrumentation.d(act.TAG, "exitWaitingRoom")
            act.buttonsInitialized=false
            act.waitingRoomMessage.visibility = View.GONE
            act.callDurationText.visibility = View.VISIBLE
            act.telehealthChatButton.visibility = View.VISIBLE
            act.clinicianNameText.visibility = View.VISIBLE
            act.showButtons()

            LogInstrumentation.d(
                TAG,
                "onConnected: Subscriber connected. Stream: " + subscriberKit.stream.streamId
            )

            subscriberKit.setVideoListener(this)

            // only time real connections for a call, not rejoins
            if ((connectStartTime == 0L) || (callState >= TelehealthCallState.IN_CALL.rawType)) {
                LogInstrumentation.d(
                    TAG,
                    "rejoin: do not send duration to connect analytic"
                )
            } else {
                val connectDuration: Int =
                    (((System.currentTimeMillis() - connectStartTime) / 1000)).toInt()
                LogInstrumentation.d(TAG, "duration to connect seconds:$connectDuration")
            }

                // The launch source and appActive are reset only on the first move into IN_CALL,
                // not on rejoins.
                if (callState < TelehealthCallState.IN_CALL.rawType) {

                LogInstrumentation.d(TAG, "setCallStarted: track source and clear Launch Source")
                HepApplication.setLaunchSource(LaunchSource.UNKNOWN)

                if (HepApplication.appActive) {
                    HepApplication.appActive = false
                }

                }
            // Set on every clinician connect, so any later clinician connect counts as a rejoin.
            callState = TelehealthCallState.IN_CALL.rawType
        }
        else {
            LogInstrumentation.d(TAG, "onConnected to screenshare")
            subscriberKit.setVideoListener(this)

        }

    }


    /**
     * Logs only; stream loss is handled in onStreamDropped.
     */
    override fun onDisconnected(subscriberKit: SubscriberKit) {
        LogInstrumentation.d(TAG, "onDisconnected: Subscriber disconnected. Stream: " + subscriberKit.stream.streamId)
    }

    companion object {
        private const val TAG = "MB-TelehealthCall"

        /**
         * The call of the open visit screen, cleared when it shuts down. HepApplication.exitTelehealth
         * hangs it up.
         */
        @JvmStatic
        var activeCall: TelehealthCall? = null
    }

}
