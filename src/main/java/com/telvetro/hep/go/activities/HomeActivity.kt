/*
 * Runs the app's main tabbed screen: it swaps four fragments (exercises, resources, messages, my
 * activity) in and out of one container, keeps the tab highlights in step, and has each tab switch
 * re-check messages. On resume it either sends the user to an access-code, profile or intro screen
 * and finishes, or applies an episode change carried by push notification data, starts adherence
 * uploads and asks ProgramManager for a program update. notifyFinishedLoading, guarded by
 * finishedLoading (reset to false after each update request), runs the post-load chain: an update
 * notice, a jump to messages, or the queue of startup alerts held in initAlertManager, which
 * showNextAlert walks one dialog at a time. State is shared through HepApplication (programState,
 * pushNotificationData, networkManager, programMessages) and the ProgramManager and
 * PatientAccountManager instances, and telehealth polling reposts telehealthRunnable on a
 * main-looper Handler.
 */
package com.telvetro.hep.go.activities

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.telvetro.core.etc.EncryptionManager
import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.core.fragments.SpeechBubble
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.InteractionDay
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.PushNotificationData
import com.telvetro.hep.go.support.AdherenceFileStore
import com.telvetro.hep.go.support.AdherenceManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.DialogHandle
import com.telvetro.hep.go.support.MeetingJoiner
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.Syncable
import com.telvetro.hep.go.fragments.ExercisesFragment
import com.telvetro.hep.go.fragments.GoButtonOnboardingTooltip
import com.telvetro.hep.go.fragments.MessagesFragment
import com.telvetro.hep.go.fragments.MessagesUpdater
import com.telvetro.hep.go.fragments.MyActivityFragment
import com.telvetro.hep.go.fragments.ResourcesFragment
import com.telvetro.hep.go.network.NetworkManager
import com.telvetro.hep.go.network.RtmInteraction
import com.telvetro.hep.go.network.RtmInteractionType
import com.telvetro.hep.go.util.CalendarHost
import com.telvetro.hep.go.util.CalendarView
import com.telvetro.hep.go.util.DayUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.EnumSet
import java.util.HashSet

/**
 * The overrides of getSelectedDate, setSelectedDate, setDisplayedMonth, setItems and getMinDate
 * serve the calendar dialog, which receives this activity through calendarView.setParent(this) in
 * openCalendar.
 */
class HomeActivity : HepGoObserverActivity(), CalendarHost, Syncable {
    @JvmField
    var finishedLoading = false

    // fragments
    var myActivityFragment: MyActivityFragment? = null
    lateinit var selectEpisodeContainer: View
    var exercisesFragment: ExercisesFragment? = null
    lateinit var selectEpisodeShade: View
    var resourcesFragment: ResourcesFragment? = null
    lateinit var goFragmentContainer: FrameLayout
    var messagesFragment: MessagesFragment? = null
    lateinit var mecArchiveHeading: TextView
    var dataUploader: AdherenceFileStore? = null
    /**
     * -1 means no episode is waiting. onResume fills it from HepApplication.pushNotificationData,
     * and commonReloadToDifferentEpisode consumes it and puts it back to -1.
     */
    var pendingEpisodeId: Long = -1
    var programManager: ProgramManager? = null
    /**
     * Built at the very end of onCreate with this activity; setDisplayedMonth hands it the month
     * to load. As a lateinit it throws if the calendar asks for a month before onCreate has
     * finished.
     */
    lateinit var ixWorker: com.google.android.gms.internal.vision.e
    lateinit var toolbar: Toolbar
    lateinit var toolbarTitle: TextView
    lateinit var toolbarLogo: ImageView
    var npsAlertContainer: View? = null
    /**
     * Set true by notifyFinishedLoading and cleared by onNoConferencesFound, so only the first
     * no-conference result after a load advances the alert chain; later polling results leave it
     * alone.
     */
    var initAlertsPending = true
    /**
     * Read from the launch or new intent under ProfileActivity.Q1 and R1; onResume forwards them
     * to ProfileActivity only when both are non-empty.
     */
    var linkExtraOne: String? = null
    var linkExtraTwo: String? = null
    var settingsLinkView: View? = null
    var newMessageCount: TextView? = null
    lateinit var myMessagesContainer: View
    lateinit var resourcesContainer: View
    lateinit var resourcesNewBadge: View

    // nav buttons
    var exerciseButton: ImageView? = null
    var resourcesButton: ImageView? = null
    var messagesButton: ImageView? = null
    var myActivityButton: ImageView? = null
    var exerciseText: TextView? = null
    var resourcesText: TextView? = null
    var messagesText: TextView? = null
    var myActivityText: TextView? = null

    // screen restore
    var savedSelectedId = 0

    // messages data
    @JvmField
    var messagingEnabled = false
    /**
     * Set true before each thread-list request; while it stays true requestMessages returns
     * without sending another one.
     */
    var messagesRequestInFlight = false

    // onboarding
    var goButtonTooltip: GoButtonOnboardingTooltip? = null
    var onboardingTooltip: OnboardingTooltip? = null
    var calendarView: CalendarView? = null
    var calendarDialog: AlertDialog? = null
    var installReferrerClient: InstallReferrerClient? = null

    // telehealth
    lateinit var telehealthManager: MeetingJoiner
    @JvmField
    var pendingValue: String? = null
    @JvmField
    var conferenceJoinPending = false
    /**
     * Created in onCreate only when selectedProgramIndex is above -1, together with
     * telehealthRunnable; otherwise both stay unset, which is why stopTelehealthPolling
     * null-checks the handler and startTelehealthPolling re-tests the same index.
     */
    var telehealthHandler: Handler? = null
    lateinit var telehealthRunnable: HomeActivityTask

    // alert stacking
    var primaryAlertDialog: AlertDialog? = null
    var secondaryAlertDialog: AlertDialog? = null
    /**
     * Makes notifyFinishedLoading take its update-notice branch at most once per activity
     * instance.
     */
    var updateRequiredNotified = false

    // account
    lateinit var patientAccountManager: PatientAccountManager

    // episode list
    var episodeListA: EpisodeListAdapter? = null
    /**
     * onChangeEpisode treats the episode list as empty when each adapter is null or has no items,
     * and then queues HomeActivityTask code 0 before opening the selector.
     */
    var episodeListB: EpisodeListAdapter? = null
    /**
     * Created in onCreate with host set to this activity. next() yields the following DialogHandle
     * or null, and current holds the one on screen; onPause and onConfigurationChanged cancel that
     * handle and null out current.
     */
    lateinit var initAlertManager: com.google.android.gms.internal.vision.e
    override fun getActivity(): Activity {
        return this
    }

    /**
     * Falls back to the push notification's episode when nothing is pending. A notification of
     * type 3 is copied into programState so notifyFinishedLoading opens the messages tab after the
     * reload; any other type is cleared. Example: pendingEpisodeId -1, push episode 42 of type 3
     * gives changeToEpisode(42), then refreshToGoPage, and once loading ends the messages tab
     * appears.
     */
    override fun commonReloadToDifferentEpisode() {
        LogInstrumentation.d(TAG, "reloadToDifferentEpisode:")
        if (pendingEpisodeId == -1L) {
            LogInstrumentation.d(TAG, "reloadToDifferentEpisode: populate tryEpisode with promptToChange Episode")
            pendingEpisodeId = HepApplication.pushNotificationData.episodeId
        }
        if (HepApplication.pushNotificationData.notificationType == 3) {
            LogInstrumentation.d(
                TAG,
                "reloadToDifferentEpisode: move changeTo PN to current PN so we know to go to messages after load"
            )
            HepApplication.programState.pushNotificationData =
                HepApplication.pushNotificationData
        } else {
            LogInstrumentation.d(TAG, "reloadToDifferentEpisode: clear out PN, no longer needed")
            HepApplication.programState.clearPushNotificationData()
        }
        programManager!!.changeToEpisode(pendingEpisodeId)
        pendingEpisodeId = -1
        setMessagingEnabled(PrefKey.MESSAGING.getBoolean())
        refreshToGoPage()
    }

    /**
     * With a selected program (index above -1) it gives telehealthManager a back-reference to this
     * activity and asks for meetings with an ActivityResponseCallback tagged 13; without one it
     * advances the alert chain at once so the chain does not stall here.
     */
    fun checkTelehealthSession() {
        val accountIndex = patientAccountManager.selectedProgramIndex
        if (accountIndex > -1) {
            LogInstrumentation.d(TAG, "check for V1 telehealth session")
            val network: NetworkManager = HepApplication.networkManager
            telehealthManager.homeActivity = this
            network.getTelehealthMeetings(ActivityResponseCallback(telehealthManager, 13))
        } else {
            LogInstrumentation.d(TAG, "telehealth disabled, goto next alert")
            showNextAlert()
        }
    }

    /**
     * Falls back to the current time when ProgramManager is not yet set.
     */
    override fun getSelectedDate(): Date {
        return if (programManager != null) {
            programManager!!.stats.selectedDay
        } else Date()
    }

    /**
     * The fragment is created once and reused on later switches. commitAllowingStateLoss lets the
     * swap run even after onSaveInstanceState, where a plain commit throws IllegalStateException.
     * Exactly one of the four setTabSelected calls passes true.
     */
    fun showMyActivity() {
        if (myActivityFragment == null) {
            myActivityFragment = MyActivityFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.goFragmentContainer, myActivityFragment!!, TAG_FRAGMENT)
            .commitAllowingStateLoss()
        setTabSelected(exerciseButton, exerciseText, false)
        setTabSelected(resourcesButton, resourcesText, false)
        setTabSelected(messagesButton, messagesText, false)
        setTabSelected(myActivityButton, myActivityText, true)
        requestMessages()
    }

    /**
     * The clicked view is ignored; closing a tooltip just moves on to the next startup alert.
     */
    fun dismissTooltip(view: View?) {
        showNextAlert()
    }

    /**
     * Title and logo are shown one at a time. The menu is rebuilt because onCreateOptionsMenu
     * shows the calendar item only while the title is visible.
     */
    fun setToolbarTitle(title: String?) {
        toolbarTitle.visibility = View.VISIBLE
        toolbarTitle.text = title
        toolbarLogo.visibility = View.GONE
        invalidateOptionsMenu()
    }

    /**
     * Full programs pass the month to ixWorker.loadMonth. HEP lite programs go straight to
     * setItems with an empty list, which leaves the open calendar with no marked days.
     */
    override fun setDisplayedMonth(calendar: Calendar) {
        val year: String = DayUtils.formatIsoTimestamp(calendar.getTimeInMillis())
        LogInstrumentation.d(TAG, "getMonthlyActivity: for $year")
        if (programManager!!.notHepLite()) {
            LogInstrumentation.d(TAG, "openCalendar: not HEP lite, tell IxWorker to get a month")
            ixWorker.loadMonth(calendar)
        } else {
            LogInstrumentation.d(TAG, "openCalendar: HEP lite, skip filling ixworker")
            setItems(Collections.emptyList<Any>())
        }
    }

    /**
     * Three exits, tried in order: the update notice (early return, push data and alerts
     * untouched), a type 3 notification that clears push data and opens messages, or the normal
     * path that clears push data, starts the alert chain, re-reads the messaging preference,
     * refreshes the resources badge and rebuilds the menu.
     */
    fun notifyFinishedLoading() {
        if (finishedLoading) {
            LogInstrumentation.w(TAG, "notifyFinishedLoading: already called, ignore")
            return
        }
        finishedLoading = true
        // Fires when the notice has not been given and selectedProgramIndex is above 1; it queues
        // HomeActivityTask code 10 on the UI thread and leaves finishedLoading true, so a second
        // call returns at the guard.
        if (!updateRequiredNotified && patientAccountManager.selectedProgramIndex > 1) {
            LogInstrumentation.d(TAG, "notifyFinishedLoading: App update required, notify user")
            updateRequiredNotified = true
            runOnUiThread(HomeActivityTask(this, 10))
            return
        }
        if (HepApplication.programState.pushNotificationData.notificationType == 3) {
            LogInstrumentation.d(
                TAG,
                "notifyFinishedLoading: deep link, refetch messages, jump to messages tab"
            )
            setMessagingEnabled(PrefKey.MESSAGING.getBoolean())
            HepApplication.programState.clearPushNotificationData()
            showMessages()
            return
        }
        LogInstrumentation.d(
            TAG,
            "notifyFinishedLoading: no new episode specific launch, clear out current push notification"
        )
        // A type 2 notification for the episode now shown refreshes the exercises tab in place:
        // the go button gets its updated description, pending updates are cleared, any visible
        // speech bubble is dismissed, and showUpdatedRunnable is re-posted after
        // INITIAL_RENDER_DELAY. Removing the callback first keeps at most one post pending.
        if (HepApplication.programState.pushNotificationData.notificationType == 2 && HepApplication.programState.pushNotificationData.episodeId == programManager!!.currentEpisode) {
            val fragment = exercisesFragment
            if (fragment != null) {
                fragment.goButton.contentDescription = fragment.getString(R.string.ada_go_button_updated)
                LogInstrumentation.d(ExercisesFragment.TAG, "program has changes, show updated tooltip")
                LogInstrumentation.d(ExercisesFragment.TAG, "waitThenShowUpdated()")
                fragment.programManager.clearUpdates()
                fragment.speechBubble?.let {
                    if (it.isVisible && !fragment.activity!!.isFinishing) {
                        it.dismiss()
                    }
                }
                fragment.speechBubble = null
                fragment.handler.removeCallbacks(fragment.showUpdatedRunnable)
                fragment.handler.postDelayed(fragment.showUpdatedRunnable, SpeechBubble.INITIAL_RENDER_DELAY)
            }
        }
        HepApplication.programState.clearPushNotificationData()
        // Re-arms initAlertsPending so the next onNoConferencesFound advances the chain, then
        // shows the first alert directly; a null from next() shows nothing.
        initAlertsPending = true
        initAlertManager.next()?.show()
        setMessagingEnabled(PrefKey.MESSAGING.getBoolean())
        // Posted to the badge view so the task runs on the UI thread once that view's queue is
        // processed.
        resourcesNewBadge.post(HomeActivityTask(this, 9))
        invalidateOptionsMenu()
    }

    /**
     * The layout is inflated without a parent and bails out if inflation yields null. The footer
     * appears only for full programs. The dialog is kept in calendarDialog so setSelectedDate and
     * onPause can dismiss it.
     */
    fun openCalendar() {
        val inflater: LayoutInflater = getLayoutInflater()
        val dialogView: View? = inflater.inflate(R.layout.dialog_calendar, null)
        if (dialogView == null) {
            LogInstrumentation.e(TAG, "ignore open calendar, error creating dialog")
            return
        }
        calendarView = dialogView.findViewById(R.id.toolbar_calendar)
        if (programManager!!.notHepLite()) {
            val footer: LinearLayout = calendarView!!.findViewById(R.id.calendar_footer)!!
            footer.visibility = View.VISIBLE
        }
        calendarView!!.setParent(this)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setCancelable(true)
        calendarDialog = builder.show()
    }

    /**
     * Returns the current episode id from ProgramManager, the same id used for message requests.
     */
    override fun getLastSyncTime(): Long {
        return programManager!!.currentEpisode
    }

    /**
     * Resets the selected day if needed, shows the exercises tab, requests a program update, and
     * only then re-arms finishedLoading so the next notifyFinishedLoading runs the post-load
     * chain.
     */
    fun refreshToGoPage() {
        refreshStatsAndShowExercises()
        LogInstrumentation.d(TAG, "refreshToGoPage(), check for update")
        programManager!!.update(exercisesFragment)
        finishedLoading = false
    }

    /**
     * Returns at once while messaging is off or a request is already out. The episode id is
     * captured before the call and passed to MessagesRequestCallback together with this activity.
     * Example: messaging on, nothing in flight, episode 42 gives one thread-list request for 42
     * and blocks further ones.
     */
    fun requestMessages() {
        if (!messagingEnabled || messagesRequestInFlight) {
            LogInstrumentation.d(TAG, "requestMessages: skip request, either inflight or not enabled")
            return
        }
        messagesRequestInFlight = true
        val currentEpisode = programManager!!.currentEpisode
        LogInstrumentation.d(TAG, "requestMessages: Check for messages now for: $currentEpisode")
        HepApplication.networkManager
            .getThreadsList(
                programManager!!.currentEpisode,
                programManager,
                MessagesRequestCallback(this, currentEpisode)
            )
    }

    fun showToolbarLogo() {
        toolbarTitle.visibility = View.GONE
        toolbarLogo.visibility = View.VISIBLE
        invalidateOptionsMenu()
    }

    /**
     * True only for an active episode with rtm on; onCreateOptionsMenu uses it to show the
     * replay-onboarding item.
     */
    fun isRtmActive(): Boolean {
        return programManager!!.isEpisodeActive() && programManager!!.rtm
    }

    /**
     * Does nothing until the messages fragment has been created; otherwise it starts the
     * fragment's refresh state and posts MessagesUpdater code 0 to the fragment's handler.
     */
    fun onRefreshMessagesClick(item: MenuItem) {
        LogInstrumentation.d(TAG, "onRefreshMessagesClick")
        val fragment = messagesFragment
        if (fragment != null) {
            fragment.startRefresh()
            fragment.handler.post(MessagesUpdater(fragment, 0))
        }
    }

    /**
     * A null date throws at date!!. The history for the chosen day is loaded before the dialog
     * closes; without a ProgramManager only an error is logged.
     */
    override fun setSelectedDate(date: Date?) {
        if (programManager != null) {
            LogInstrumentation.d(TAG, "setDateFromCalendar:$date")
            programManager!!.getHistory(date!!)
            if (calendarDialog != null) {
                calendarDialog!!.dismiss()
            }
        } else {
            LogInstrumentation.e(TAG, "should not be able to open calendar from non-MyActivity Fragment")
        }
    }

    /**
     * Hands selected, both views and this activity to androidx.media3.exoplayer.v and queues it
     * with runOnUiThread, so callers on any thread can use it.
     */
    fun setTabSelected(imageView: ImageView?, textView: TextView?, selected: Boolean) {
        runOnUiThread(androidx.media3.exoplayer.v(selected, imageView, this, textView))
    }

    /**
     * Any visible speech bubble is dismissed and dropped before the fragment swap, so a stale
     * bubble is not reused when the tab comes back. The logo replaces the title because only the
     * my activity tab shows a title.
     */
    fun showExercises() {
        if (exercisesFragment == null) {
            exercisesFragment = ExercisesFragment()
        }
        exercisesFragment!!.speechBubble?.let {
            if (it.isVisible && !exercisesFragment!!.activity!!.isFinishing) {
                it.dismiss()
            }
        }
        exercisesFragment!!.speechBubble = null
        supportFragmentManager.beginTransaction()
            .replace(R.id.goFragmentContainer, exercisesFragment!!, TAG_FRAGMENT)
            .commitAllowingStateLoss()
        setTabSelected(exerciseButton, exerciseText, true)
        setTabSelected(resourcesButton, resourcesText, false)
        setTabSelected(messagesButton, messagesText, false)
        setTabSelected(myActivityButton, myActivityText, false)
        requestMessages()
        showToolbarLogo()
    }

    /**
     * A null handle means the chain has run out, and nothing is shown.
     */
    fun showNextAlert() {
        val nextAlert: DialogHandle? = initAlertManager.next()
        nextAlert?.show()
    }

    /**
     * Opens the pro_due URL with ACTION_VIEW, then clears it in ProgramManager, so each due survey
     * is launched once; without a due survey it only logs.
     */
    fun startProSurvey() {
        if (programManager!!.haveProSurveyDue()) {
            val pro = programManager?.proSurveyDue
            if (pro != null) {
                LogInstrumentation.d(TAG, "startProSurvey: goto " + pro.pro_due + ", then clear url")
                val proDue = pro.pro_due
                LogInstrumentation.d(HepApplication.logTag, "openNativeBrowser:$proDue")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(proDue)))
                programManager?.clearProSurveyDue()
            }
        } else {
            LogInstrumentation.d(TAG, "startProSurvey: no pro survey URL set, cannot start")
        }
    }

    /**
     * Handles only this request code. If notifications are still off on return, the chain moves to
     * the next alert; otherwise the handle held in initAlertManager.current is shown again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 56494) {
            LogInstrumentation.d(TAG, "back from settings")
            val notificationsEnabled: Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (!notificationsEnabled) {
                showNextAlert()
                return
            }
            val nextAlert: DialogHandle? = initAlertManager.current as DialogHandle?
            if (nextAlert != null) {
                nextAlert.show()
            }
        }
    }

    /**
     * moveTaskToBack(false) sends the task to the background instead of finishing, so the activity
     * and its fragments stay in memory; with false it acts only when this activity is the root of
     * its task.
     */
    override fun onBackPressed() {
        LogInstrumentation.d(TAG, "onBackPressed: moveTaskToBack(false)")
        moveTaskToBack(false)
    }

    fun onCalendarClick(item: MenuItem) {
        openCalendar()
    }

    /**
     * The list is rebuilt first when both adapters are empty, and the selector slides in only
     * while the activity is not finishing.
     */
    fun onChangeEpisode(view: View) {
        LogInstrumentation.d(TAG, "onChangeEpisodeClicked")
        if ((episodeListA == null || episodeListA!!.itemCount == 0) && (episodeListB == null || episodeListB!!.itemCount == 0)) {
            LogInstrumentation.d(TAG,
                "onChangeEpisode: need to re-init episode list"
            )
            runOnUiThread(HomeActivityTask(this, 0))
        }
        if (!isFinishing) {
            showEpisodeSelector(true)
        }
    }

    /**
     * Queues HomeActivityTask code 11 on the UI thread.
     */
    fun onCompleteCheckinClick(view: View) {
        runOnUiThread(HomeActivityTask(this, 11))
    }

    /**
     * Returns to today's exercises before opening the survey, so the user lands on the exercises
     * tab when coming back.
     */
    fun onCompleteProClick(view: View) {
        refreshStatsAndShowExercises()
        startProSurvey()
    }

    /**
     * Re-tints the go button, cancels and forgets the alert on screen, then re-arms
     * finishedLoading and calls notifyFinishedLoading so the post-load chain runs again from
     * initAlertManager.next(). The toolbar keeps its mode: a visible title is redrawn with the my
     * activity heading, otherwise the logo.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        tintGoButton()
        val nextAlert: DialogHandle? = initAlertManager.current as DialogHandle?
        if (nextAlert != null) {
            nextAlert.cancel()
        }
        initAlertManager.current = null
        finishedLoading = false
        if (toolbarTitle.visibility == View.VISIBLE) {
            setToolbarTitle(getString(R.string.my_activity_activity_heading))
        } else {
            showToolbarLogo()
        }
        notifyFinishedLoading()
    }

    /**
     * Order matters: every view field is bound before showExercises, because tab switching reads
     * the button fields and showToolbarLogo touches the lateinit toolbarTitle. ProgramManager and
     * initAlertManager are set up before anything that reaches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogInstrumentation.d(TAG, "onCreate")
        setContentView(R.layout.activity_home)

        // edge-to-edge padding (safe area)
        val homeRoot: View = findViewById(R.id.content_root)!!
        this.setEdgeToEdgePadding(homeRoot)
        overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out)
        toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        toolbar.setTitle("")
        toolbarTitle = findViewById(R.id.title)!!
        toolbarLogo = findViewById(R.id.logo)!!
        toolbar.setElevation(10.0f)
        selectEpisodeContainer = findViewById(R.id.selectEpisodeContainer)!!
        selectEpisodeShade = findViewById(R.id.selectEpisodeShade)!!
        goFragmentContainer = findViewById(R.id.goFragmentContainer)!!
        mecArchiveHeading = findViewById(R.id.mecArchiveHeading)!!
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        npsAlertContainer = findViewById(R.id.nps_alert_container)
        findViewById<View>(R.id.nps_maybe_later_button)!!
            .setOnClickListener(HomeClickListener(this, 0))
        findViewById<View>(R.id.nps_rate_clinic_button)!!
            .setOnClickListener(HomeClickListener(this, 1))
        newMessageCount = findViewById(R.id.new_message_count)
        myMessagesContainer = findViewById(R.id.my_messages_container)!!
        resourcesContainer = findViewById(R.id.resources_container)!!
        resourcesNewBadge = findViewById(R.id.new_resources_badge)!!
        exerciseButton = findViewById(R.id.exercise_button)
        resourcesButton = findViewById(R.id.resources_button)
        messagesButton = findViewById(R.id.messages_button)
        myActivityButton = findViewById(R.id.my_activity_button)
        exerciseText = findViewById(R.id.exercise_text)
        resourcesText = findViewById(R.id.resources_text)
        messagesText = findViewById(R.id.messages_text)
        myActivityText = findViewById(R.id.my_activity_text)
        programManager = ProgramManager.getInstance(this)
        initAlertManager = com.google.android.gms.internal.vision.e()
        initAlertManager.host = this
        patientAccountManager = PatientAccountManager.getInstance()
        // Called for its effect with the app key store; the returned instance is not kept here.
        EncryptionManager.getInstance(
            this,
            HepApplication.keyStore,
            "com.telvetro.hep.go.pref_crypt_key",
            "MedBridgeGO"
        )

        // create notificationChannel
        val m = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (m.getNotificationChannel("ReminderManager.CHANNEL_ID") == null) {
            LogInstrumentation.d(TAG, "createNotificationChannel: reminder channel not found.. creating")
            m.createNotificationChannel(
                NotificationChannel(
                    "ReminderManager.CHANNEL_ID",
                    getString(R.string.reminder_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        } else {
            LogInstrumentation.d(TAG, "createNotificationChannel: already have reminder channel")
        }
        if (m.getNotificationChannel("Program updates") == null) {
            m.createNotificationChannel(NotificationChannel("Program updates", getString(R.string.settings_push_notifications), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The meeting joiner always exists; the polling handler and runnable exist only with a
        // selected program, matching the checks in the polling methods.
        telehealthManager = MeetingJoiner()
        if (this.patientAccountManager.selectedProgramIndex > -1) {
            telehealthHandler = Handler(Looper.getMainLooper())
            telehealthRunnable = HomeActivityTask(this, 4)
        }
        // Opens on the exercises tab. requestMessages returns early here because messagingEnabled
        // is still false.
        showExercises()

        // lazily create the shared uploader
        val adherenceManager = AdherenceManager.getInstance()
        val uploaderContext: Context = applicationContext
        // One store is shared process-wide through AdherenceFileStore.instance and created only on
        // first use. It holds the application context, so the shared store does not keep this
        // activity referenced.
        if (AdherenceFileStore.instance == null) {
            val store = AdherenceFileStore()
            store.context = uploaderContext
            store.adherenceManager = adherenceManager
            AdherenceFileStore.instance = store
        }
        dataUploader = AdherenceFileStore.instance
        val intent: Intent? = getIntent()
        intent?.getExtras()?.let { intentExtras ->
            linkExtraOne = intentExtras.getString(ProfileActivity.Q1)
            linkExtraTwo = intentExtras.getString(ProfileActivity.R1)
        }
        LogInstrumentation.d(TAG, "onCreate, force check for update")
        // Same pattern as refreshToGoPage: request the update, then re-arm finishedLoading.
        programManager!!.update(exercisesFragment)
        finishedLoading = false
        val referrerPref: PrefKey = PrefKey.GOT_INSTALL_REFERRER
        // The preference is set before connecting, so a failed or dropped connection is never
        // retried on later launches. A referrer is stored only when programState has no
        // referrerUrl yet, so an existing value wins.
        if (!referrerPref.getBoolean()) {
            referrerPref.setBoolean(true)
            val client = InstallReferrerClient.newBuilder(this).build()
            installReferrerClient = client
            // The served client binds the Play Store's referrer service; the listener hears the
            // outcome: on success the referrer is read, and the connection is closed either way.
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            val referrer: String? = client.installReferrer.installReferrer
                            LogInstrumentation.d(TAG, "install referrer: $referrer")
                            if (!referrer.isNullOrEmpty() && HepApplication.programState.referrerUrl.isNullOrEmpty()) {
                                HepApplication.programState.referrerUrl = referrer
                            }
                        } catch (e: Exception) {
                            LogInstrumentation.e(TAG, "install referrer: could not read", e)
                        }
                    } else {
                        LogInstrumentation.d(TAG, "install referrer: setup finished with code $responseCode")
                    }
                    client.endConnection()
                }

                override fun onInstallReferrerServiceDisconnected() {
                    LogInstrumentation.d(TAG, "install referrer: service disconnected")
                }
            })
        }
        ixWorker = com.google.android.gms.internal.vision.e(this)
    }

    /**
     * HomeActivityTask code 13 is posted through a Handler on the calling thread's looper, so it
     * runs after the menu is built. Items depend on the current tab: calendar while the title
     * shows, replay onboarding on the exercises tab with rtm active, and refresh on the messages
     * tab with an active episode. Each item is passed with its string to
     * androidx.media3.common.audio.g.K.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.home, menu)
        Handler().post(HomeActivityTask(this, 13))
        val calendarMenuButton: MenuItem = menu.findItem(R.id.calendarMenu)
        calendarMenuButton.let { calMenuButton ->
            androidx.media3.common.audio.g.K(calMenuButton, getString(R.string.ada_calendar_button))
            if (toolbarTitle.visibility != View.VISIBLE) {
                calMenuButton.isVisible = false
            }
        }
        val onboardingMenuButton: MenuItem = menu.findItem(R.id.onboardingMenuButton)
        onboardingMenuButton.let { obsMenuButton ->
            androidx.media3.common.audio.g.K(obsMenuButton, getString(R.string.ada_restart_onboarding_button))
            obsMenuButton.isVisible = isRtmActive() && exerciseButton?.isSelected == true
        }
        val refreshMenuButton: MenuItem = menu.findItem(R.id.refreshMessagesMenuButton)
        refreshMenuButton.let { refrMenuButton ->
            androidx.media3.common.audio.g.K(refrMenuButton, getString(R.string.ada_refresh_messages_button))
            refrMenuButton.isVisible =
                messagesButton?.isSelected == true && programManager!!.isEpisodeActive()
        }
        return true
    }

    fun onDateClick(view: View) {
        openCalendar()
    }

    fun onExercisesClick(view: View) {
        refreshStatsAndShowExercises()
    }

    /**
     * Plays the shrink animation on the go button and opens SelectExercisesActivity, adding
     * OFFLINE_MODE_KEY true when ProgramManager reports it is not online.
     */
    fun onGo(view: View) {
        val slideUp: View = findViewById(R.id.go_button)!!
        val slideUpToButtonAnim: Animation =
            AnimationUtils.loadAnimation(this, R.anim.shrink)
        slideUpToButtonAnim.setInterpolator(FastOutSlowInInterpolator())
        slideUp.startAnimation(slideUpToButtonAnim)
        val onlineMode = programManager!!.online()
        val selectExercises = Intent(this, SelectExercisesActivity::class.java)
        if (!onlineMode) {
            LogInstrumentation.e(TAG, "don't have due exercises")
            selectExercises.putExtra(OFFLINE_MODE_KEY, true)
        } else {
            LogInstrumentation.e(TAG, "have due exercise")
        }
        startActivity(selectExercises)
    }

    /**
     * Hides the banner, marks a join as pending, and checks for a meeting; if none comes back,
     * onNoConferencesFound handles the pending flag.
     */
    fun onJoinConferenceClick(view: View) {
        exercisesFragment!!.telehealthBanner.visibility = View.GONE
        conferenceJoinPending = true
        checkTelehealthSession()
    }

    /**
     * Same as onGo, but opens ManualEntryActivity with manual_entry_editable always true.
     */
    fun onLogExercises(view: View) {
        val slideUp: View = findViewById(R.id.button_log_exercises)!!
        val slideUpToButtonAnim: Animation =
            AnimationUtils.loadAnimation(this, R.anim.shrink)
        slideUpToButtonAnim.setInterpolator(FastOutSlowInInterpolator())
        slideUp.startAnimation(slideUpToButtonAnim)
        val onlineMode = programManager!!.online()
        val manualEntry = Intent(this, ManualEntryActivity::class.java)
        manualEntry.putExtra("manual_entry_editable", true)
        if (!onlineMode) {
            LogInstrumentation.d(TAG, "don't have due exercises")
            manualEntry.putExtra(OFFLINE_MODE_KEY, true)
        } else {
            LogInstrumentation.d(TAG, "have due exercise")
        }
        startActivity(manualEntry)
    }

    fun onMecClose(view: View) {
        LogInstrumentation.d(TAG, "onMecClose")
        showEpisodeSelector(false)
    }

    fun onMessagesClick(view: View) {
        showMessages()
    }

    fun onMyActivityClick(view: View) {
        showMyActivityTab()
    }

    /**
     * Checked in order, and only one branch runs: the NEED_PROGRAM_UPDATE_KEY category (a
     * category, not an extra) opens exercises, the GOTO_ACTIVITY_KEY extra opens my activity
     * without sending an RTM interaction, and only otherwise are the link extras read.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasCategory(NEED_PROGRAM_UPDATE_KEY)) {
            val exerciseButton: View = findViewById(R.id.exercise_button)!!
            onExercisesClick(exerciseButton)
        } else if (intent.hasExtra(GOTO_ACTIVITY_KEY)) {
            showMyActivity()
            setToolbarTitle(getString(R.string.my_activity_activity_heading))
        } else {
            intent.extras?.let { intentExtras ->
                linkExtraOne = intentExtras.getString(ProfileActivity.Q1)
                linkExtraTwo = intentExtras.getString(ProfileActivity.R1)
            }
        }
    }

    fun onNewMessage(view: View) {
        // Composing is allowed only for an active episode; for an ended one it only logs.
        val onlineMode: Boolean = programManager?.isEpisodeActive()!!
        if (onlineMode) {
            val createNewMessage: Intent = Intent(this, NewChatMessageActivity::class.java)
            startActivity(createNewMessage)
        } else {
            LogInstrumentation.e(TAG, "programmer error - should not be able to start message for ended program")
        }
    }

    /**
     * The alert on screen is cancelled and forgotten so no dialog outlives the pause; polling
     * stops, an open calendar closes, and this activity stops receiving events until onResume
     * registers it again.
     */
    override fun onPause() {
        super.onPause()
        val manager: com.google.android.gms.internal.vision.e = initAlertManager
        val nextAlert: DialogHandle? = manager.current as DialogHandle?
        if (nextAlert != null) {
            nextAlert.cancel()
        }
        manager.current = null
        stopTelehealthPolling()
        if (calendarDialog != null && calendarDialog!!.isShowing) {
            LogInstrumentation.d(TAG, "onPause: dismiss calendar")
            calendarDialog!!.dismiss()
        }
        NotificationManager2.removeListener(this)
    }

    fun onReplayOnboarding(item: MenuItem) {
        // Queues HomeRunnable with true and code 1 on the UI thread.
        runOnUiThread(HomeRunnable(this, true, 1))
    }

    fun onResourcesClick(view: View) {
        // The RTM interaction is sent only when switching into the tab with rtm on, so repeat taps
        // on an already selected tab send nothing. The time comes from
        // com.google.android.gms.dynamite.g.D applied to the current Date.
        if (!resourcesButton!!.isSelected && programManager!!.rtm) {
            HepApplication.networkManager.sendRtmInteraction(
                RtmInteraction(
                    RtmInteractionType.RESOURCES_CLICK.getRawType(),
                    com.google.android.gms.dynamite.g.D(Date()),
                    programManager!!.currentEpisode
                )
            )
        } else {
            LogInstrumentation.d(
                TAG,
                "rtm disabled or Resources already in focus, skip Resources interaction logging"
            )
        }
        if (resourcesFragment == null) {
            resourcesFragment = ResourcesFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.goFragmentContainer, resourcesFragment!!, TAG_FRAGMENT)
            .commitAllowingStateLoss()
        setTabSelected(exerciseButton, exerciseText, false)
        setTabSelected(resourcesButton, resourcesText, true)
        setTabSelected(messagesButton, messagesText, false)
        setTabSelected(myActivityButton, myActivityText, false)
        requestMessages()
        showToolbarLogo()
    }

    /**
     * Replays the click handler of the saved view to reopen that tab; 0 means nothing was saved,
     * and a missing view is skipped.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedSelectedId = savedInstanceState.getInt(SELECTED_ID_KEY)
        if (savedSelectedId != 0) {
            val buttonPressed: View? = findViewById(savedSelectedId)
            buttonPressed?.callOnClick()
        }
    }

    override fun onResume() {
        super.onResume()
        LogInstrumentation.d(TAG, "onResume: started, register for events")
        NotificationManager2.addListener(this)
        NotificationManager2.addListener(this)
        NotificationManager2.addListener(this)
        NotificationManager2.addListener(this)
        // Without a finished load or a logged-in account, telehealth polling is stopped.
        if (!finishedLoading || !patientAccountManager.isLoggedIn) {
            LogInstrumentation.d(TAG, "onResume: do NOT have program, don't check messages")
            stopTelehealthPolling()
        }
        // The page marker is cleared before the click, so a settings deep link is followed once.
        if (HepApplication.programState.jumpToPage.isNotEmpty()) {
            LogInstrumentation.d(TAG, "onResume: deep link to settings")
            HepApplication.programState.jumpToPage = ""
            settingsLinkView?.callOnClick()
        }
        val currentAccessCode: String? = programManager!!.getAccessCode()
        // With no access code in memory, routing ends the activity. Example: no account link,
        // stored code present, IS_PATIENT true goes to ProfileActivity; the same code with
        // IS_PATIENT false goes to AccessCodeActivity; no stored code goes to IntroActivity. Every
        // route calls finish and returns.
        if (currentAccessCode.isNullOrEmpty()) {
            LogInstrumentation.d(
                TAG,
                "no token in memory, check for a referrer, deep link and/or a previous code loaded."
            )
            if (HepApplication.programState.accountLink.isNotEmpty()) {
                LogInstrumentation.d(TAG, "got referrer or deep link, let access code screen work it out")
                val requestCode = Intent(this, AccessCodeActivity::class.java)
                startActivity(requestCode)
            } else {
                val previousCode: String? = PrefKey.CURRENT_ACCESS_CODE.getString()
                val patient: Boolean = PrefKey.IS_PATIENT.getBoolean()
                if (!TextUtils.isEmpty(previousCode)) {
                    LogInstrumentation.d(TAG, "app relaunch, restore previous accessCode, patient=$patient")
                } else {
                    LogInstrumentation.d(TAG, "app relaunch WITHOUT any previous code")
                }
                val payoff: Intent = if (!TextUtils.isEmpty(previousCode)) {
                    if (patient) Intent(this, ProfileActivity::class.java) else Intent(
                        this,
                        AccessCodeActivity::class.java
                    )
                } else {
                    // clean installs go to IntroActivity
                    Intent(this, IntroActivity::class.java)
                }
                startActivity(payoff)
            }
            finish()
            return
        }
        // Two notification sources are read: programState's push data gives episodeId,
        // HepApplication.pushNotificationData gives pendingEpisodeId. A pending id equal to the
        // current episode is cleared and then falls through to the episodeId check; a different
        // pending id shows the change-episode dialog (code 1); otherwise a programState episode
        // switches if needed and reloads.
        val episodeId: Long = HepApplication.programState.pushNotificationData.episodeId
        pendingEpisodeId = HepApplication.pushNotificationData.episodeId
        if (pendingEpisodeId != -1L && pendingEpisodeId == programManager!!.currentEpisode) {
            LogInstrumentation.d(
                TAG,
                "onResume: got clinician message for this episode while in FG - clear out, they'll get the red dot"
            )
            HepApplication.setPushNotificationForPromptToChangeEpisode(
                PushNotificationData()
            )
        }
        if (pendingEpisodeId != -1L && pendingEpisodeId != programManager!!.currentEpisode) {
            LogInstrumentation.d(
                TAG,
                "onResume: got clinician message while in the FG, prompt to change to episode"
            )
            val notificationType = HepApplication.pushNotificationData.notificationType
            LogInstrumentation.d(TAG, "showPushNotificationForAnotherEpisodeMessage: entered")
            if (!isFinishing) {
                runOnUiThread(ShowNotificationDialogTask(notificationType, this, 1))
            }
        } else if (episodeId != -1L) {
            if (programManager!!.currentEpisode != episodeId) {
                LogInstrumentation.d(TAG, "onResume: found episodeId:$episodeId change to it!")
                programManager!!.changeToEpisode(episodeId)
                setMessagingEnabled(PrefKey.MESSAGING.getBoolean())
            } else {
                LogInstrumentation.d(TAG, "onResume: found same episodeId in current PN:$episodeId")
            }
            refreshToGoPage()
        } else {
            LogInstrumentation.d(TAG, "logged in and no referred code or episode")
        }
        // A patient build needs an account plus a stored username and password; otherwise it opens
        // ProfileActivity with NO_HISTORY, so that screen is not kept once left, forwards both
        // link extras when present, and finishes.
        if (programManager!!.isPatient()) {
            if (programManager!!.hasAccount() && !TextUtils.isEmpty(PrefKey.PATIENT_USERNAME.getString())
                && !TextUtils.isEmpty(PrefKey.PATIENT_PASSWORD.getString())
            ) {
                LogInstrumentation.d(TAG, "patient version and have credentials, proceed")
                requestMessages()
            } else {
                LogInstrumentation.d(
                    TAG,
                    "is Patient version but don't have account or credentials, redirect to profile"
                )
                val signInRequest = Intent(this, ProfileActivity::class.java)
                if (!TextUtils.isEmpty(linkExtraOne) && !TextUtils.isEmpty(linkExtraTwo)) {
                    signInRequest.putExtra(ProfileActivity.Q1, linkExtraOne)
                    signInRequest.putExtra(ProfileActivity.R1, linkExtraTwo)
                }
                signInRequest.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                            or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                LogInstrumentation.d(TAG, "Sign in for stored access code")
                startActivity(signInRequest)
                finish()
                return
            }
        } else {
            LogInstrumentation.d(
                TAG,
                "HEPLite, have token:" + (if (currentAccessCode == null) "NONE" else "yes")
            )
        }
        val currentPid: Long = programManager!!.programId
        // Uploads start only with a known program id, a network connection and no file already
        // uploading; the program id becomes the file prefix.
        if (currentPid != -1L) {
            dataUploader!!.filePrefix = currentPid.toString()
            if (HepApplication.isNetworkConnected()) {
                if (dataUploader!!.currentFileName == null) {
                    dataUploader!!.uploadNextFile()
                } else {
                    LogInstrumentation.d(AdherenceFileStore.TAG, "upload in progress, getting outta here")
                }
            }
        }
        // A further update is requested only while the exercises tab is visible, re-arming
        // finishedLoading after it.
        if (exercisesFragment != null && exercisesFragment!!.isVisible) {
            LogInstrumentation.d(TAG, "onResume, check for update")
            programManager!!.update(exercisesFragment)
            finishedLoading = false
        }
        LogInstrumentation.d(TAG, "update or change branding")
        // Queues HomeActivityTask code 12 on the UI thread; onEvent queues the same task on a
        // brand change.
        runOnUiThread(HomeActivityTask(this, 12))
    }

    /**
     * Repeats onResume's upload step, then reloads the stats history; a null ProgramManager or
     * stats throws at the !!.
     */
    fun onRetryOffline(view: View) {
        LogInstrumentation.d(TAG, "Retry Offline mode")
        val currentPid: Long = programManager!!.programId
        if (currentPid != -1L) {
            dataUploader!!.filePrefix = currentPid.toString()
            if (HepApplication.isNetworkConnected()) {
                if (dataUploader!!.currentFileName == null) {
                    dataUploader!!.uploadNextFile()
                } else {
                    LogInstrumentation.d(AdherenceFileStore.TAG, "upload in progress, getting outta here")
                }
            }
        }
        programManager?.stats!!.refreshHistory()
    }

    fun onRetryOfflineMessages(view: View) {
        LogInstrumentation.d(TAG, "Retry Offline mode - messages")
        // Ignored until the messages fragment exists; otherwise the fragment leaves offline mode
        // and messages are fetched again.
        if (messagesFragment != null) {
            messagesFragment!!.retryOffline()
            requestMessages()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_ID_KEY, savedSelectedId)
    }

    fun onSettingClick(item: MenuItem) {
        val settingIntent: Intent = Intent(this, SettingActivity::class.java)
        startActivity(settingIntent)
    }

    /**
     * Items are cast to InteractionDay, and a null item throws at the !!. Only days with
     * program_session are marked, keyed by day of month, so the month comes from what the calendar
     * shows. Example: sessions on 3 and 17 March give {"3","17"}. Nothing happens while no
     * calendar is open.
     */
    override fun setItems(items: List<*>) {
        LogInstrumentation.d(TAG, "onInteractionsReceived: got " + items.size + " values")
        if (calendarView != null) {
            val daysWithValues: MutableSet<String> = HashSet()
            val cal: Calendar = Calendar.getInstance()
            for (item: InteractionDay? in items as List<InteractionDay>) {
                if (item!!.details.program_session) {
                    cal.setTime(item.date)
                    val tokens = cal[Calendar.DAY_OF_MONTH].toString()
                    daysWithValues.add(tokens)
                }
            }
            calendarView!!.updateActivities(daysWithValues as HashSet<String>)
        }
    }

    /**
     * Removing before posting keeps at most one run pending, and each call pushes the next run
     * 5000 ms out.
     */
    fun startTelehealthPolling() {
        val selectedProgramIndex = patientAccountManager.selectedProgramIndex
        if (selectedProgramIndex > -1) {
            telehealthHandler!!.removeCallbacks(telehealthRunnable)
            telehealthHandler!!.postDelayed(
                telehealthRunnable,
                5000L
            )
        } else {
            LogInstrumentation.d(TAG, "Telehealth disabled, do not poll")
        }
    }

    /**
     * Safe to call when polling was never set up; it only cancels a pending run.
     */
    fun stopTelehealthPolling() {
        if (telehealthHandler != null) {
            LogInstrumentation.d(TAG, "Alert: stop POLLING for telehealth")
            telehealthHandler!!.removeCallbacks(telehealthRunnable)
        }
    }

    /**
     * Like onResourcesClick, the ACTIVITY_CLICK interaction is sent only when switching into the
     * tab with rtm on; the tab then gets the my activity heading instead of the logo.
     */
    fun showMyActivityTab() {
        if (!myActivityButton!!.isSelected && programManager!!.rtm) {
            HepApplication.networkManager.sendRtmInteraction(
                RtmInteraction(
                    RtmInteractionType.ACTIVITY_CLICK.getRawType(),
                    com.google.android.gms.dynamite.g.D(Date()),
                    programManager!!.currentEpisode
                )
            )
        } else {
            LogInstrumentation.d(
                TAG,
                "rtm disabled or Activity already in focus, skip Activity interaction logging"
            )
        }
        showMyActivity()
        setToolbarTitle(getString(R.string.my_activity_activity_heading))
    }

    /**
     * A selected day other than today is reset to now and its history reloaded before the tab
     * shows. Example: after picking an older date in the calendar, tapping exercises returns the
     * stats to today.
     */
    fun refreshStatsAndShowExercises() {
        if (!programManager!!.stats.isToday) {
            LogInstrumentation.d(TAG, "onExercisesClick: Date change - update stats")
            programManager!!.stats.selectedDay = Date()
            programManager!!.stats.refreshHistory()
        }
        showExercises()
    }

    /**
     * Built like the other tab switches; requestMessages runs here as well, subject to its
     * messaging and in-flight checks.
     */
    fun showMessages() {
        if (messagesFragment == null) {
            messagesFragment = MessagesFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.goFragmentContainer, messagesFragment!!, TAG_FRAGMENT)
            .commitAllowingStateLoss()
        setTabSelected(exerciseButton, exerciseText, false)
        setTabSelected(resourcesButton, resourcesText, false)
        setTabSelected(messagesButton, messagesText, true)
        setTabSelected(myActivityButton, myActivityText, false)
        requestMessages()
        showToolbarLogo()
    }

    /**
     * Restarts polling, advances the alert chain only for the first result after a load, refreshes
     * the exercises tab with code 2 when it is visible, and answers a pending join with code 8
     * unless the activity is finishing.
     */
    fun onNoConferencesFound() {
        LogInstrumentation.d(TAG, "no conferences found for this user")
        startTelehealthPolling()
        if (initAlertsPending) {
            LogInstrumentation.d("Alert", "no telehealth conference, proceed to other init alerts")
            initAlertsPending = false
            showNextAlert()
        }
        if (exercisesFragment != null && exercisesFragment!!.isVisible) {
            runOnUiThread(HomeActivityTask(this, 2))
        }
        if (conferenceJoinPending) {
            conferenceJoinPending = false
            if (!isFinishing) {
                runOnUiThread(HomeActivityTask(this, 8))
            }
        }
    }

    /**
     * Four events are handled here, each queued onto the UI thread or a view; any other event goes
     * to the parent class.
     */
    override fun onEvent(event: AppEvent) {
        if (event === AppEvent.BRAND_CHANGE) {
            LogInstrumentation.d(TAG, "got notification of BRAND change")
            LogInstrumentation.d(TAG, "update or change branding")
            runOnUiThread(HomeActivityTask(this, 12))
        } else if (event === AppEvent.MULTIPLE_EPISODES_READY) {
            LogInstrumentation.d(TAG, "got notification for MULTIPLE_EPISODES")
            runOnUiThread(HomeActivityTask(this, 0))
        } else if (event === AppEvent.RESOURCES_UPDATED) {
            LogInstrumentation.d(TAG, "got notification for RESOURCES_UPDATED")
            resourcesNewBadge.post(HomeActivityTask(this, 9))
        } else if (event === AppEvent.MESSAGES_UPDATED) {
            LogInstrumentation.d(TAG, "got notification for MESSAGES_UPDATED")
            updateMessageBadge()
        } else {
            LogInstrumentation.w(TAG, "ignoring event:$event, passing to parent")
            super.onEvent(event)
        }
    }

    /**
     * The shade switches at once, while the container slides from the bottom over 350 ms.
     * beginDelayedTransition has to come before the visibility change for the change to be
     * animated.
     */
    fun showEpisodeSelector(show: Boolean) {
        selectEpisodeShade.visibility = if (show) View.VISIBLE else View.GONE
        val slideTransition = Slide(android.view.Gravity.BOTTOM)
        slideTransition.setDuration(350L)
        slideTransition.addTarget(selectEpisodeContainer)
        TransitionManager.beginDelayedTransition(goFragmentContainer, slideTransition)
        selectEpisodeContainer.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The calendar blocks days before the episode origin.
     */
    override fun getMinDate(): Date {
        LogInstrumentation.d(TAG, "getCalendarStartDate: block dates before " + programManager!!.episodeOrigin)
        return programManager!!.episodeOrigin
    }

    fun tintGoButton() {
        val goButton: View? = findViewById(R.id.go_button)
        if (goButton != null) {
            // mutate() gives this button its own drawable state, so the brand tint does not reach
            // other views sharing the same background.
            val wrapped: Drawable = goButton.background.mutate()
            DrawableCompat.setTint(
                wrapped,
                programManager!!.brandPrimaryColor
            )
        }
    }

    /**
     * Work happens only on a real change: disabling drops cached messages under
     * HepApplication.lock and refreshes the badge, and both directions queue HomeRunnable with the
     * new value and code 0. requestMessages always runs and does nothing while messaging is off.
     * Example: true after false enables and fetches; true again only fetches.
     */
    fun setMessagingEnabled(enabled: Boolean) {
        if (messagingEnabled != enabled) {
            messagingEnabled = enabled
            if (enabled) {
                LogInstrumentation.d(TAG, "messaging ENABLED")
            } else {
                LogInstrumentation.d(TAG, "messaging DISABLED")

                // clear out old messages
                synchronized(HepApplication.lock) {
                    HepApplication.programMessages = null
                }
                updateMessageBadge()
            }
            runOnUiThread(HomeRunnable(this, enabled, 0))
        }
        requestMessages()
    }

    fun updateMessageBadge() {
        // Posted to the count view, so it runs on the UI thread; a missing view throws at the !!.
        newMessageCount!!.post(HomeActivityTask(this, 14))
    }

    /**
     * Keys are prefixed with the class name to keep them apart from other extras and saved-state
     * keys. All four fragments share TAG_FRAGMENT, so each replace swaps whichever tab is in the
     * container.
     */
    companion object {
        @JvmField
        val SELECTED_ID_KEY: String = HomeActivity::class.java.name + "SELECTED_ID"

        @JvmField
        val NEED_PROGRAM_UPDATE_KEY: String =
            HomeActivity::class.java.name + "NEED_PROGRAM_UPDATE"

        @JvmField
        val OFFLINE_MODE_KEY: String = HomeActivity::class.java.name + "OFFLINE_MODE"

        @JvmField
        val GOTO_ACTIVITY_KEY: String = HomeActivity::class.java.name + "GOTO_ACTIVITY"

        @JvmField
        val TAG_FRAGMENT: String = "home_tag"
    }
}
