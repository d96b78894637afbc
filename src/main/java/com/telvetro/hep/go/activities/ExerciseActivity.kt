/*
 * Runs one workout session. onCreate builds a WorkoutController from the program; if the
 * controller reports nothing to play, the activity ends without opening a post. Otherwise it opens
 * the adherence post and attaches the player, and onPostCreate shows the first step. Each step is
 * timed by the controller's worker callback on the controller's handler. lastTime and
 * playedPosition are updated on start, pause and resume so that paused time is not counted. The
 * stop dialog, back button and finish path all lead through the controller to
 * endSessionAndSelfReport, and onDestroy clears every handler and releases the voice player.
 */
package com.telvetro.hep.go.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.telvetro.core.etc.EncryptionManager
import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.core.player.PlayerFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.AdherencePost
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AdherenceManager
import com.telvetro.hep.go.support.WorkoutController
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar

/**
 * The workout screen. Started by SelectExercisesActivity once the selected videos are decrypted.
 * It opens a playlist adherence post for the selected exercises, hosts the PlayerFragment that
 * WorkoutController drives through the rest and exercise steps, and at the end sends the post and
 * moves on to SelfReporting.
 */
@Instrumented
class ExerciseActivity : HepGoObserverActivity() {
    /**
     * Filled in onCreate. endSessionAndSelfReport reads it with !!, so the session must have been
     * created.
     */
    var programManager: ProgramManager? = null
    /**
     * Null only before onCreate assigns it. Most methods return early when it is null.
     */
    var session: WorkoutController? = null
    var playerFragment: PlayerFragment? = null

    var shadowView: View? = null
    var controlsView: View? = null
    var progressBar: ProgressBar? = null
    var circularProgress: ProgressBar? = null
    var landscapeCircularProgress: ProgressBar? = null
    var priorityContainer: View? = null
    var landscapeExercisePriorityContainer: View? = null
    var exerciseName: TextView? = null
    var stepLabel: TextView? = null
    var playButton: ImageButton? = null
    var nextButton: ImageButton? = null

    var shadowAnimator: ObjectAnimator? = null
    var progressAnimator: ObjectAnimator? = null

    // hides the controls 3 s after they were shown, while the video plays
    var controlsHandler: Handler? = null
    /**
     * Posted by showControls with a 3000 ms delay and removed whenever the controls are shown
     * again or playback pauses.
     */
    val hideControlsRunnable = ExerciseActionRunnable(this, 0)

    // the priority tooltip and its auto-dismiss
    var tooltip: OnboardingTooltip? = null
    /**
     * Together with pendingCallback, cleared in onDestroy so that a pending tooltip callback
     * cannot run after the activity is gone.
     */
    var mainHandler: Handler? = null
    var pendingCallback: Runnable? = null
    /**
     * Keeps the priority tooltip to once per activity instance, even when several priority
     * exercises follow.
     */
    var priorityTooltipShown = false

    // the end-of-session dialog
    var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise)
        setEdgeToEdgePadding(findViewById<View>(R.id.content_root)!!)

        shadowView = findViewById(R.id.exercise_shadow)
        controlsView = findViewById(R.id.exercise_controls)
        progressBar = findViewById(R.id.exercise_progress)
        circularProgress = findViewById(R.id.exercise_circular_progress)
        landscapeCircularProgress = findViewById(R.id.exercise_landscape_circular_progress)
        priorityContainer = findViewById(R.id.exercise_priority_container)
        landscapeExercisePriorityContainer = findViewById(R.id.exercise_landscape_priority_container)
        exerciseName = findViewById(R.id.exercise_name)
        stepLabel = findViewById(R.id.exercise_step_label)
        playButton = findViewById(R.id.exercise_play_button)
        nextButton = findViewById(R.id.exercise_next_button)
        // Main-looper handler, so the delayed hide runs on the UI thread.
        controlsHandler = Handler(Looper.getMainLooper())

        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Exactly one of the two circular progress views is visible for the current orientation.
        // INVISIBLE rather than GONE keeps the hidden one's layout space.
        circularProgress!!.visibility = if (landscape) View.INVISIBLE else View.VISIBLE
        landscapeCircularProgress!!.visibility = if (landscape) View.VISIBLE else View.INVISIBLE

        val pm = ProgramManager.getInstance(this)
        programManager = pm

        val controller = WorkoutController(this, pm)
        session = controller
        // When the controller finds nothing to play it sets finished in its constructor. No post
        // is opened and no player is attached, and onPostCreate then sees isFinishing and skips
        // showStep.
        if (controller.finished) {
            // no playable exercise: the controller already told the user
            finish()
            return
        }
        openSessionPost(pm)

        val fragment = PlayerFragment()
        // The controller is the player's host, so player events go to WorkoutController rather
        // than to this activity.
        fragment.host = controller
        fragment.repeatEnabled = false
        fragment.autoPlay = true
        fragment.thumbnailDisabled = true
        playerFragment = fragment
        // commitNow attaches the fragment before onCreate returns, so it is in place when
        // onPostCreate shows the first step.
        supportFragmentManager.beginTransaction()
            .replace(R.id.exercise_player_container, fragment)
            .commitNow()
    }

    /**
     * The player's views exist once the activity has started, so the first step is shown here.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Skips the first step when onCreate already called finish().
        if (session != null && !isFinishing) {
            showStep()
        }
    }

    /**
     * Opens the playlist post: selected exercises and unselected required ones start as skipped
     * with their sets, and the reps watched are added step by step.
     */
    fun openSessionPost(pm: ProgramManager) {
        val am = AdherenceManager.getInstance()
        // Marks the post as a played session rather than a manual log.
        am.isManualLog = false
        AdherenceManager.exercises = pm.allExercises
        // The post is created for the program's mb_id and then read back with !!, so createPost
        // must leave currentPost set.
        am.createPost(pm.program!!.mb_id)
        val post = am.currentPost!!
        for (e in pm.allExercises) {
            // Selected exercises and required ones start as skipped engagements with their minimum
            // sets and reps. An exercise that is neither is left out of the post.
            if (e.isSelected() || e.isRequired()) {
                post.initSkippedExerciseEngagement(e.program_exercise_id, e.minSets, e.minReps, e.isRequired())
            }
        }
        post.type = AdherencePost.PLAYLIST
        // Records the device time-zone ID, such as "Europe/Paris", at the time the session opens.
        post.time_zone = Calendar.getInstance().timeZone.id
        LogInstrumentation.d(AdherenceManager.TAG, "created new playlist adherence session")
    }

    /**
     * Shows the current step and starts the worker that times it.
     */
    fun showStep() {
        val controller = session ?: return
        // showCurrentStep can end the activity, so the isFinishing check below keeps the worker
        // from starting for a closing screen.
        controller.showCurrentStep()
        if (isFinishing) return
        // Cleared so that pausePlayback counts played time again and resumePlayback restarts the
        // worker.
        controller.finished = false
        updatePlayButton()
        startWorker()
    }

    fun startWorker() {
        val controller = session ?: return
        // The worker and pausePlayback measure elapsed time from this timestamp, so it is reset on
        // every start and resume.
        controller.lastTime = SystemClock.elapsedRealtime()
        // Removing before posting leaves at most one pending worker callback, even when
        // startWorker is called twice.
        controller.handler.removeCallbacks(controller.workerCallback)
        controller.handler.post(controller.workerCallback)
    }

    fun stopWorker() {
        val controller = session ?: return
        controller.handler.removeCallbacks(controller.workerCallback)
    }

    /**
     * Covers the video, then shows the step at stepIndex, which fades the cover back out.
     */
    fun fadeShadow(stepIndex: Int, wasShadowStep: Boolean) {
        LogInstrumentation.d(logTag, "fadeShadow: to step $stepIndex from shadow=$wasShadowStep")
        val shadow = shadowView
        // Without a shadow view, or while finishing, the step is shown at once without the fade.
        if (shadow == null || isFinishing) {
            showStep()
            return
        }
        // Fades from the cover's current alpha up to fully opaque over 500 ms. Only when it ends
        // is the next step shown; wasShadowStep is only logged.
        val fade = ObjectAnimator.ofFloat(shadow, "alpha", shadow.alpha, 1.0f)
        fade.duration = 500
        fade.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The animation can end after the activity started finishing, so the step is not
                // shown then.
                if (!isFinishing) showStep()
            }
        })
        fade.start()
    }

    /**
     * Names the exercise of the current step, its set and reps, or the rest, and shows the
     * priority marker.
     */
    fun refreshExerciseViews() {
        updateStaticData()
        val controller = session ?: return
        val step = controller.currentStep
        // The exercise is looked up by the step's lastPosition first. Otherwise it is taken from
        // the playlist at playCount, and an index past the list gives null, so no priority marker
        // is shown.
        val exercise = programManager?.getExerciseByMedBridgeId(step.lastPosition)
            ?: programManager?.playlistExercises?.getOrNull(step.playCount)
        val priority = exercise != null && exercise.isPriority()
        priorityContainer?.visibility = if (priority) View.VISIBLE else View.GONE
        landscapeExercisePriorityContainer?.visibility = if (priority) View.VISIBLE else View.GONE
        if (priority && !priorityTooltipShown) {
            priorityTooltipShown = true
            // Posted as kind 1 of ExerciseActionRunnable. The flag is set first, so later priority
            // steps do not post it again.
            runOnUiThread(ExerciseActionRunnable(this, 1))
        }
        updateNextButton()
    }

    /**
     * Labels and the overall progress of the workout.
     */
    fun updateStaticData() {
        val controller = session ?: return
        // Leaves the labels as they are once stepIndex has run past the last step.
        if (controller.stepIndex >= controller.steps.size) return
        val step = controller.currentStep
        val pm = programManager ?: return
        val exercise = pm.playlistExercises.getOrNull(step.playCount)
        exerciseName?.text = exercise?.name ?: ""
        // Muted steps are labelled as rest. Other steps are labelled with the step's errorCode,
        // the exercise's minSets (0 when no exercise is found) and the step's videoHeight.
        if (step.muted) {
            stepLabel?.text = getString(R.string.label_rest)
        } else {
            stepLabel?.text = getString(R.string.exercise_set_reps, step.errorCode, exercise?.minSets ?: 0, step.videoHeight)
        }
        // Progress is the endPlay sum of the completed steps, scaled to thousandths of
        // totalDuration. With 30000 done of 120000 the bar gets 250, and a zero total gives 0.
        // Long arithmetic keeps done * 1000 from overflowing Int.
        var done = 0L
        for (i in 0 until controller.stepIndex) {
            done += controller.steps[i]!!.endPlay
        }
        progressBar?.progress = if (controller.totalDuration > 0) ((done * 1000) / controller.totalDuration).toInt() else 0
    }

    fun updateNextButton() {
        val controller = session ?: return
        // Next is enabled on every step but the last. With 5 steps, stepIndex 0 to 3 enables it
        // and 4 disables it.
        val enabled = controller.stepIndex < controller.steps.size - 1
        nextButton?.isEnabled = enabled
        nextButton?.setImageResource(if (enabled) R.drawable.ic_skip_next_black87 else R.drawable.ic_skip_next_black26)
        nextButton?.contentDescription = getString(if (enabled) R.string.ada_next_button else R.string.ada_next_button_disabled)
    }

    fun updatePlayButton() {
        val paused = session?.paused ?: false
        playButton?.setImageResource(if (paused) R.drawable.ic_media_play else R.drawable.ic_media_pause)
        playButton?.contentDescription = getString(if (paused) R.string.ada_resume_session else R.string.ada_pause_session)
    }

    fun hideControls() {
        controlsView?.visibility = View.GONE
    }

    fun showControls() {
        controlsView?.visibility = View.VISIBLE
        // Removing first makes each tap restart the 3-second hide. While paused no hide is posted,
        // so the controls stay up.
        controlsHandler?.removeCallbacks(hideControlsRunnable)
        if (session?.paused == false) {
            controlsHandler?.postDelayed(hideControlsRunnable, 3000L)
        }
    }

    fun onScreenClick(view: View?) {
        if (controlsView?.visibility == View.VISIBLE) hideControls() else showControls()
    }

    fun onPlayPauseClick(view: View?) {
        if (session?.paused == true) onResumeClick(view) else pausePlayback()
    }

    fun onResumeClick(view: View?) {
        resumePlayback()
        showControls()
    }

    /**
     * Skips the rest of the current step; the reps played so far are recorded.
     */
    fun onNextClick(view: View?) {
        val controller = session ?: return
        // Same last-step rule as updateNextButton, so a click that arrives while the button state
        // is stale does nothing.
        if (controller.stepIndex >= controller.steps.size - 1) return
        stopWorker()
        // The worker is stopped before the reps played so far are cached, and only then does the
        // controller move on. The worker runnable then shows the new step on the UI thread.
        controller.cacheAdherence()
        controller.goToNextStep()
        runOnUiThread(controller.workerRunnable)
    }

    fun onStopClick(view: View?) {
        showEndDialog()
    }

    /**
     * Resume, discard the session, or end it now and give feedback.
     */
    fun showEndDialog() {
        // Playback is paused before the dialog, and the dialog cannot be cancelled, so the session
        // stays frozen until one of the three buttons is chosen.
        pausePlayback()
        if (isFinishing) return
        dialog = AlertDialog.Builder(this, R.style.MBSimpleDialogTheme)
            .setTitle(R.string.exercise_end_title)
            .setMessage(R.string.exercise_end_message)
            .setCancelable(false)
            .setPositiveButton(R.string.exercise_end_resume, ExerciseDialogClickListener(this, 0))
            .setNegativeButton(R.string.exercise_end_discard, ExerciseDialogClickListener(this, 1))
            .setNeutralButton(R.string.exercise_end_finish) { d, _ ->
                d.cancel()
                // Ending early caches the reps played so far before the controller finishes the
                // workout.
                session?.cacheAdherence()
                WorkoutController.finishWorkout(session!!)
            }
            .show()
    }

    fun pausePlayback() {
        val controller = session ?: return
        // wasPaused keeps a second pause from adding the same stretch twice. The played time is
        // not counted once the session is finished.
        val wasPaused = controller.paused
        controller.paused = true
        // the time played up to now counts, the pause does not
        val now = SystemClock.elapsedRealtime()
        // Adds the time since lastTime to playedPosition: with lastTime 10000 and now 13500, 3500
        // is added. lastTime is then moved to now.
        if (!controller.finished && !wasPaused) controller.playedPosition += (now - controller.lastTime).toInt()
        controller.lastTime = now
        stopWorker()
        controller.looping = false
        pausePlayer()
        if (controller.voicePlayer.isPlaying) controller.voicePlayer.pause()
        shadowAnimator?.pause()
        progressAnimator?.pause()
        updatePlayButton()
        // While paused the controls stay visible; the pending auto-hide is dropped.
        controlsView?.visibility = View.VISIBLE
        controlsHandler?.removeCallbacks(hideControlsRunnable)
    }

    fun pausePlayer() {
        playerFragment?.pausePlayer()
    }

    fun resumePlayback() {
        val controller = session ?: return
        controller.paused = false
        // The worker is restarted only for an unfinished session, and startWorker resets lastTime,
        // so the paused interval is never counted as played.
        controller.looping = true
        playerFragment?.startPlayback()
        shadowAnimator?.resume()
        progressAnimator?.resume()
        updatePlayButton()
        if (!controller.finished) startWorker()
    }

    fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Sends the post with the reps done, removes the decrypted videos and asks for feedback.
     */
    fun endSessionAndSelfReport() {
        LogInstrumentation.d(logTag, "endSessionAndSelfReport")
        // Timers, player and animators are stopped first, so no step callback runs while the
        // session is being closed and the videos are deleted.
        stopWorker()
        session?.looping = false
        playerFragment?.stopPlayer()
        shadowAnimator?.cancel()
        progressAnimator?.cancel()
        // Closing the session sends the post with the reps done. Only after that are the decrypted
        // videos removed.
        AdherenceManager.getInstance().closeSession()
        EncryptionManager.deleteDecryptedVideos()

        val pm = programManager!!
        val i = Intent(this, SelfReporting::class.java)
        i.putExtra("brand_color", pm.brandPrimaryColor)
        // heplite_user is true only for a user who is neither a patient nor signed in through SSO.
        i.putExtra("heplite_user", !pm.isPatient && !pm.isSSO)
        startActivity(i)
        // finish() keeps Back on SelfReporting from returning to the ended workout.
        finish()
    }

    override fun onBackPressed() {
        showEndDialog()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses a running session. A finishing activity, or one that is
        // already paused, is left alone.
        if (!isFinishing && session?.paused == false) {
            pausePlayback()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopWorker()
        // Clears every callback and message on the controller's handler and on the controls
        // handler, not just the worker.
        session?.handler?.removeCallbacksAndMessages(null)
        controlsHandler?.removeCallbacksAndMessages(null)
        pendingCallback?.let { mainHandler?.removeCallbacks(it) }
        // The voice player is released last, after its handler has no callbacks left that could
        // use it.
        session?.voicePlayer?.release()
    }
}
