/*
 * Runs a one-shot quick log of a whole exercise program and shows its outcome. onResume consumes a
 * pending quick-log request from the shared program state, switches ProgramManager to the stored
 * access code and asks it to update, with this activity as the callback. ProgramManager then
 * reports back through onProgramUpdated, onEmptyProgram or onUpdateError, while
 * NotificationManager2 delivers stats and program events to onEvent. A stats failure or a program
 * change sets differentProgram, which stops a later program update from logging adherence. Every
 * error path sets errorShown and runs a QuickLogRunnable on the UI thread, and if no request is
 * pending the activity relaunches SplashActivity.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.Exercise
import com.telvetro.hep.go.support.AdherenceManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.EnumSet

@Instrumented
@Suppress("Registered")
class QuickLogActivity : HepGoActivity(), ProgramManager.ProgramUpdateCallback, AppEventListener {

    lateinit var actionButton: Button
    /**
     * Set only by STATS_FAILURE or PROGRAM_NEW_OR_DELETED in onEvent, and never cleared in this
     * class, so once true no later program update logs adherence.
     */
    private var differentProgram = false
    var errorShown: Boolean = false
    /**
     * Assigned only in the quick-log branch of onResume, so onPause must check that it is
     * initialized before using it.
     */
    lateinit var handler: Handler
    var lastSessionTime = 0L
    private lateinit var programManager: ProgramManager
    lateinit var quickLogBody: TextView
    var quickLogCount = 1
    lateinit var quickLogImage: ImageView
    private lateinit var quickLogMain: View
    private var quickLogSource: String = ""
    lateinit var quickLogTitle: TextView
    lateinit var quickLoggingAnimationView: LottieAnimationView
    lateinit var runnable: QuickLogRunnable

    override fun onBusy() {
        LogInstrumentation.d(tag, "onBusy: noop")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_log)
        quickLogMain = requireViewById(R.id.quick_log_main)
        quickLoggingAnimationView = requireViewById(R.id.quick_log_animation)
        quickLogImage = requireViewById(R.id.quick_log_image)
        quickLogTitle = requireViewById(R.id.quick_log_title)
        quickLogBody = requireViewById(R.id.quick_log_body)
        actionButton = requireViewById(R.id.quick_log_action_button)
        programManager = ProgramManager.getInstance(this)
        quickLoggingAnimationView.apply {
            setImageAssetsFolder("images/")
            setAnimation("data.json")
            // A repeat count of -1 makes Lottie loop the animation without end, so it keeps
            // playing until showErrorView cancels it.
            repeatCount = -1
            playAnimation()
        }
    }

    override fun onEmptyProgram() {
        LogInstrumentation.e(tag, "onEmptyProgram:")
        showError()
    }

    override fun onPause() {
        super.onPause()
        NotificationManager2.removeListener(this)
        // Without this check, a pause after a resume that took the restart branch would throw,
        // because handler was never assigned. runnable is assigned right after handler, so it is
        // set whenever handler is.
        if (::handler.isInitialized) {
            handler.removeCallbacks(runnable)
        }
    }

    override fun onProgramUpdated() {
        // The order of these checks matters: a different program, an archived episode and a
        // program with no exercises are each ruled out before any adherence is saved.
        if (differentProgram) {
            LogInstrumentation.w(tag, "onProgramUpdated: different program?, dont log adherence")
        } else if (programManager.isEpisodeArchived) {
            LogInstrumentation.w(tag, "onProgramUpdated: episode archive, alert")
            errorShown = true
            runOnUiThread(QuickLogRunnable(this, 1))
        } else if (!programManager.haveExercises()) {
            LogInstrumentation.w(tag, "onProgramUpdate: no exercises, alert error")
            showError()
        } else {
            LogInstrumentation.d(tag, "onProgramUpdated: got program, now log adherence")
            val exercises = programManager.allExercises
            // Marks every exercise as selected, so the manual log covers the whole program rather
            // than a user's choice.
            val iterator: Iterator<Exercise> = exercises.iterator() //loop to select all of the exercises
            while (iterator.hasNext()) {
                iterator.next().isSelected = true
            }
            LogInstrumentation.d(tag, "logExerciseSession: save adherence for ${exercises.size} exercises")
            AdherenceManager.getInstance().startManualLog(programManager.program!!.mb_id, exercises)
            // The session is closed straight after it is started, so the whole quick log is saved
            // in a single step with no user input.
            AdherenceManager.getInstance().closeSession()
            // quickLogSource was copied from launchSource in onResume. Any value other than these
            // two strings tracks no analytics event.
            if (quickLogSource == "QuickLogFromAppIcon") {
                HepApplication.getAnalytics()?.track("quicklog_appicon_done")
            } else if (quickLogSource == "QuickLogFromNotification") {
                HepApplication.getAnalytics()?.track("quicklog_notification_done")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        var events = EnumSet.of(AppEvent.STATS_INPROGRESS)
        NotificationManager2.addListener(this)
        events = EnumSet.of(AppEvent.STATS_FAILURE)
        NotificationManager2.addListener(this)
        // The count and the launch source are cleared before the fetch starts. A second resume
        // therefore takes the restart branch instead of logging again.
        if (HepApplication.programState.quickLogCount > 0) {
            LogInstrumentation.d(tag, "onResume: quick logging go!")
            quickLogSource = HepApplication.programState.launchSource
            HepApplication.programState.quickLogCount = 0
            HepApplication.programState.launchSource = ""
            val accessCode = PrefKey.CURRENT_ACCESS_CODE.getString()
            // A null or empty access code stops the flow before ProgramManager is asked for
            // anything, so no callback will follow.
            if (accessCode == null || accessCode.isEmpty()) {
                LogInstrumentation.e(tag, "fetchProgram: missing access code")
                showError()
            } else {
                val isPatient = PrefKey.IS_PATIENT.getBoolean()
                LogInstrumentation.d(tag, "fetchProgram: getting program for $accessCode patient=$isPatient")
                programManager.quickChangeAccessCode(accessCode, isPatient)
                programManager.update(this)
            }
            // The runnable is only prepared here and is not posted. onPause removes it from the
            // handler's queue.
            handler = Handler(Looper.getMainLooper())
            runnable = QuickLogRunnable(this, 2)
            return
        }
        LogInstrumentation.d(tag, "restartApp: get outtahere")
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onUpdateError(message: String) {
        LogInstrumentation.e(tag, "onUpdateError:")
        showError()
    }

    fun onXClick(view: View) {
        runOnUiThread(QuickLogRunnable(this, 0))
    }

    /**
     * Runs the runnable through runOnUiThread, so the ProgramManager callbacks and onEvent can
     * call this from any thread.
     */
    private fun showError() {
        errorShown = true
        runOnUiThread(QuickLogRunnable(this, 5))
    }

    fun showErrorView() {
        actionButton.visibility = Button.VISIBLE
        quickLoggingAnimationView.cancelAnimation()
        quickLoggingAnimationView.visibility = ImageView.GONE
        quickLogImage.visibility = ImageView.VISIBLE
        quickLogTitle.text = getString(R.string.quick_log_error_title)
        quickLogMain.setBackgroundColor(Color.parseColor("#FFFEF0"))
    }

    fun showSuccessBody() {
        // The count is subtracted from 4. With the default quickLogCount of 1, the string argument
        // is "3".
        quickLogBody.text = getString(R.string.quick_log_success_body, (4 - quickLogCount).toString())
    }

    fun onActionButtonClick(view: View) {
        runOnUiThread(QuickLogRunnable(this, 4))
    }

    override fun onEvent(event: AppEvent) {
        // Both the failure event and the program-change event set differentProgram before showing
        // the error, so an onProgramUpdated that arrives later will not save adherence. Any other
        // event is only logged.
        if (event == AppEvent.STATS_SEND_COMPLETE) {
            LogInstrumentation.d(tag, "notify: got event=$event show complete")
            runOnUiThread(QuickLogRunnable(this, 3))
            HepApplication.patientAccountManager.onStatsSendComplete()
        } else if (event == AppEvent.STATS_FAILURE) {
            LogInstrumentation.d(tag, "notify: got event=$event show error")
            differentProgram = true
            showError()
        } else if (event == AppEvent.PROGRAM_NEW_OR_DELETED) {
            LogInstrumentation.d(tag, "notify: got event=$event show error")
            differentProgram = true
            showError()
        } else {
            LogInstrumentation.d(tag, "notify: ignore event=$event")
        }
    }
}
