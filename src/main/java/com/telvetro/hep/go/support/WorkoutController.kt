/*
 * Turns a program's playlist into a flat list of timed playback steps and walks an exercise screen
 * through them one step at a time. The init block expands each exercise with a playable video into
 * a rest step and then a shadowing step for each set, and adds their lengths into totalDuration.
 * Player callbacks arrive through the ActivityControls overrides. dismissProgress marks a video
 * start and turns looping on, clearSelection re-posts playback while looping stays on, and
 * setTitle stops it with an error dialog. goToNextStep advances stepIndex and hands the new index
 * to the activity's fadeShadow, showCurrentStep reconfigures the player, voice cue and progress
 * rings for that index, and cacheAdherence turns the time played into reported reps, with
 * stepIndex and playedPosition as the shared cursor most of these read.
 */
package com.telvetro.hep.go.support

import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.k0
import androidx.core.content.ContextCompat
import com.telvetro.core.activities.ActivityControls
import com.telvetro.core.etc.DismissClickListener
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.ExerciseActivity
import com.telvetro.hep.go.data.ProgramManager
import com.newrelic.agent.android.NewRelic
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.io.IOException

/**
 * Controller that understands the shadow-video player and guides the user
 * through the movements. The workout keeps looping until the user finally
 * stops the overall exercising.
 */
class WorkoutController(activity: ExerciseActivity, hostPM: ProgramManager) : ActivityControls {
    /**
     * Set to the same instance as parentActivity in init; the shown methods all go through
     * parentActivity.
     */
    var activity: ExerciseActivity

    val parentActivity: ExerciseActivity

    /**
     * Built once in init as a rest step followed by a shadowing step for each set of each playable
     * exercise, so its size is even; init adds no null entries, which the !! reads below rely on.
     */
    var steps: MutableList<VideoPlaybackState?>

    @JvmField
    var stepIndex: Int = 0 // which VideoPlaybackState in the array are we now playing?

    /**
     * Milliseconds into the current step, reset to 0 on each advance; it sets the seek point,
     * decides whether the voice cue plays, seeds the progress rings and is the numerator in
     * cacheAdherence.
     */
    var playedPosition: Int = 0 // how far was the exercise already performed
    val handler: Handler
    var playState: Int

    var startTime: Long = 0L
    var lastTime: Long = 0L

    /**
     * Start value for the ring animation; showCurrentStep resets it to 0 before reading it, so the
     * rings animate from zero.
     */
    @JvmField
    var progress: Int = 0

    /**
     * Sum in milliseconds of each rest step's endPlay and each shadowing step's duration, added up
     * in init.
     */
    var totalDuration: Long = 0L // how much time do we plan to spend exercising
    /**
     * dismissProgress sets this when a video starts; goToNextStep, showCurrentStep and setTitle
     * clear it so clearSelection leaves the video stopped.
     */
    var looping: Boolean = true // prevent video onComplete from looping

    val workerRunnable = ExerciseRunnable(this, 0)
    val workerCallback = k0(this, 27)

    /**
     * Plays the spoken cue for a step; showCurrentStep resets and reloads it for each cue.
     */
    val voicePlayer: MediaPlayer

    @JvmField
    var paused: Boolean = false // did user pause the play?

    /**
     * Set when init builds no steps, on each advance in goToNextStep, and in finishWorkout.
     */
    var finished: Boolean = false

    /** Controller that understands how to move the player between states.  */
    init {
        playState = 2
        this.activity = activity
        this.parentActivity = activity

        this.steps = ArrayList<VideoPlaybackState?>()

        // iParm is the exercise's position in the playlist and is stored as playCount on both
        // steps of each set.
        for ((iParm, exParm) in hostPM.playlistExercises.withIndex()) {
            val videoToken = exParm.looped_video_file
            val video = hostPM.getVideoByToken(videoToken)

            // An exercise whose video is unknown or has zero length gets no steps; the skip is
            // logged and recorded as a NewRelic custom event with the token and episode.
            if (video == null || video.duration == 0L) {
                LogInstrumentation.w(
                    "WorkoutWorker", "NR-missing_video_error: ignoring OFFLINE video not found token=" +
                            videoToken + " episode=" + hostPM.currentEpisode
                )
                val attr: MutableMap<String, Any?> = HashMap<String, Any?>()
                attr.put("videoToken", exParm.looped_video_file)
                attr.put("episodeId", hostPM.currentEpisode)
                NewRelic.recordCustomEvent("VideoError", "missingVideoError", attr)
                continue
            }
            // Video files live in a MedBridgeGO folder under external storage or the app's files
            // dir, chosen by the USE_EXTERNAL_STORAGE preference, and the token is the file name
            // inside it.
            val basePath = (if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean())
                Environment.getExternalStorageDirectory()
            else
                this.parentActivity.filesDir).toString() +
                    File.separator + "MedBridgeGO" + File.separator
            val loopVideo = videoToken!!

            val videoFp: Uri = Uri.parse(basePath + loopVideo)

            // Each of minSets sets yields two steps; minSets of 0 adds nothing for this exercise.
            for (iSet in 0..<exParm.minSets) {
                // ------ Adding rest time between sets ------
                val restStep = VideoPlaybackState()
                if (iSet == 0 && iParm == 0) { // first exercise first set rest creates time for self timer/intro/training orientation
                    val rest_duration = (10 * 1000).toLong()
                    restStep.startPosition = rest_duration
                    restStep.trackIndex = R.raw.getready
                    restStep.endPlay = rest_duration
                } else {
                    // Rest lengths are in milliseconds: the first rest of the workout is fixed at
                    // 10000, later ones come from REST_SECONDS, so 30 seconds gives 30000.
                    val rest_duration: Long = PrefKey.REST_SECONDS.getInt() * 1000L
                    restStep.startPosition = rest_duration
                    restStep.trackIndex = R.raw.takearest
                    restStep.endPlay = rest_duration
                }

                // errorCode holds the 1-based set number that cacheAdherence uses as setNum; muted
                // marks a rest step, and showCurrentStep and hasUpcomingShadowStep key off that
                // flag.
                restStep.errorCode = iSet + 1
                restStep.muted = true
                restStep.videoUri = videoFp
                restStep.playCount = iParm
                totalDuration += restStep.endPlay
                steps.add(restStep)

                val shadowStep = VideoPlaybackState()
                // videoWidth is the number of video plays in the step: one for a non-looping
                // video, which is also marked completed so no voice cue plays, otherwise minReps.
                if (exParm.isNonLoopingVideo) {
                    shadowStep.videoWidth = 1
                    shadowStep.completed = true
                } else {
                    shadowStep.videoWidth = exParm.minReps
                    shadowStep.completed = false
                }

                exParm.isPriority

                val iterations = shadowStep.videoWidth
                // The step lasts one video length per play, so a 2000 ms video at 10 reps gives
                // 20000 ms, kept as both startPosition and endPlay.
                val duration = video.duration * iterations
                shadowStep.startPosition = duration
                totalDuration += duration
                shadowStep.trackIndex = R.raw.begin_wav

                shadowStep.videoUri = restStep.videoUri
                shadowStep.errorCode = restStep.errorCode
                shadowStep.playCount = iParm
                shadowStep.endPlay = duration
                // lastPosition carries the program_exercise_id that cacheAdherence matches against
                // engagements, and videoHeight keeps minReps as the rep target.
                shadowStep.bufferedPosition = exParm.exercise_id
                shadowStep.lastPosition = exParm.program_exercise_id

                shadowStep.videoHeight = exParm.minReps

                // pausedAt is the point logged as playBeepAt. A single play of a 5000 ms video
                // gives 5000 - 2950 = 2050; from 3000 to 3999 ms it sits 950 before the end, and
                // shorter videos get 0.
                if (iterations == 1) {
                    shadowStep.durationMs = 1000
                    if (duration >= 4000) {
                        shadowStep.pausedAt = duration - 1950 - 1000
                    } else if (duration >= 3000) {
                        shadowStep.pausedAt = duration - 50 - 900
                    } else {
                        shadowStep.pausedAt = 0
                    }
                } else {
                    // cadence equals the video length. At 10 reps of 2000 ms the beep point is 7 *
                    // 2000 + 50 = 14050; exactly 4 reps uses three cadences plus 50, and 2 or 3
                    // reps get 0.
                    val cadence = duration / iterations
                    shadowStep.durationMs = cadence
                    if (iterations >= 5) {
                        shadowStep.pausedAt = ((iterations - 3) * cadence) + 50
                    } else if (iterations >= 4) {
                        shadowStep.pausedAt = ((iterations - 1) * cadence) + 50
                    } else {
                        shadowStep.pausedAt = 0
                    }
                }
                LogInstrumentation.d(
                    "WorkoutWorker", "reps:" + shadowStep.videoWidth +
                            " duration" + shadowStep.startPosition +
                            " playBeepAt:" + shadowStep.pausedAt
                )

                steps.add(shadowStep)
            }
        }

        // An empty playlist, or one whose videos were all skipped, shows a toast and sets
        // finished.
        if (steps.isEmpty()) {
            LogInstrumentation.d("WorkoutWorker", "startMediaPlayer: program has no exercises")
            Toast.makeText(activity.applicationContext, R.string.error_exercise_could_not_be_loaded, Toast.LENGTH_LONG)
                .show()
            this.finished = true // don't replay anything
        }

        // The handler is bound to the main looper, so the work clearSelection posts runs on the UI
        // thread.
        this.handler = Handler(Looper.getMainLooper())
        voicePlayer = MediaPlayer()
        voicePlayer.start()
    }

    /**
     * Throws when stepIndex has run past the list, so callers must check the index first, as
     * showCurrentStep does.
     */
    val currentStep: VideoPlaybackState
        get() = steps[stepIndex]!!

    override fun isEmpty2(): Boolean {
        return false
    }

    /** Whether captions are turned on.  */
    override fun isLoading(): Boolean {
        return PrefKey.CAPTIONS.getBoolean()
    }

    override fun getImageUri(): Uri {
            // Falls back to Uri.EMPTY when the step has no video Uri; init gives every step one.
            if (steps[stepIndex]!!.videoUri != null) {
                return steps[stepIndex]!!.videoUri!!
            }
            return Uri.EMPTY
        }

    /** Ignore: workouts must be in realtime.  */
    override fun getPosition(): Int {
            LogInstrumentation.d("WorkoutWorker", "workouts must be in realtime")
            return 100
        }

    override fun hasPermission(): Boolean {
        return false
    }

    override fun finishActivity() {
        LogInstrumentation.d("WorkoutWorker", "getPausedPosition: not used")
    }

    override fun refresh() {
        LogInstrumentation.d("WorkoutWorker", "updatePlayState: not used")
    }

    /** Toggle the caption preferences.  */
    override fun setVisible(visible: Boolean) {
        PrefKey.CAPTIONS.setBoolean(visible)
    }

    override fun setEnabled(enabled: Boolean) {
    }

    override fun setProgress(seconds: Int) {
        LogInstrumentation.d("WorkoutWorker", "course runner: setPlayerSpeed IGNORE")
    }

    /** Called when the video starts playing.  */
    override fun dismissProgress() {
        LogInstrumentation.d("WorkoutWorker", "videoPlayStarted")
        HepApplication.activityTracker.stopTimer()
        // Turning looping on here is what lets clearSelection restart the video when it ends. On
        // the first step the shadow view is set to 0.7 directly, because showCurrentStep only
        // animates the fade from the second step on.
        looping = true
        if (stepIndex == 0) {
            parentActivity.shadowView!!.alpha = 0.7f
        }
        // restart the 3 second timer while the view is visible
        if (parentActivity.controlsView!!.visibility == View.VISIBLE) {
            val hideControls = parentActivity.hideControlsRunnable
            // Removing the pending runnable before posting again keeps a single hide scheduled,
            // 3000 ms from now.
            parentActivity.controlsHandler!!.removeCallbacks(hideControls)
            parentActivity.controlsHandler!!.postDelayed(hideControls, 3000L)
        }
    }

    /** Go to the next step in the workout.  */
    fun goToNextStep() {
        LogInstrumentation.d("WorkoutWorker", "Go to the next from #" + stepIndex)

        if (parentActivity.tooltip != null) {
            parentActivity.tooltip!!.dismiss()
            parentActivity.tooltip = null
        }

        // Before the last step, the muted flag of the step being left is read before stepIndex
        // moves and is passed with the new index to fadeShadow.
        if (stepIndex < steps.size - 1) {
            // worksession is not complete yet...advance the step
            looping = false
            finished = true

            val nextShadowStep = steps[stepIndex]!!.muted
            stepIndex++
            playedPosition = 0

            parentActivity.fadeShadow(stepIndex, nextShadowStep)
        } else {
            // On the last step the index moves to steps.size; showCurrentStep then closes the
            // activity instead of playing.
            stepIndex++
        }
    }

    /** Called when the video stops; loops it again while looping is on.  */
    override fun clearSelection() {
        LogInstrumentation.d("WorkoutWorker", "Video stopped")
        HepApplication.activityTracker.startTimer()
        // looping is off after an advance, a step change or an error, so the video is left
        // stopped.
        if (!looping) {
            return
        }

        // respond to the onComplete callback
        LogInstrumentation.d("WorkoutWorker", "loop the video now!")
        // postAtFrontOfQueue places the runnable ahead of any messages already waiting on the main
        // looper.
        handler.postAtFrontOfQueue(ExerciseRunnable(this, 1))
    }

    override fun setTitle(message: String?) {
        // Clearing looping first keeps clearSelection from restarting playback once the player is
        // paused; a null message falls back to the generic unknown-error string.
        looping = false
        parentActivity.pausePlayer()
        parentActivity.updatePlayButton()
        var message = message
        if (message == null) message = parentActivity.getString(R.string.video_unknown_error)

        // Create the AlertDialog
        val builder = AlertDialog.Builder(parentActivity, R.style.MBSimpleDialogTheme)
        builder.setTitle(R.string.dialog_error_title).setMessage(message)

        builder.setPositiveButton(android.R.string.ok, DismissClickListener(15))
        val dialog = builder.create()
        dialog.show()
    }

    /** Calculate the percentage of time spent shadowing and record it in the cached adherence post.  */
    fun cacheAdherence() {
        // lastPosition holds the program_exercise_id and videoHeight the minReps set in init; a
        // step with no rep target records nothing.
        val exId = currentStep.lastPosition
        val reps = currentStep.videoHeight
        if (reps == 0) {
            return
        }

        // we only care about the exerciseId/setNum/reps/duration of posture
        val percent = playedPosition.toLong().toDouble() / currentStep.startPosition.toDouble()
        val finalPer = percent * currentStep.videoHeight

        var done = finalPer.toInt()
        val round = ((finalPer - done) * 100).toInt()

        if (round > 80) {
            done++
        }

        LogInstrumentation.d(
            "WorkoutWorker",
            "cacheAdherence: percent=" + percent + " reps=" + reps + " completed=" + done
        )
        val am = AdherenceManager.getInstance()
        val setNum = currentStep.errorCode
        val tag = AdherenceManager.TAG
        LogInstrumentation.d(tag, "incrementing exercise=" + exId + " setNum:" + setNum + " reps:" + done)
        val post = am.currentPost
        // Only the first engagement with a matching program_exercise_id is updated. With no
        // current post nothing is recorded or logged, and with a post but no match an error is
        // logged.
        if (post != null) {
            for (engagement in post.exercise_engagements) {
                if (engagement.program_exercise_id.toLong() == exId) {
                    if (am.currentPost!!.type == 2) {
                        // setNum is 1-based; addReportedReps takes a zero-based index.
                        engagement.addReportedReps(setNum - 1, done)
                        return
                    }
                    // Other post types record watched reps with the 1-based set number unchanged.
                    engagement.addWatchedReps(setNum, done)
                    return
                }
            }
            LogInstrumentation.e(tag, "Unable to increment exercise:" + exId)
        }
    }

    /** Whether any later step has the muted flag set.  */
    fun hasUpcomingShadowStep(): Boolean {
        // Searches only when at least two steps follow the current one; with exactly one step
        // left, it returns false without checking that step.
        if (stepIndex < steps.size - 2) {
            for (iPeek in stepIndex + 1..<steps.size) {
                if (steps[iPeek]!!.muted) {
                    return true
                }
            }
        }
        return false
    }

    /** Initialize progress bars and fade videos for the current step.  */
    fun showCurrentStep() {
        // stepIndex equal to steps.size is how goToNextStep marks the end of the list, so the
        // screen finishes here.
        if (stepIndex > steps.size - 1) {
            LogInstrumentation.e("WorkoutWorker", "showCurrentStep: step count exceeded size of workout, exit")
            Toast.makeText(parentActivity.applicationContext, R.string.error_exercise_could_not_be_loaded, Toast.LENGTH_LONG)
                .show()
            parentActivity.finish()
            return
        }
        val isShadowStep = steps[stepIndex]!!.muted

        LogInstrumentation.d(
            "WorkoutWorker",
            "showCurrentStep: " + stepIndex + " shadow? " + (if (isShadowStep) "Yes" else "No") + " progress=" + progress
        )

        looping = false // let the current video play complete
        parentActivity.playerFragment!!.stopPlayer()
        parentActivity.playerFragment!!.autoPlay = true

        // Mute follows the muted flag of the session's current step.
        if (parentActivity.session!!.currentStep.muted) {
            parentActivity.playerFragment!!.setMute(true)
        } else {
            parentActivity.playerFragment!!.setMute(false)
        }

        parentActivity.playerFragment!!.setMenuVisibility(false)
        // If restartPlayback throws anything, playback is started fresh instead.
        try {
            parentActivity.playerFragment!!.restartPlayback()
        } catch (e: Throwable) {
            parentActivity.playerFragment!!.startPlayback()
        }
        parentActivity.playerFragment!!.seekTo(parentActivity.session!!.playedPosition)

        // The cue plays only at the start of a step, with voice overs enabled, on a step not
        // marked completed and with a track set; non-looping shadowing steps are marked completed,
        // so they get no cue.
        if (playedPosition == 0 && PrefKey.VOICE_OVERS_ENABLE.getBoolean() && !steps[stepIndex]!!.completed &&
            steps[stepIndex]!!.trackIndex != -1
        ) {
            // reset returns the player to its idle state, the only state in which MediaPlayer
            // accepts a new data source.
            voicePlayer.reset()
            try {
                // The player opens and closes the raw resource itself.
                voicePlayer.setDataSource(
                    parentActivity, Uri.parse("android.resource://" + parentActivity.packageName + "/" + steps[stepIndex]!!.trackIndex)
                )
                voicePlayer.prepare()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            voicePlayer.start()
        }

        // Steps with the muted flag get the blue drawables and the others get green, on the bar
        // and on both rings.
        parentActivity.refreshExerciseViews()
        parentActivity.progressBar?.progressDrawable = ContextCompat.getDrawable(
            parentActivity,
            if (isShadowStep) R.drawable.progress_ex_blue else R.drawable.progress_ex_green
        )
        parentActivity.circularProgress!!.progressDrawable =
            ContextCompat.getDrawable(
                parentActivity,
                (if (isShadowStep) R.drawable.circular_progress_blue
                else R.drawable.circular_progress_green)
            )
        parentActivity.landscapeCircularProgress!!.progressDrawable =
            ContextCompat.getDrawable(
                parentActivity,
                (if (isShadowStep) R.drawable.landscape_circular_progress_blue
                else R.drawable.landscape_circular_progress_green)
            )
        /*
            We take the previous progress and animate from that to the stepIndex progress
             */
        progress = 0 //Reset progress

        // From the second step on, the shadow view fades over one second from fully opaque to 0.7
        // for a flagged step, or to transparent otherwise.
        if (stepIndex > 0) {
            val targetAlpha = if (isShadowStep) 0.7f else 0.0f
            val fadeInOutVideo = ObjectAnimator.ofFloat(parentActivity.shadowView!!, "alpha", 1.0f, targetAlpha)
            fadeInOutVideo.setDuration(1000)
            fadeInOutVideo.start()
        }

        // progress was just reset, so prevValue is 0 and both rings are set to 0 before the
        // animators take over.
        val prevValue = progress
        val nextValue = currentStep.endPlay
        val nextProgress = playedPosition.toLong()
        parentActivity.circularProgress!!.progress = prevValue
        parentActivity.landscapeCircularProgress!!.progress = prevValue
        // For example 15000 of a 30000 ms step gives 500; a zero-length step gives 0 instead of
        // dividing by zero.
        val nextPercent = if (nextValue > 0) ((nextProgress * 1000) / nextValue).toInt() else 0
        // The rings use a 0..1000 scale; the animator runs linearly from the played share up to
        // 1000 over endPlay milliseconds, since prevValue is 0.
        parentActivity.shadowAnimator = ObjectAnimator.ofInt(parentActivity.circularProgress!!, "progress", nextPercent, 1000)

        parentActivity.shadowAnimator?.interpolator = LinearInterpolator()
        parentActivity.shadowAnimator?.setDuration(nextValue - prevValue)
        parentActivity.shadowAnimator?.start()

        // The landscape ring gets the same range and timing, held in progressAnimator.
        parentActivity.progressAnimator = ObjectAnimator.ofInt(
            parentActivity.landscapeCircularProgress!!,
            "progress", if (nextValue > 0) ((nextProgress * 1000) / nextValue).toInt() else 0, 1000
        )

        parentActivity.progressAnimator?.interpolator = LinearInterpolator()
        parentActivity.progressAnimator?.setDuration(nextValue - prevValue)
        parentActivity.progressAnimator?.start()
    }

    companion object {
        /** Finished workout.  */
        @JvmStatic
        fun finishWorkout(x: WorkoutController) {
            // Marks the workout finished and forces the shadow view to full opacity before handing
            // over to the activity's end-of-session and self-report step.
            x.finished = true
            val shadow = x.parentActivity.shadowView

            // ensure the content is hidden (just in case)
            shadow?.alpha = 1.0f
            x.parentActivity.endSessionAndSelfReport()
        }
    }
}
