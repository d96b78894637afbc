/*
 * Walks the user through up to four feedback pages for the current adherence post, then sends that
 * post as an update. A page counter starting at -1 is advanced by showNextPage, which tests each
 * page's condition in turn and slides the first page with content into the container. The Next
 * button saves skipped reasons and advances again. The page builders read the post and exercise
 * list from AdherenceManager, and recordDifficultExercise and recordPainfulExercise write flags
 * onto that same post.
 */
package com.telvetro.hep.go.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telvetro.core.activities.MedBridgeActivity
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ExerciseEngagement
import com.telvetro.hep.go.fragments.FeedbackDifficultyFragment
import com.telvetro.hep.go.fragments.FeedbackEditFragment
import com.telvetro.hep.go.fragments.FeedbackPainFragment
import com.telvetro.hep.go.fragments.FeedbackSkippedFragment
import com.telvetro.hep.go.support.AdherenceManager
import com.telvetro.hep.go.support.FeedbackItem
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Feedback after a session or a manual log (extras brand_color, heplite_user). The pages run in
 * order: the sets done (editable), the reasons for skipped exercises, difficulty and pain (each when
 * its tracking is allowed); a page with nothing to show is passed over. Done sends the post again
 * as an update.
 */
@Instrumented
class SelfReporting : HepGoObserverActivity() {
    /**
     * Zero means no brand_color extra was given, and the button keeps its layout background.
     */
    var brandColor = 0
    var hepliteUser = false
    /**
     * Index of the page on screen: -1 before the first, then 0 to 3 for edit, skipped, difficulty
     * and pain; showNextPage increments it before each check.
     */
    var page = -1
    var currentFragment: Fragment? = null
    lateinit var titleView: TextView
    lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_reporting)
        setEdgeToEdgePadding(findViewById<View>(R.id.content_root)!!)
        brandColor = intent.getIntExtra("brand_color", 0)
        hepliteUser = intent.getBooleanExtra("heplite_user", false)
        titleView = findViewById(R.id.feedback_title)!!
        nextButton = findViewById(R.id.feedback_next_button)!!
        if (brandColor != 0) nextButton.setBackgroundColor(brandColor)

        // Without a post every page condition is false, so showNextPage would fall straight
        // through to finishReporting and send an update; finishing here avoids that.
        if (AdherenceManager.getInstance().currentPost == null) {
            LogInstrumentation.d(TAG, "no session to report on")
            finish()
            return
        }
        showNextPage()
    }

    fun onNextClick(view: View?) {
        (currentFragment as? FeedbackSkippedFragment)?.saveReasons()
        showNextPage()
    }

    /**
     * Moves to the next page that has something to show, or sends the update after the last one.
     */
    fun showNextPage() {
        // Pages without content are passed over in one pass. Example: page 0 on screen, no skipped
        // exercises, difficulty tracking off: page becomes 1, then 2, then 3, and pain tracking
        // with done rows shows the pain page; the next click makes page 4 and ends the loop.
        while (++page < 4) {
            val fragment: Fragment? = when (page) {
                0 -> if (buildEditItems().isNotEmpty()) FeedbackEditFragment() else null
                1 -> if (AdherenceManager.getInstance().currentPost?.skippedExerciseIds?.isNotEmpty() == true) FeedbackSkippedFragment() else null
                2 -> if (PrefKey.DIFFICULTY_TRACKING.getBoolean() && buildDoneItems(false).isNotEmpty()) FeedbackDifficultyFragment() else null
                else -> if (PrefKey.PAIN_TRACKING.getBoolean() && buildDoneItems(true).isNotEmpty()) FeedbackPainFragment() else null
            }
            if (fragment != null) {
                titleView.setText(
                    when (page) {
                        0 -> R.string.feedback_edit_title
                        1 -> R.string.feedback_skipped_title
                        2 -> R.string.feedback_difficulty_title
                        else -> R.string.feedback_pain_title
                    }
                )
                // The label is Done when no later page would show, so the next click falls through
                // to finishReporting.
                nextButton.setText(if (hasLaterPage()) R.string.feedback_next else R.string.feedback_done)
                currentFragment = fragment
                MedBridgeActivity.slideLeftToFragment(this, fragment, R.id.feedback_container)
                return
            }
        }
        finishReporting()
    }

    /**
     * Repeats the conditions of pages 1 to 3 for pages after the current one; page 0 can never
     * come after the current page, so it is not checked.
     */
    private fun hasLaterPage(): Boolean {
        val post = AdherenceManager.getInstance().currentPost ?: return false
        return (page < 1 && post.skippedExerciseIds.isNotEmpty()) ||
                (page < 2 && PrefKey.DIFFICULTY_TRACKING.getBoolean() && buildDoneItems(false).isNotEmpty()) ||
                (page < 3 && PrefKey.PAIN_TRACKING.getBoolean() && buildDoneItems(true).isNotEmpty())
    }

    fun finishReporting() {
        LogInstrumentation.d(TAG, "feedback done, send update")
        AdherenceManager.getInstance().sendAdherenceUpdate()
        finish()
    }

    /**
     * One row per engagement of the post whose exercise is known: sets completed of those asked
     * for, or skipped.
     */
    fun buildEditItems(): ArrayList<FeedbackItem> {
        val items = ArrayList<FeedbackItem>()
        val post = AdherenceManager.getInstance().currentPost ?: return items
        val exercises = AdherenceManager.exercises ?: return items
        for (ee in post.exercise_engagements) {
            val e = exercises.firstOrNull { it.program_exercise_id == ee.program_exercise_id } ?: continue
            // The status is read a few lines down, so the end status is set first from the sets
            // and reps asked for; this runs on every build, including each hasLaterPage call.
            ee.setEndStatus(e.minSets, e.minReps)
            val item = FeedbackItem()
            item.label = e.name ?: ""
            item.notes = e.image_file ?: ""
            // timestamp carries the program exercise id, which buildDoneItems passes to wasPainful
            // and wasDifficult; hasPain holds whether the engagement ended skipped.
            item.timestamp = e.program_exercise_id
            item.hasPain = ee.status == ExerciseEngagement.STATUS_SKIPPED
            item.painCount = ee.completedSets(e.minSets, e.minReps)
            item.skippedCount = e.minSets
            item.requiredSets = e.minSets
            item.requiredReps = e.minReps
            items.add(item)
        }
        return items
    }

    /**
     * The exercises not skipped; selected is false for those already flagged painful (pain) or
     * difficult.
     */
    fun buildDoneItems(pain: Boolean): ArrayList<FeedbackItem> {
        val items = ArrayList<FeedbackItem>()
        for (item in buildEditItems()) {
            // Skipped rows are left out, so only exercises with reported work reach the difficulty
            // and pain pages.
            if (item.hasPain) continue
            // Not null here: buildEditItems only returns rows when a post exists.
            val post = AdherenceManager.getInstance().currentPost!!
            item.selected = !(if (pain) post.wasPainful(item.timestamp) else post.wasDifficult(item.timestamp))
            items.add(item)
        }
        return items
    }

    fun recordDifficultExercise(exerciseId: Long, difficult: Boolean, difficulty: Int?) {
        LogInstrumentation.d(TAG, "recordDifficultExercise: $exerciseId=$difficult")
        // With no current post, ?. skips the update and nothing is recorded.
        AdherenceManager.getInstance().currentPost?.updateDifficultExercise(exerciseId, difficult, difficulty)
    }

    fun recordPainfulExercise(exerciseId: Long, painful: Boolean, pain: Int?) {
        LogInstrumentation.d(TAG, "recordPainfulExercise: $exerciseId=$painful")
        AdherenceManager.getInstance().currentPost?.updatePainfulExercise(exerciseId, painful, pain)
    }
}
