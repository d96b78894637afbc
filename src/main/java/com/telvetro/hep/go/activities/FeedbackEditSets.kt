package com.telvetro.hep.go.activities

import android.graphics.PorterDuff
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ExerciseEngagement
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.PushNotificationData
import com.telvetro.hep.go.data.SetEngagement
import com.telvetro.hep.go.support.AdherenceManager
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso

/**
 * Screen for editing the reps of each set of one exercise, or marking it skipped. Edits are
 * written back to the shared adherence post data in onPause.
 */
@Instrumented
class FeedbackEditSets : HepGoObserverActivity() {
    lateinit var setsModel: ArrayList<Int>
    lateinit var setAdapter: FeedbackItemAdapter
    var exerciseId: Long = 0
    lateinit var doneButton: TextView
    lateinit var addSetButton: TextView
    var disabledMaskView: View? = null
    lateinit var skippedText: TextView
    lateinit var adherenceManager: AdherenceManager
    var brandColor = 0
    var requiredReps = 0
    var requiredSets = 0

    /**
     * If the push targets another episode, it is left in place. If it targets the current episode,
     * the prompt slot is reset to an empty PushNotificationData.
     */
    override fun commonNotifyNewPushMessage() {
        val programManager = ProgramManager.getInstance(this)
        if (HepApplication.pushNotificationData.episodeId != programManager.currentEpisode) {
            LogInstrumentation.d(
                TAG,
                "notifyNewPushMessage: ignore, but save value for home Activity to handle later"
            )
            return
        }
        HepApplication.setPushNotificationForPromptToChangeEpisode(PushNotificationData())
        LogInstrumentation.d(TAG, "notifyNewPushMessage: ignore - same episode")
    }

    /**
     * The mask's visibility is the skipped flag; onPause reads it back to decide how to write the
     * sets. The checkbox is tinted only when a brand colour was passed.
     */
    fun toggleSkipped() {
        if (disabledMaskView!!.visibility == View.VISIBLE) {
            disabledMaskView!!.visibility = View.INVISIBLE
            val unchecked =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_empty)
            skippedText.setCompoundDrawablesWithIntrinsicBounds(unchecked, null, null, null)
            skippedText.contentDescription = getString(R.string.ada_not_skipped)
        } else {
            disabledMaskView!!.visibility = View.VISIBLE
            val checked =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox)
            if (brandColor != 0) {
                checked!!.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN)
            }
            skippedText.setCompoundDrawablesWithIntrinsicBounds(checked, null, null, null)
            skippedText.contentDescription = getString(R.string.ada_skipped)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_edit_sets)
        val mainView = findViewById<View>(R.id.content_root)!!
        setEdgeToEdgePadding(mainView)
        overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out)
        adherenceManager = AdherenceManager.getInstance()
        disabledMaskView = findViewById(R.id.feedback_disabled_mask)
        skippedText = findViewById<View>(R.id.feedback_skipped_this) as TextView
        skippedText.setOnClickListener(FeedbackSetClickListener(this, 0))
        val intent = intent
        exerciseId = intent.getLongExtra("exercise_id", 0)
        requiredReps = intent.getIntExtra("required_reps", 0)
        requiredSets = intent.getIntExtra("required_sets", 0)
        val image = findViewById<View>(R.id.feedback_edit_exercise_image) as ImageView
        val imageUrl = intent.getStringExtra("image_url")
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            Picasso.get().load(imageUrl).into(image)
        }
        brandColor = intent.getIntExtra("brand_color", 0)
        doneButton = findViewById<View>(R.id.feedback_edit_done_button) as TextView
        addSetButton = findViewById<View>(R.id.feedback_edit_add_set) as TextView
        addSetButton.setOnClickListener(FeedbackSetClickListener(this, 1))
        doneButton.setTextColor(brandColor)
        addSetButton.setTextColor(brandColor)
        val img = ContextCompat.getDrawable(this, R.drawable.ic_add)
        if (brandColor != 0) {
            img!!.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN)
        }
        addSetButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null)
        // setsModel holds the effective reps of the matching exercise in set order. Every
        // engagement with this id appends its sets here.
        this.setsModel = ArrayList()
        val post = adherenceManager.currentPost!!
        for (e in post.exercise_engagements) {
            if (e.program_exercise_id == exerciseId) {
                for (se in e.set_engagements) {
                    this.setsModel.add(se.effectiveReps())
                }
                if (e.status == ExerciseEngagement.STATUS_SKIPPED) {
                    toggleSkipped()
                }
            }
        }
        val recyclerView = findViewById<View>(R.id.feedback_edit_set_list) as RecyclerView
        setAdapter = FeedbackItemAdapter(this, 0)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = setAdapter
    }

    /**
     * finish runs before overridePendingTransition so the slide-down exit animation applies to
     * this close.
     */
    fun onDone(view: View) {
        finish()
        overridePendingTransition(0, R.anim.slide_down_out)
    }

    /**
     * Write-back happens on every pause, not only when Done is pressed.
     */
    override fun onPause() {
        super.onPause()
        val cap = adherenceManager.currentPost!!

        // match report to settings for this set and note change
        for (e in cap.exercise_engagements) {
            if (e.program_exercise_id == exerciseId) {
                // the exercise is marked as skipped
                if (disabledMaskView != null && disabledMaskView!!.visibility == View.VISIBLE) {
                    // Skipped: the list is forced to exactly requiredSets entries, all with zero
                    // reps. With requiredSets 3 and 5 stored sets, three are zeroed and two are
                    // dropped. With 1 stored set, one is zeroed and two are added.
                    var x = 0
                    while (x < requiredSets) {
                        if (x < e.set_engagements.size) {
                            // zero the reps but keep the set
                            e.set_engagements[x].reported_reps = 0
                            e.set_engagements[x].watched_reps = 0
                        } else {
                            e.set_engagements.add(SetEngagement(x + 1, 0, 0))
                        }
                        x++
                    }
                    // If requiredSets is 0 or less, x stays 0 and the list ends up empty.
                    e.set_engagements = ArrayList(e.set_engagements.subList(0, x))
                } else {
                    // Not skipped: reported reps are copied pairwise, then the list is grown or
                    // trimmed to setsModel.size. With 3 stored and 5 in the model, three are
                    // updated and sets 3 and 4 are added with 0 watched reps.
                    val limit = Math.min(e.set_engagements.size, setsModel.size)
                    var x: Int
                    x = 0
                    while (x < limit) {
                        e.set_engagements[x].reported_reps = setsModel[x]
                        x++
                    }
                    if (setsModel.size > x) {
                        LogInstrumentation.d(TAG, "user added sets")
                        for (index in x until setsModel.size) {
                            e.set_engagements.add(
                                SetEngagement(
                                    index + 1,
                                    0,
                                    setsModel[index]
                                )
                            )
                        }
                    } else if (e.set_engagements.size > x) {
                        LogInstrumentation.d(TAG, "user removed sets")
                        // The sublist is copied into a new ArrayList, so the result does not stay
                        // a view of the old list.
                        e.set_engagements = ArrayList(e.set_engagements.subList(0, x))
                    }
                }
                // The status is computed only after the set list has its final length.
                e.setEndStatus(requiredSets, requiredReps)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkForLaunchByPN()
    }

    fun setDisabledOverlay(view: View?) {
        disabledMaskView = view
    }

    companion object {
        @JvmField
        val DEFAULT_VALUE = 0
    }
}
