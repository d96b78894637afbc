/*
 * Runs the patient side of a telehealth video call. It joins by meeting id or room id, takes the
 * patient through consent and device permissions, and lays out on screen the clinician stream, the
 * patient's own preview, a shared exercise video and a chat panel. A single TelehealthCall, built
 * in onCreate and also published as TelehealthCall.activeCall, holds the session state. The call
 * reaches back into this activity through ClinicianViewHost methods such as addClinician and
 * addToClincianThumbnailView, and this activity pushes camera and microphone changes into the
 * call. A positive result from the consent screen is sent as the consent and moves the call to the
 * permissions state, after which requestDevicePermissions turns the camera and microphone on. Exit
 * paths such as hang-up, back, logout and destroy each call shutdownSession with a reason naming
 * how the call ended.
 */
package com.telvetro.hep.go.activities

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.telvetro.core.activities.ActivityControls
import com.telvetro.core.etc.FrameLayout16x9
import com.telvetro.core.player.PlayerFragment
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.ClinicianViewHost
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.TelehealthCall
import com.telvetro.hep.go.support.TelehealthMeetingCallback
import com.telvetro.hep.go.fragments.TelehealthChatFragment
import com.telvetro.hep.go.model.TelehealthCallState
import com.telvetro.hep.go.model.TelehealthDisconnectReason
import com.telvetro.hep.go.model.TelehealthPatientState
import com.telvetro.hep.go.network.json.telehealth.ConsentPostData
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Acts both as the host the call draws its video views into and as the controls host for the
 * shared-video player; most ActivityControls overrides here only log.
 */
@Instrumented
class TelehealthActivity : HepGoReferListenerActivity(), ClinicianViewHost, ActivityControls {
    lateinit var contentRoot: View
    lateinit var telehealthCall: TelehealthCall
    /**
     * True while ConsentActivity or ConsentRetryActivity is open; isDialogShowing reports true for
     * that span, and onActivityResult clears it for every returning result.
     */
    var consentInProgress = false
    var dialog: Dialog? = null

    /**
     * Set once the clinician's stream has been placed by addClinician, whether in the main area or
     * the thumbnail.
     */
    var clinicianJoined = false
    /**
     * Set by handleJoinError; onDestroy then shuts the session down with ERROR_JOINING instead of
     * USER_DISCONNECT.
     */
    var joinFailed = false
    /**
     * Set when the patient backs out of consent; the next onResume finishes the activity instead
     * of resuming the call.
     */
    var tearingDown = false
    /**
     * Guards hangUp so that repeated taps shut the session down only once.
     */
    var hangupPressed = false

    lateinit var chatFragmentContainer: FrameLayout
    var chatFragment: TelehealthChatFragment? = null
    /**
     * Portrait height of the chat panel in pixels, computed in onCreate as 65% of the screen
     * height; it stays 1 until then.
     */
    var partialChatHeight = 1
    lateinit var clinicianGoneBanner: CardView
    lateinit var clinicianAudioOnlyGroup: View
    lateinit var waitingRoomMessage: TextView
    lateinit var telehealthChatButton: ImageView
    lateinit var newChatIndicator: ImageView

    lateinit var buttonsAndThumbnails: View
    lateinit var telehealthHeaderRow: View
    lateinit var publisherThumbnailContainer: FrameLayout
    lateinit var publisherThumbnailDisabled: ImageView
    lateinit var clinicianThumbnailContainer: FrameLayout
    lateinit var clinicianThumbnailDisabled: ImageView
    lateinit var subscriberContainer: FrameLayout
    lateinit var subscriberViewDisabled: ImageView
    lateinit var cameraButton: ImageView
    lateinit var micButton: ImageView

    lateinit var sharedVideoContainer: FrameLayout16x9
    lateinit var sharedVideoLayout: View
    /**
     * Created in initializeSharedVideo; hideSharedVideo needs it to be non-null.
     */
    var playerFragment: PlayerFragment? = null
    /**
     * Uri of the shared video. getImageUri hands it out, or Uri.EMPTY when it is null, and
     * hideSharedVideo clears it.
     */
    var currentUri: Uri? = null

    lateinit var consentLoadingOverlay: View
    lateinit var consentLoadingSpinner: ProgressSpinner
    lateinit var callDurationText: TextView
    lateinit var clinicianNameText: TextView
    /**
     * Pixels per dp, used to convert the toast offset; it stays 1.0 until onCreate reads the
     * display metrics.
     */
    var displayDensity = 1.0f
    lateinit var excludingChatLayout: FrameLayout

    /**
     * Downward translation in pixels that slides the button row off the bottom of the screen; set
     * from the button height in onCreate.
     */
    var buttonsHiddenOffset = 0f
    /**
     * Negative, so the header slides up off the top of the screen by its own height.
     */
    var headerHiddenOffset = 0f
    lateinit var buttonHandler: Handler
    /**
     * Posted on buttonHandler 3000 ms after the controls reappear; it is removed whenever the
     * timer is reset or the activity pauses.
     */
    lateinit var buttonRunnable: TelehealthStateTask
    /**
     * When false, showButtons slides the controls back in instead of only restarting the hide
     * timer.
     */
    var autoHideButtons = true

    /**
     * onCreate finishes when both ids are missing from the intent; when both are present,
     * meetingId is the one used to join.
     */
    var roomId: String? = null
    var meetingId: String? = null

    /**
     * The order matters: onRequestPermissionsResult treats grantResults[0] as the microphone and
     * grantResults[1] as the camera, the same order declared here.
     */
    val mediaPermissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    val micPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * showButtons acts only while this is false.
     */
    var buttonsInitialized = true
    /**
     * Set as soon as addSharedScreen schedules its view, before the layout turns visible, so
     * isSharedScreenShowing already reports true in that gap.
     */
    var sharedScreenPending = false

    /**
     * Last known state of the patient's camera and of the clinician's video; closeChat uses them
     * to choose between the live views and the disabled placeholders.
     */
    var hasSelfCamera = true
    var hasClinicianVideo = true

    var keyboardVisible = false

    var permissionDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telehealth)

        // Every lookup uses !!, so a layout missing any of these ids fails at startup rather than
        // later.
        contentRoot = findViewById(R.id.content_root)!!
        setEdgeToEdgePadding(contentRoot)

        chatFragmentContainer = findViewById(R.id.chatFragmentContainer)!!
        clinicianAudioOnlyGroup = findViewById(R.id.clinicianAudioOnlyGroup)!!
        telehealthChatButton = findViewById(R.id.telehealthChatButton)!!
        newChatIndicator = findViewById(R.id.telehealthNewChatIndicator)!!
        waitingRoomMessage = findViewById(R.id.telehealthWaitingRoomMessage)!!

        publisherThumbnailContainer = findViewById(R.id.publisherThumbnailContainer)!!
        publisherThumbnailDisabled = findViewById(R.id.publisherThumbnailDisabled)!!

        subscriberContainer = findViewById(R.id.subscriberContainer)!!
        subscriberViewDisabled = findViewById(R.id.subscriberViewDisabled)!!

        clinicianGoneBanner = findViewById(R.id.clinicianGoneBanner)!!

        clinicianThumbnailContainer = findViewById(R.id.clinicianThumbnailContainer)!!
        clinicianThumbnailDisabled = findViewById(R.id.clinicianThumbnailDisabled)!!

        sharedVideoLayout = findViewById(R.id.sharedVideoLayout)!!
        cameraButton = findViewById(R.id.cameraButton)!!
        micButton = findViewById(R.id.micButton)!!

        consentLoadingOverlay = findViewById(R.id.consentLoadingOverlay)!!
        consentLoadingSpinner = findViewById(R.id.consentLoadingSpinner)!!
        callDurationText = findViewById(R.id.telehealthCallDuration)!!
        clinicianNameText = findViewById(R.id.telehealthClinicianName)!!
        sharedVideoContainer = findViewById(R.id.sharedVideoContainer)!!
        excludingChatLayout = findViewById(R.id.telehealthExcludingChat)!!

        buttonsAndThumbnails = findViewById(R.id.buttonsAndThumbnails)!!
        telehealthHeaderRow = findViewById(R.id.telehealthHeaderRow)!!

        // Either extra may be absent. The ids are kept so that startSurvey and the consent screens
        // can pass them on.
        if (intent.hasExtra("meeting_id")) {
            meetingId = intent.getStringExtra("meeting_id")
        }
        if (intent.hasExtra("room_id")) {
            roomId = intent.getStringExtra("room_id")
        }
        if (meetingId == null && roomId == null) {
            LogInstrumentation.e(TAG, "programmer error - missing meeting info")
            finish()
        }

        // The call starts with empty strings and an OFFLINE patient state. previousActivity and
        // activity both point at this activity, which is how the call reaches back into it later,
        // for example through telehealthCall.activity.addClinician.
        telehealthCall = TelehealthCall()
        telehealthCall.apply {
            previousActivity = this@TelehealthActivity
            activity = this@TelehealthActivity
            pendingMeetingId = this@TelehealthActivity.roomId
            meetingId = this@TelehealthActivity.meetingId
            patientStateSignal = TelehealthPatientState.OFFLINE.rawType
            lastPatientState = TelehealthPatientState.OFFLINE.rawType
            callState = TelehealthCallState.INITIAL.rawType
            clinicianName = ""
            token = ""
            sessionId = ""
            apiKey = ""
            retryCount = 5
            pendingJoinError = ""
            pendingSignalData = ""
            pendingStreamId = ""
            clinicianStreamId = ""
            pendingStreamType = ""
            chatUsers = ArrayList()
            ownConnectionId = ""
        }
        // The call is published as the active call before joining, so any code that reads
        // TelehealthCall.activeCall sees it while the join request is in flight.
        TelehealthCall.activeCall = telehealthCall
        // The state moves from INITIAL to JOINING before the network request is made.
        telehealthCall.callState = TelehealthCallState.JOINING.rawType
        LogInstrumentation.d("MB-TelehealthCall", "join: STATE=" + TelehealthCallState.getNameForType(telehealthCall.callState))

        // A meeting id wins over a room id. The callback receives the same call object, so the
        // join result updates it.
        if (telehealthCall.meetingId != null) {
            telehealthCall.meetingId?.let {
                HepApplication.networkManager.joinTeleheathViaMeeting(it, TelehealthMeetingCallback(this@TelehealthActivity.telehealthCall, 1))
            }
        } else {
            HepApplication.networkManager.joinTeleheathViaRoom(roomId, TelehealthMeetingCallback(this@TelehealthActivity.telehealthCall, 2))
        }

        contentRoot.viewTreeObserver.addOnGlobalLayoutListener(LayoutChangeListener(contentRoot, 0, this@TelehealthActivity))

        displayDensity = resources.displayMetrics.density
        // Example: a screen 2000 px tall gives a portrait chat panel 1300 px high.
        partialChatHeight = (resources.displayMetrics.heightPixels * 0.65f).toInt()

        buttonsHiddenOffset = resources.getDimensionPixelSize(R.dimen.telehealth_button_height).toFloat()
        // Negated so that the header moves up while the buttons move down.
        headerHiddenOffset = -resources.getDimensionPixelSize(R.dimen.telehealth_header_height).toFloat()
        // Uses the main looper, so the hide task runs on the UI thread.
        buttonHandler = Handler(Looper.getMainLooper())
        buttonRunnable = TelehealthStateTask(this, 9)

        // Any touch on the call surface resets the controls timer. Returning false leaves the
        // touch unconsumed, so child views still receive it.
        contentRoot.setOnTouchListener { _, _ ->
            showButtons()
            false
        }
    }

    /**
     * Chat counts as open exactly when its container is visible; closeChat sets the container to
     * GONE.
     */
    fun isChatOpen() = chatFragmentContainer.visibility == View.VISIBLE

    @androidx.annotation.MainThread
    fun setCaptionsEnabled(enabled: Boolean) {
        PrefKey.CAPTIONS.setBoolean(enabled)
    }

    /**
     * Animate buttons and header off screen
     */
    fun animateButtonsAway() {
        LogInstrumentation.d(TAG, "animateButtonsAway: $buttonsHiddenOffset")

        // controls stay on screen while spoken feedback is active
        val am = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        if (am.isEnabled && !am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty()) {
            return
        }

        // The listener is attached only to the button animation; the header animates in parallel
        // by its negative offset.
        buttonsAndThumbnails.animate().setListener(TelehealthAnimatorListener(this, 0)).translationY(buttonsHiddenOffset)
        telehealthHeaderRow.animate().translationY(headerHiddenOffset)
    }

    fun animateButtonsBack() {
        LogInstrumentation.d(TAG, "animateButtonsBack")
        // Cancels any pending hide before scheduling a fresh one, so a burst of calls leaves a
        // single timer firing 3000 ms after the last call.
        buttonHandler.removeCallbacks(buttonRunnable)

        buttonsAndThumbnails.animate().setListener(TelehealthAnimatorListener(this, 1)).translationY(0f)
        telehealthHeaderRow.animate().translationY(0f)

        buttonHandler.postDelayed(buttonRunnable, 3000)
    }

    @androidx.annotation.MainThread
    override fun addClinician(view: View) {
        // While a shared screen or video occupies the main area, or is about to, the clinician is
        // sent to the thumbnail instead.
        if (!isSharedScreenShowing()) {
            LogInstrumentation.d(TAG, "addClinician: to main container")

            // Clearing first keeps exactly one stream view in the main container when the
            // clinician rejoins.
            subscriberContainer.removeAllViews()
            subscriberContainer.addView(view)
            subscriberContainer.visibility = View.VISIBLE
            subscriberViewDisabled.visibility = View.INVISIBLE

            // Without clinician video, the audio-only group covers the stream view.
            if (hasClinicianVideo) {
                clinicianAudioOnlyGroup.visibility = View.INVISIBLE
            } else {
                clinicianAudioOnlyGroup.visibility = View.VISIBLE
            }
        } else {
            LogInstrumentation.d(TAG, "addClinician:, have shared screen or video, add to thumbnail")
            telehealthCall.minimizeClinicianView()
        }

        // Every arrival, whether in the main area or the thumbnail, hides the clinician-gone
        // banner, marks the clinician as joined and plays the chime.
        clinicianGoneBanner.visibility = View.INVISIBLE
        clinicianJoined = true
        playChime()
    }

    /**
     * Plays the notification chime once and releases its player when done. MediaPlayer.create
     * returns null when the sound cannot be prepared; the chime is then simply skipped.
     */
    fun playChime() {
        val mediaPlayer = MediaPlayer.create(this, R.raw.telehealth_notification_bing)
        mediaPlayer?.setOnCompletionListener { it.release() }
        mediaPlayer?.start()
    }

    fun isSharedScreenShowing() = (sharedVideoLayout.visibility == View.VISIBLE || sharedScreenPending)

    /**
     * May be called by the call off the main thread, so the view is attached through
     * runOnUiThread, and sharedScreenPending covers the time until the layout turns visible. A
     * call made once the layout is already visible is ignored.
     */
    override fun addSharedScreen(view: View) {
        if (isFinishing()) {
            return
        }
        if (sharedVideoLayout.visibility != View.VISIBLE) {
            sharedScreenPending = true
            runOnUiThread {
                sharedVideoContainer.addView(view)
                sharedVideoLayout.visibility = View.VISIBLE
            }
        }
    }

    @androidx.annotation.MainThread
    override fun addToClincianThumbnailView(view: View) {
        LogInstrumentation.d(TAG, "adding to Clinician Thumbnail view")
        clinicianThumbnailContainer.visibility = View.VISIBLE

        if (clinicianAudioOnlyGroup.visibility == View.VISIBLE) {
            clinicianAudioOnlyGroup.visibility = View.INVISIBLE
            clinicianThumbnailDisabled.visibility = View.VISIBLE
        }

        // Only one view stays in the thumbnail; the previous one is dropped.
        clinicianThumbnailContainer.removeAllViews()
        clinicianThumbnailContainer.addView(view)
    }

    /**
     * Ends the call with USER_TIMEOUT before leaving for the start screen.
     */
    override fun logout() {
        telehealthCall.shutdownSession(TelehealthDisconnectReason.USER_TIMEOUT)

        returnToStartScreen()
    }

    /**
     * room_id is added only when it is known, while meeting_id is always put, possibly as null.
     * finish runs before startActivity, so the call screen leaves the back stack.
     */
    fun startSurvey() {
        LogInstrumentation.d(TAG, "startSurvey")
        val i = Intent(this, TelehealthSurveyActivity::class.java)
        roomId?.let {
            i.putExtra("room_id", roomId)
        }
        i.putExtra("meeting_id", meetingId)
        finish()
        startActivity(i)
    }

    /**
     * Records the failure for the shutdown reason chosen in onDestroy, then hands the on-screen
     * handling to a state task on the main thread. Nothing happens once the activity is finishing.
     */
    fun handleJoinError() {
        if (isFinishing()) {
            return
        }
        joinFailed = true

        runOnUiThread(TelehealthStateTask(this, 7))
    }

    /**
     * Does nothing when chat is already closed. Otherwise it restores each thumbnail to either its
     * live view or its placeholder according to hasClinicianVideo and hasSelfCamera, removes the
     * chat fragment, and gives the call area its full height back.
     */
    fun closeChat() {
        if (!isChatOpen()) {
            return
        }

        hideKeyboard(chatFragmentContainer)

        LogInstrumentation.d(TAG, "UNhidingThumbnails")
        if (hasClinicianVideo) {
            clinicianThumbnailContainer.visibility = View.VISIBLE
        } else {
            clinicianThumbnailDisabled.visibility = View.VISIBLE
        }

        if (hasSelfCamera) {
            publisherThumbnailContainer.visibility = View.VISIBLE
        } else {
            publisherThumbnailDisabled.visibility = View.VISIBLE
        }

        // The fragment is removed, but chatFragment keeps the instance, so onChatClick can add it
        // again and only reinitialise its adapter. commitAllowingStateLoss lets this run even
        // after the state is saved.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(chatFragment as Fragment)
        transaction.commitAllowingStateLoss()
        telehealthChatButton.setImageResource(R.drawable.ic_chat_inactive)
        chatFragmentContainer.visibility = View.GONE
        if (hasSelfCamera) {
            LogInstrumentation.d(TAG, "closeChat, have self camera - show")
            publisherThumbnailContainer.visibility = View.VISIBLE
            telehealthCall.showPublisherView()
        } else {
            LogInstrumentation.d(TAG, "closeChat, DONT have self camera show disabled")
            publisherThumbnailDisabled.visibility = View.VISIBLE
        }

        // Resets the call area to full height, undoing any space the chat took.
        val layoutParams = excludingChatLayout.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        excludingChatLayout.layoutParams = layoutParams

        // For an audio-only clinician, the thumbnail placeholder shows when a shared screen fills
        // the main area; otherwise the audio-only group fills the main area.
        if (hasClinicianVideo) {
            LogInstrumentation.d(TAG, "closeChat: have Clinician - show")
            telehealthCall.showClinicianView()
        } else {
            if (isSharedScreenShowing()) {
                LogInstrumentation.d(TAG, "closeChat: DONT have Clinician - show disabled")
                clinicianThumbnailDisabled.visibility = View.VISIBLE
            } else {
                clinicianAudioOnlyGroup.visibility = View.VISIBLE
                clinicianThumbnailDisabled.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Acts only when a player exists and its layout is visible; the teardown itself runs as a
     * state task on the main thread.
     */
    fun closeSharedVideo() {
        if (isFinishing()) {
            return
        }

        if (playerFragment != null && sharedVideoLayout.visibility == View.VISIBLE) {
            LogInstrumentation.d(TAG, "CLOSE video window")
            runOnUiThread(TelehealthStateTask(this, 5))
        }
    }

    /**
     * Requires playerFragment from initializeSharedVideo. Clearing currentUri makes getImageUri
     * return Uri.EMPTY afterwards, while the fragment reference itself is kept.
     */
    fun hideSharedVideo() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(playerFragment!!)
        transaction.commitAllowingStateLoss()
        sharedVideoLayout.visibility = View.GONE
        playerFragment!!.stopPlayer()
        currentUri = null
    }

    /**
     * Shows the exercise video the clinician shares. The player takes the shared area and the
     * clinician moves to the thumbnail; playback then follows the clinician's signals.
     */
    fun initializeSharedVideo(url: String) {
        if (isFinishing()) {
            return
        }
        currentUri = Uri.parse(url)
        playerFragment = PlayerFragment()
        playerFragment!!.host = this
        // replace rather than add, so any earlier player in the container is swapped out rather
        // than stacked.
        supportFragmentManager.beginTransaction().replace(R.id.sharedVideoContainer, playerFragment!!).commitAllowingStateLoss()
        sharedVideoLayout.visibility = View.VISIBLE
        // The clinician's stream leaves the main container for the thumbnail while the video
        // plays.
        minimizeSubscribedStream()
    }

    /**
     * Puts the patient's own preview in its thumbnail, shown while the camera is on and replaced by
     * the disabled placeholder while it is off. With chat open the thumbnails stay hidden.
     */
    fun updatePublisherState(cameraOn: Boolean, publisherView: View) {
        hasSelfCamera = cameraOn
        // A view can have only one parent, so it is detached from any other container before being
        // added here. If it is already in the thumbnail, it is left in place.
        if (publisherView.parent != publisherThumbnailContainer) {
            (publisherView.parent as? ViewGroup)?.removeView(publisherView)
            publisherThumbnailContainer.removeAllViews()
            publisherThumbnailContainer.addView(publisherView)
        }
        // hasSelfCamera is recorded above even when chat is open, so closeChat later restores the
        // right thumbnail.
        if (isChatOpen()) {
            return
        }
        if (cameraOn) {
            publisherThumbnailContainer.visibility = View.VISIBLE
            publisherThumbnailDisabled.visibility = View.INVISIBLE
        } else {
            publisherThumbnailContainer.visibility = View.INVISIBLE
            publisherThumbnailDisabled.visibility = View.VISIBLE
        }
    }

    /**
     * Landscape hides the navigation bar as well as the status bar so the call fills the screen;
     * portrait hides only the status bar. The thumbnails and chat are then laid out for the
     * orientation.
     */
    fun toggleSystemUIVisibilityForFullscreen(isLandscape: Boolean) {
        if (isLandscape) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        androidx.media3.exoplayer.audio.q(this, isLandscape, 2).run()
    }

    /**
     * Empties the main container and lets the call place the clinician in the thumbnail.
     */
    fun minimizeSubscribedStream() {
        LogInstrumentation.d(TAG, "minimizeSubscribedStream:")

        subscriberContainer.removeAllViews()
        telehealthCall.minimizeClinicianView()
    }

    fun hangUp() {
        LogInstrumentation.d(TAG, "onHangupPressed:")
        if (!hangupPressed) {
            hangupPressed = true
            telehealthCall.shutdownSession(TelehealthDisconnectReason.USER_DISCONNECT)
        }
    }

    /**
     * Reverses the thumbnail placement. A visible disabled thumbnail turns back into the
     * audio-only group in the main area, and the subscriber view is added again through
     * addClinician, which also replays the chime. Nothing is added while the call has no
     * subscriber yet.
     */
    fun moveClinicianToMain() {
        clinicianThumbnailContainer.removeAllViews()
        clinicianThumbnailContainer.visibility = View.INVISIBLE
        if (clinicianThumbnailDisabled.visibility == View.VISIBLE) {
            clinicianAudioOnlyGroup.visibility = View.VISIBLE
            clinicianThumbnailDisabled.visibility = View.INVISIBLE
        }

        val subscriber = telehealthCall.clinicianSubscriber
        if (subscriber != null) {
            telehealthCall.activity.addClinician(subscriber.view)
        } else {
            LogInstrumentation.w("MB-TelehealthCall", "don't have subscriber view yet, cant add to main")
        }
    }

    override fun getPosition(): Int {
        // Hands the stored speed-multiplier preference to the player host as its position.
        return PrefKey.SPEED_MULTIPLIER.getInt()
    }

    override fun clearSelection() {
        LogInstrumentation.d(TAG, "course runner:videoPlayStopped")
    }

    override fun getImageUri(): Uri {
        // Falls back to Uri.EMPTY while no shared video is set, so the caller always gets a Uri.
        return (when (currentUri) {
            null -> {
                LogInstrumentation.d(TAG, "course runner:getCurrentUri=NULL")
                Uri.EMPTY
            }
            else -> {
                LogInstrumentation.d(TAG, "course runner:getCurrentUri=$currentUri")
                currentUri
            }
        } as Uri)
    }
    override fun setTitle(title: String?) {
        // Logs the title as an error only; nothing is set on screen.
        LogInstrumentation.e(TAG, "course runner:notifyUserCriticalExit=" + (title ?: "NONE"))
    }

    override fun dismissProgress() {
        LogInstrumentation.d(TAG, "course runner:videoPlayStarted")
    }

    override fun refresh() {
        LogInstrumentation.d(TAG, "updatePlayState: not used")
    }
    override fun finishActivity() {
        LogInstrumentation.d(TAG, "getPausedPosition: not used")
    }

    /**
     * true gives the chat the full height and false gives it partialChatHeight; onChatClick makes
     * the same choice inline, based on orientation.
     */
    fun setChatHeight(match: Boolean) {
        if (match) {
            LogInstrumentation.d(TAG, "setting chat to match parent")
            val layoutParams = chatFragmentContainer.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            chatFragmentContainer.layoutParams = layoutParams
        } else {
            LogInstrumentation.d(TAG, "setting chat to partial parent")
            val layoutParams = chatFragmentContainer.layoutParams
            layoutParams.height = partialChatHeight
            chatFragmentContainer.layoutParams = layoutParams
        }
    }

    fun setPlayerSpeed(speed: Int) {
        LogInstrumentation.d(TAG, "course runner: setPlayerSpeed IGNORE")
    }

    override fun setEnabled(enabled: Boolean) {
        LogInstrumentation.d(TAG, "course runner:setFullscreen")
    }

    /**
     * The player host always reports not loading and, through isEmpty2, not empty.
     */
    override fun isLoading(): Boolean {
        return false
    }

    override fun isEmpty2(): Boolean {
        return false
    }

    /**
     * Hides both live thumbnails and both placeholders when chat opens; closeChat restores them.
     */
    fun hideThumbnails() {
        LogInstrumentation.d(TAG, "hidingThumbnails")
        clinicianThumbnailContainer.visibility = View.INVISIBLE
        clinicianThumbnailDisabled.visibility = View.INVISIBLE
        publisherThumbnailContainer.visibility = View.INVISIBLE
        publisherThumbnailDisabled.visibility = View.INVISIBLE
    }

    /**
     * True when either dialog is showing or a consent screen is open.
     */
    fun isDialogShowing(): Boolean {
        if (dialog?.isShowing != true && !consentInProgress) {
            if (permissionDialog?.isShowing != true) {
                return false
            }
        }
        return true
    }

    /**
     * Covers the call with a spinner while ConsentActivity runs. Its result returns to
     * onActivityResult under 56490, and the result code carries the outcome.
     */
    fun launchConsent() {
        consentLoadingOverlay.visibility = View.VISIBLE
        consentLoadingSpinner.startAnimation()
        consentInProgress = true
        val intent = Intent(this, ConsentActivity::class.java)
        intent.putExtra("meeting_id", meetingId)
        startActivityForResult(intent, 56490)
    }

    fun hasPermissions(vararg perms: String): Boolean {
        // Stops at the first permission that is not granted; with no permissions passed, it
        // returns true.
        perms.forEach { if (applicationContext.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) return false }
        return true
    }

    /**
     * Every result clears consentInProgress first. For request 56490, a positive code is the
     * chosen region id, -1 is a join error and -2 a timeout. Request 56494 is the return from app
     * settings. For request 56495, the retry screen, -2 is a timeout and -3 asks for consent
     * again. Anything else, including a cancelled consent, refuses consent and ends the call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        consentInProgress = false

        if (requestCode == 56490 && resultCode > 0) {
            LogInstrumentation.d(TAG, "got regionId=$resultCode from consent request")

            data!!.getStringExtra("region_name")!!
            LogInstrumentation.d(TAG, "showWaitingRoom: init buttons")
            buttonsInitialized = true

            // Each permission already granted is switched on on its own, so a patient with only
            // the microphone still publishes audio.
            if (hasPermissions(*cameraPermissions)) {
                LogInstrumentation.d("MB-TelehealthCall", "got camera permissions, force on - and publish")
                telehealthCall.screenShareActive = true
                telehealthCall.cameraEnabled = true
                telehealthCall.updateCameraState()
            }
            if (hasPermissions(*micPermissions)) {
                LogInstrumentation.d("MB-TelehealthCall", "got mic permissions, force on - and publish")
                telehealthCall.clinicianHasVideo = true
                telehealthCall.micEnabled = true
                telehealthCall.updateMicState()
            }

            runOnUiThread(TelehealthStateTask(this, 4))

            // The connection clock starts once consent succeeds, whether or not the session
            // exists.
            telehealthCall.connectStartTime = System.currentTimeMillis()
            if (telehealthCall.session != null) {
                // Example: region id 3 is posted as ConsentPostData(3) for the current meeting.
                // The patient state then becomes SUBMITTED_CONSENT and the call state PERMISSIONS.
                val consent = ConsentPostData(resultCode)

                HepApplication.networkManager.sendConsent(telehealthCall.meetingId, consent)

                telehealthCall.lastPatientState = TelehealthPatientState.SUBMITTED_CONSENT.rawType

                telehealthCall.callState = TelehealthCallState.PERMISSIONS.rawType
                LogInstrumentation.d("MB-TelehealthCall", "sendConsent: for $resultCode patient state SUBMITTED, call STATE=" + TelehealthCallState.getNameForType(telehealthCall.callState))

                // Routed through the call's activity, which is this one, to turn on or request the
                // camera and microphone.
                telehealthCall.activity.requestDevicePermissions()
            } else {
                LogInstrumentation.e("MB-TelehealthCall", "tried to send consent but session is null")
            }
        } else if (requestCode == 56490 && resultCode == -1) {
            handleJoinError()
        } else if (requestCode == 56490 && resultCode == -2) {
            LogInstrumentation.d(TAG, "user took too long on consent")
            returnToStartScreen()
        } else if (requestCode == 56494) {
            LogInstrumentation.d(TAG, "user returning from settings, restart call")
            // The old session is shut down with RESTART_CALL before the activity is rebuilt.
            telehealthCall.shutdownSession(TelehealthDisconnectReason.RESTART_CALL)
            // Uses recreate on P and later; older versions post a finish and a fresh start of this
            // activity class to the main looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.recreate()
            } else {
                Handler(Looper.getMainLooper()).post {
                    Intent(this@TelehealthActivity, javaClass).apply {
                        finish()
                        startActivity(this)
                    }
                }
            }
        } else if (requestCode == 56495 && resultCode == -2) {
            LogInstrumentation.d(TAG, "timeout on resubmit screen")
            returnToStartScreen()
        } else if (requestCode == 56495 && resultCode == -3) {
            LogInstrumentation.d(TAG, "user wants to resubmit consent region")
            launchConsent()
        } else {
            LogInstrumentation.d(TAG, "user canceled out of consent or consent retry")
            telehealthCall.shutdownSession(TelehealthDisconnectReason.REFUSED_CONSENT)
            // tearingDown makes the next onResume finish the activity; only room joins also go
            // back to the start screen here.
            tearingDown = true

            if (roomId != null) {
                returnToStartScreen()
            }

        }
    }

    /**
     * Posts a state task to the main thread, then opens ConsentRetryActivity; its result arrives
     * under 56495.
     */
    fun launchConsentRetry() {
        if (isFinishing()) {
            return
        }

        LogInstrumentation.d(TAG, "clearDialogs:")
        runOnUiThread(TelehealthStateTask(this, 11))

        consentInProgress = true
        val intent = Intent(this, ConsentRetryActivity::class.java)
        intent.putExtra("meeting_id", meetingId)
        startActivityForResult(intent, 56495)
    }

    fun showToast(message: String) {
        if (isFinishing()) {
            return
        }
        val toast = Toast(applicationContext)
        toast.duration = 3
        // The custom light toast sits at the bottom, raised 96 dp; with a density of 2.0 that is
        // 192 px.
        toast.setGravity(Gravity.BOTTOM, 0, (96 * displayDensity).toInt())
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.light_toast_layout, null)
        val textView = v.findViewById<TextView>(R.id.text)!!
        textView.text = message
        toast.view = v
        toast.show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val orientation = resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // Reapplies the fullscreen flags and layout for the new orientation on the main thread.
        runOnUiThread {
            toggleSystemUIVisibilityForFullscreen(isLandscape)
        }
    }

    fun onCloseChat(view: View) {
        LogInstrumentation.d(TAG, "close chat")
        closeChat()
    }

    fun onHangupPressed(view: View) {
        hangUp()
    }

    fun onCameraSwitchPressed(view: View) {
        // In this activity, screenShareActive is set only alongside a granted camera permission,
        // so it gates the camera buttons. Without it, a tap marks workingOnPermissions and posts a
        // state task instead.
        if (telehealthCall.screenShareActive) {
            telehealthCall.publisher?.apply {
                cycleCamera()
            } ?: LogInstrumentation.w("MB-TelehealthCall", "onCameraSwitchPressed: publisher is null, ignore")
        } else {
            LogInstrumentation.d("MB-TelehealthCall", "camera switch button pressed when no permissions, prompt")
            telehealthCall.workingOnPermissions = true
            if (!telehealthCall.activity.isFinishing) {
                telehealthCall.activity.runOnUiThread(TelehealthStateTask(telehealthCall.activity, 6))
            }
        }
    }

    fun onCameraPressed(view: View) {
        if (telehealthCall.screenShareActive) {
            telehealthCall.cameraEnabled = !telehealthCall.cameraEnabled
            telehealthCall.updateCameraState()
        } else {
            LogInstrumentation.d("MB-TelehealthCall", "camera button pressed when no permissions, prompt")
            telehealthCall.workingOnPermissions = true
            if (!telehealthCall.activity.isFinishing) {
                telehealthCall.activity.runOnUiThread(TelehealthStateTask(telehealthCall.activity, 6))
            }
        }
    }

    fun onMicPressed(view: View) {
        // In this activity, clinicianHasVideo is set only alongside a granted microphone
        // permission, so it gates the mic toggle in the same way.
        if (telehealthCall.clinicianHasVideo) {
            telehealthCall.micEnabled = !telehealthCall.micEnabled
            telehealthCall.updateMicState()
        } else {
            LogInstrumentation.d("MB-TelehealthCall", "mic button pressed when no permissions, prompt")
            telehealthCall.workingOnPermissions = true
            if (!telehealthCall.activity.isFinishing) {
                telehealthCall.activity.runOnUiThread(TelehealthStateTask(telehealthCall.activity, 3))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Flags the app-wide telehealth state as soon as the activity starts.
        HepApplication.setTelehealthInProgress(true)
    }

    override fun onPause() {
        LogInstrumentation.d(TAG, "onPause")
        // Stops the auto-hide timer and lets the screen sleep. suppressRestart stays true until
        // onResume clears it.
        buttonHandler.removeCallbacks(buttonRunnable)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onPause()
        telehealthCall.suppressRestart = true

        LogInstrumentation.e("MB-TelehealthCall", "pause call")
        if (telehealthCall.session != null) {
            telehealthCall.session?.onPause()
        }
    }

    override fun onResume() {
        super.onResume()

        // Set when consent was refused, so the activity closes instead of resuming the call.
        if (tearingDown) {
            LogInstrumentation.d(TAG, "onResume: tearingDown")
            finish()
        } else {
            LogInstrumentation.d(TAG, "onResume: resume")
            // Keep-screen-on is added here and cleared in onPause, so it holds only while the call
            // is in the foreground.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

            actionBar?.apply {
                hide()
            }

            telehealthCall.suppressRestart = false

            LogInstrumentation.e("MB-TelehealthCall", "resume call")
            if (telehealthCall.session != null) {
                telehealthCall.session?.onResume()
            }

            handleBackgroundNotification()

            val orientation = resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            runOnUiThread {
                toggleSystemUIVisibilityForFullscreen(isLandscape)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogInstrumentation.d(TAG, "onDestroy: check if we need to close a session")

        // The shutdown reason depends on joinFailed. This runs even when an earlier path has
        // already shut the session down, as hangUp, logout, onBackPressed and the consent paths
        // do.
        if (joinFailed) {
            telehealthCall.shutdownSession(TelehealthDisconnectReason.ERROR_JOINING)
        } else {
            telehealthCall.shutdownSession(TelehealthDisconnectReason.USER_DISCONNECT)
        }
    }

    override fun onBackPressed() {
        // super finishes the activity, and the session is then shut down as a user disconnect.
        super.onBackPressed()
        LogInstrumentation.d(TAG, "Back pressed, exit session")
        telehealthCall.shutdownSession(TelehealthDisconnectReason.USER_DISCONNECT)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Handles only request code 56491. Index 0 turns the microphone on and index 1 the camera;
        // an empty result array turns on neither. If both are still off, requestDevicePermissions
        // runs again; otherwise workingOnPermissions is cleared.
        if (requestCode == 56491) {
            LogInstrumentation.d(TAG, "telehealth permissions request")
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogInstrumentation.d("MB-TelehealthCall", "got mic permissions, force on - and publish")
                telehealthCall.clinicianHasVideo = true
                telehealthCall.micEnabled = true
                telehealthCall.updateMicState()
            }
            if (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                LogInstrumentation.d("MB-TelehealthCall", "got camera permissions, force on - and publish")
                telehealthCall.screenShareActive = true
                telehealthCall.cameraEnabled = true
                telehealthCall.updateCameraState()
            }

            if (!telehealthCall.clinicianHasVideo && !telehealthCall.screenShareActive) {
                LogInstrumentation.d(TAG, "returning from changing permissions - nothing set, do it again")
                requestDevicePermissions()
            } else {
                LogInstrumentation.d(TAG, "returning from changing permissions, restart call")
                telehealthCall.workingOnPermissions = false
            }
        }
    }

    /**
     * Marks the call as busy with permissions. With any media permission missing, a state task
     * takes over and workingOnPermissions stays set until onRequestPermissionsResult. With both
     * granted, whichever of camera and microphone is still off is turned on and the flag clears.
     */
    fun requestDevicePermissions() {
        if (isFinishing()) {
            return
        }
        telehealthCall.workingOnPermissions = true
        if (!hasPermissions(*mediaPermissions)) {
            LogInstrumentation.d(TAG, "requesting device permissions")
            runOnUiThread(TelehealthStateTask(this, 2))
        } else {
            LogInstrumentation.d(TAG, "already have permissions, turn them on")

            if (!telehealthCall.screenShareActive) {
                LogInstrumentation.d("MB-TelehealthCall", "got camera permissions, force on - and publish")
                telehealthCall.screenShareActive = true
                telehealthCall.cameraEnabled = true
                telehealthCall.updateCameraState()
            }
            if (!telehealthCall.clinicianHasVideo) {
                LogInstrumentation.d("MB-TelehealthCall", "got mic permissions, force on - and publish")
                telehealthCall.clinicianHasVideo = true
                telehealthCall.micEnabled = true
                telehealthCall.updateMicState()
            }
            telehealthCall.workingOnPermissions = false
        }
    }

    /**
     * Acts only while buttonsInitialized is false: it restarts the 3000 ms hide timer, or slides
     * the controls back in when auto-hide is off.
     */
    fun showButtons() {
        if (!buttonsInitialized) {
            LogInstrumentation.d(TAG, "showing buttons, reset timer")
            buttonHandler.removeCallbacks(buttonRunnable)

            if (autoHideButtons) {
                buttonHandler.postDelayed(buttonRunnable, 3000)
            } else {
                animateButtonsBack()
            }
        }
    }

    /**
     * Opens this app's system settings page. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page
     * out of the back stack and the recents list, and the return under 56494 restarts the call in
     * onActivityResult.
     */
    fun openAppSettings() {
        Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:" + packageName)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            startActivityForResult(this, 56494)
        }
    }

    fun onChatClick(view: View) {
        // Toggles chat: a tap while chat is open calls closeChat.
        if (!isChatOpen()) {
            LogInstrumentation.d(TAG, "open chat!!")
            hideThumbnails()
            chatFragmentContainer.visibility = View.VISIBLE

            // The fragment is created once and reused; on reuse, only its adapter is rebuilt.
            if (chatFragment == null) {
                chatFragment = TelehealthChatFragment()
                chatFragment?.telehealthCall = telehealthCall
            }  else {
                LogInstrumentation.e(TelehealthChatFragment.TAG, "refresh: init adapter again")
                chatFragment?.initAdapter()
            }

            val transaction = supportFragmentManager.beginTransaction()
            // Added under the tag Chat; closeChat removes the same instance.
            transaction.add(R.id.chatFragmentContainer, chatFragment!!, "Chat")
            transaction.commitAllowingStateLoss()

            // The patient's preview is hidden while chat replaces the thumbnails; closeChat shows
            // it again through the call.
            if (telehealthCall.publisher != null) {
                LogInstrumentation.d("MB-TelehealthCall", "hidePublisherView: hide")
                telehealthCall.publisher!!.view.visibility = View.INVISIBLE
            }

            // With a shared screen in the main area, the clinician sits only in the thumbnail, so
            // its view and the audio-only group are hidden. Otherwise, an audio-only clinician
            // keeps the audio-only group visible.
            if (isSharedScreenShowing()) {
                if (telehealthCall.clinicianSubscriber != null) {
                    LogInstrumentation.d("MB-TelehealthCall", "hideClinicianView: hide")
                    telehealthCall.clinicianSubscriber!!.view.visibility = View.INVISIBLE
                }
                clinicianAudioOnlyGroup.visibility = View.INVISIBLE
            } else if (!hasClinicianVideo) {
                clinicianAudioOnlyGroup.visibility = View.VISIBLE
            }

            telehealthChatButton.setImageResource(R.drawable.ic_chat_active)
            newChatIndicator.visibility =  View.GONE

            telehealthChatButton.contentDescription = getString(R.string.ada_th_chat_button)

            // Landscape chat takes the full height; portrait chat uses partialChatHeight, matching
            // setChatHeight.
            val orientation = resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LogInstrumentation.d(TAG, "setting chat to match parent")
                val layoutParams = chatFragmentContainer.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                chatFragmentContainer.layoutParams = layoutParams
            } else {
                LogInstrumentation.d(TAG, "setting chat to partial parent")
                val layoutParams = chatFragmentContainer.layoutParams
                layoutParams.height = partialChatHeight
                chatFragmentContainer.layoutParams = layoutParams
            }
        } else {
            LogInstrumentation.d(TAG, "open, but was already opened")
            closeChat()
        }
    }

    override fun hasPermission(): Boolean {
        // True only when Wi-Fi is not connected and the HD-only-on-Wi-Fi preference is on.
        return !HepApplication.isWifiOnAndConnected() && PrefKey.STREAM_HD_ONLY_WIFI.getBoolean()
    }
}
