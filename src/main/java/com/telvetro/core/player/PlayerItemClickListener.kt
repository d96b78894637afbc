/*
 * Handles item clicks for several screens through one View.OnClickListener, picking the behaviour
 * by kind and casting the untyped primary and secondary objects to the types that kind expects.
 * Kind 0 picks a playback speed, 1 expands or collapses an exercise note, 2 and 4 toggle difficult
 * or painful flags on feedback items, and 3 opens the edit-sets screen. Any other kind switches a
 * resource screen between its video and an image, then rewrites the accessibility labels of every
 * thumbnail. position indexes the list or array that belongs to each kind.
 */
package com.telvetro.core.player

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.FeedbackEditSets
import com.telvetro.hep.go.activities.FeedbackItemAdapter
import com.telvetro.hep.go.activities.ManualEntryActivity
import com.telvetro.hep.go.activities.ManualExerciseViewHolder
import com.telvetro.hep.go.activities.SelfReporting
import com.telvetro.hep.go.support.FeedbackItem
import com.telvetro.hep.go.fragments.FeedbackDifficultyFragment
import com.telvetro.hep.go.fragments.FeedbackEditFragment
import com.telvetro.hep.go.fragments.FeedbackPainFragment
import com.telvetro.hep.go.fragments.ResourceFragment
import com.telvetro.hep.go.util.ScreenWidthTransformation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref

/**
 * A primary or secondary object of the wrong type for its kind throws ClassCastException when the
 * click happens, not when the listener is built.
 */
class PlayerItemClickListener(
        private val position: Int,
        private val primary: Any,
        private val secondary: Any,
    private val kind: Int
) : View.OnClickListener
{
    // Takes the fragment first and reorders the arguments, so the fragment becomes primary and
    // param becomes secondary.
    constructor(
        fragment: Fragment,
        position: Int,
        param: Any,
        kind: Int
    ) :this(position, fragment, param, kind)

    override fun onClick(v: View?)
    {
        when (kind)
        {
            0 -> {
                val fragment = primary as PlayerFragment
                // position indexes the shared speed table, and the chosen value is passed both to
                // the host and to the player.
                val speed = PlayerFragment._speedPercentages[position]
                fragment.host?.setProgress(speed);
                val newSelectedSpeedIcon = secondary as ImageView
                newSelectedSpeedIcon.visibility = View.VISIBLE
                // The old icon is hidden only when it is a different view, so tapping the current
                // speed again keeps its mark visible.
                if (fragment.selectedSpeedIcon != newSelectedSpeedIcon) {
                    fragment.selectedSpeedIcon?.visibility = View.INVISIBLE
                }
                fragment.selectedSpeedIcon = newSelectedSpeedIcon
                fragment.setPlaybackSpeed(speed)
                fragment.speedPopup.dismiss()
            }
            1 -> {
                val exerciseViewHolder = primary as ManualExerciseViewHolder
                val activity = secondary as ManualEntryActivity
                // The note text is reloaded from exerciseSelections[position] each time it
                // expands. Collapsing only hides it.
                if (exerciseViewHolder.noteDetails.visibility == View.VISIBLE) {
                    exerciseViewHolder.noteDetails.visibility = View.GONE
                    exerciseViewHolder.noteExpand.setImageResource(R.drawable.ic_expand_more)
                } else {
                    exerciseViewHolder.noteDetails.visibility = View.VISIBLE
                    exerciseViewHolder.noteDetails.setText(activity.exerciseSelections[position].exercise.note)
                    exerciseViewHolder.noteExpand.setImageResource(R.drawable.ic_expand_less)
                }

            }
            2 -> {
                val difficultyFragment = primary as FeedbackDifficultyFragment
                val feedbackAdapter = secondary as FeedbackItemAdapter
                // The flag is flipped first, and the negation of the new value is then passed on,
                // which is the value before this click. For example, going from unselected to
                // selected passes false.
                difficultyFragment.feedbackList[position].selected = !difficultyFragment.feedbackList[position].selected

                (difficultyFragment.parent as SelfReporting)
                        .recordDifficultExercise(difficultyFragment.feedbackList[position].timestamp, !difficultyFragment.feedbackList[position].selected, null)
                // The whole list is redrawn so the flipped flag shows.
                feedbackAdapter.notifyDataSetChanged()

            }
            3 -> {
                val editFragment = primary as FeedbackEditFragment
                // The Ref.ObjectRef holder is read twice as a FeedbackItem, once for its timestamp
                // and once for the required sets and reps.
                val itemRef = secondary as Ref.ObjectRef<*>
                val exerciseId = (itemRef.element as FeedbackItem).timestamp
                // The image_url extra is filled from the notes of the list entry at position,
                // while the id and counts come from the held item.
                val selectedImage = editFragment.feedbackList[position].notes
                val item = itemRef.element as FeedbackItem
                val requiredSets = item.requiredSets
                val requiredReps = item.requiredReps

                val feedbackIntent =  Intent(editFragment.getActivity(), FeedbackEditSets::class.java)
                feedbackIntent.putExtra("exercise_id", exerciseId)
                feedbackIntent.putExtra("required_sets", requiredSets)
                feedbackIntent.putExtra("required_reps", requiredReps)
                feedbackIntent.putExtra("image_url", selectedImage)
                feedbackIntent.putExtra("brand_color", editFragment.brandColor)
                // The result comes back to editFragment with request code 56487.
                editFragment.startActivityForResult(feedbackIntent, 56487)
            }
            4 -> {
                val painFragment = primary as FeedbackPainFragment
                val feedbackAdapter = secondary as FeedbackItemAdapter
                // This uses the same flip-then-negate order as kind 2, but reports to
                // recordPainfulExercise.
                painFragment.feedbackList[position].selected = !painFragment.feedbackList[position].selected
                (painFragment.parent as SelfReporting).recordPainfulExercise(painFragment.feedbackList[position].timestamp, !painFragment.feedbackList[position].selected, null)
                feedbackAdapter.notifyDataSetChanged()
            }
            else -> {
                val fragment = primary as ResourceFragment
                val imageUrls = secondary as Array<String>
                // getString, requireActivity and the container lookups below need a fragment that
                // is attached, so a detached one does nothing.
                if (!fragment.isAdded) {
                    return
                }
                val url = imageUrls[position]
                // With a video thumbnail, index 0 is the video. Playback is restarted and then
                // paused, so the player shows the start without running.
                if (fragment.hasVideoThumbnail && position == 0) {
                    fragment.imageContainer!!.visibility = View.GONE
                    fragment.playerContainer!!.visibility = View.VISIBLE
                    val playerFragment = fragment.playerFragment
                    if (playerFragment != null) {
                        playerFragment.restartPlayback()
                        fragment.playerFragment!!.pausePlayer()
                    }
                } else {
                    val playerFragment = fragment.playerFragment;
                    if (playerFragment != null) {
                        // autoPlay is switched off and the player stopped before the image
                        // container replaces it.
                        playerFragment.autoPlay = false
                        playerFragment.stopPlayer()
                    }
                    fragment.playerContainer!!.visibility = View.GONE
                    fragment.imageContainer!!.visibility = View.VISIBLE

                    if (fragment.isAdded) {
                        // The image is scaled using the activity's window manager and loaded into
                        // errorDrawable.
                        val pic = Picasso.get().load(url)
                        val activity = fragment.requireActivity()
                        pic.transform(ScreenWidthTransformation(activity.windowManager))
                        pic.into(fragment.errorDrawable)
                    }
                }
                // Each thumbnail's label is rewritten. The selected one gets the selected string
                // plus its type string, and the others get their type string plus a 1-based index.
                // For example, with no video, three images and position 1, child 0 gets the image
                // string + 1, child 1 gets selected + the image string, and child 2 gets the image
                // string + 3.
                run {
                    var i = 0
                    val ii = imageUrls.size
                    while (i < ii) {
                        // getChildAt returns null for an index past the group's child count, and
                        // that case is logged instead of throwing.
                        val thumb = fragment.thumbnailGroup!!.getChildAt(i)
                        if (thumb != null) {
                            if (i == position) {
                                if (fragment.hasVideoThumbnail && i == 0) {
                                    val videoStr = fragment.getString(R.string.ada_resources_video_thumbnail)
                                    thumb.contentDescription = fragment.getString(R.string.ada_selected) + videoStr
                                } else {
                                    val picStr = fragment.getString(R.string.ada_resources_image_thumbnail)
                                    thumb.contentDescription = fragment.getString(R.string.ada_selected) + picStr
                                }
                            } else if (fragment.hasVideoThumbnail && i == 0) {
                                val videoStr = fragment.getString(R.string.ada_resources_video_thumbnail)
                                thumb.contentDescription = videoStr + (i + 1)
                            } else {
                                val picStr = fragment.getString(R.string.ada_resources_image_thumbnail)
                                thumb.contentDescription = picStr + (i + 1)
                            }
                        } else {
                            LogInstrumentation.e(
                                ResourceFragment.TAG,
                                "somehow couldnt find thumbnail to update accessibility tag"
                            )
                        }
                        i++
                    }
                }
            }
        }
    }


}
