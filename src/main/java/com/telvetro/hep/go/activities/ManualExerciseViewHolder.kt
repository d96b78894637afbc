/*
 * Holds one row's views in the manual entry exercise list and toggles that row's selection on
 * click. A click flips isChecked on the matching entry in the activity's exerciseSelections. It
 * then has the activity update its selection state and rebind the whole list. Clicks are dropped
 * while the row has no adapter position or while the seven-day notice is visible.
 */
package com.telvetro.hep.go.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import de.hdodenhof.circleimageview.CircleImageView

class ManualExerciseViewHolder(val activity: ManualEntryActivity, view: View)
    : RecyclerView.ViewHolder(view), View.OnClickListener {
    /**
     * Every view is resolved once at construction, and requireViewById throws if the row layout
     * lacks any of these ids.
     */
    val thumbnail: CircleImageView = itemView.requireViewById(R.id.exercise_thumbnail)
    val title: TextView = itemView.requireViewById(R.id.exercise_title)
    val specs: TextView = itemView.requireViewById(R.id.exercise_specs)
    val selectIcon: ImageView = itemView.requireViewById(R.id.exercise_select_icon)
    val itemContainer: View = itemView.requireViewById(R.id.exercise_item_container)

    val sortHandle: ImageView = itemView.requireViewById(R.id.exercise_sort_handle)
    val priorityContainer: View = itemView.requireViewById(R.id.exercise_priority_container)
    val priorityBackground: TextView = itemView.requireViewById(R.id.exercise_priority_background)
    val noteContainer: View = itemView.requireViewById(R.id.exercise_note_container)
    val noteExpand: ImageView = itemView.requireViewById(R.id.exercise_note_expand)
    val noteDetails: TextView = itemView.requireViewById(R.id.exercise_note_details)
    val noteLabel: TextView = itemView.requireViewById(R.id.exercise_note_label)

    override fun onClick(view: View) {
        // The adapter position indexes exerciseSelections directly, so that list must stay in the
        // same order as the adapter's rows.
        val position = bindingAdapterPosition

        // NO_POSITION (-1) appears while a layout update is pending; returning early avoids
        // indexing the list with -1.
        if (position == RecyclerView.NO_POSITION) {
            LogInstrumentation.w(activity.logTag, "UI still updating, ignore")
            return
        }

        // Selections are locked while the "older than seven days" notice is shown
        if (activity.olderThanSevenDaysBlurb.visibility == View.VISIBLE) {
            return
        }

        val exerciseSelections = activity.exerciseSelections

        // Flipping the flag means a second click on the same row undoes the first.
        exerciseSelections[position].isChecked = !exerciseSelections[position].isChecked
        activity.updateSelectionState()
        // This rebinds every row, not only the clicked position.
        activity.exerciseAdapter!!.notifyDataSetChanged()
    }
}
