/*
 * Holds the views of one row in the select-exercises list and toggles its selection when clicked.
 * It also implements ItemTouchHelperViewHolder, which ExerciseDragCallback checks before tinting
 * the row during a drag. A click flips isChecked on the entry at this row's adapter position in
 * the activity's exercise selections. It then refreshes the start button state and rebinds the
 * list.
 */
package com.telvetro.hep.go.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import de.hdodenhof.circleimageview.CircleImageView

class SelectExerciseViewHolder(val activity: SelectExercisesActivity, view: View)
    : RecyclerView.ViewHolder(view), View.OnClickListener, ItemTouchHelperViewHolder {
    /**
     * Views are resolved once here, and requireViewById throws if any id is absent from the row
     * layout.
     */
    val thumbnail: CircleImageView = itemView.requireViewById(R.id.exercise_thumbnail)
    val title: TextView = itemView.requireViewById(R.id.exercise_title)
    val specs: TextView = itemView.requireViewById(R.id.exercise_specs)
    val selectIcon: ImageView = itemView.requireViewById(R.id.exercise_select_icon)
    val itemContainer: View = itemView.requireViewById(R.id.exercise_item_container)
    val priorityContainer: View = itemView.requireViewById(R.id.exercise_priority_container)
    val priorityBackground: TextView = itemView.requireViewById(R.id.exercise_priority_background)
    val sortHandle: ImageView = itemView.requireViewById(R.id.exercise_sort_handle)
    val noteContainer: View = itemView.requireViewById(R.id.exercise_note_container)
    val noteExpand: ImageView = itemView.requireViewById(R.id.exercise_note_expand)
    val noteDetails: TextView = itemView.requireViewById(R.id.exercise_note_details)
    val noteLabel: TextView = itemView.requireViewById(R.id.exercise_note_label)
    val noVideoOverlay: View = itemView.requireViewById(R.id.exercise_no_video_overlay)

    override fun onClick(view: View) {
        val position = bindingAdapterPosition

        // NO_POSITION (-1) appears during a pending layout update; the click is dropped rather
        // than indexing the list with -1.
        if (position == RecyclerView.NO_POSITION) {
            LogInstrumentation.w(activity.logTag, "UI still updating, ignore")
            return
        }

        // ExerciseDragCallback swaps entries in this same list as rows move, so the adapter
        // position still points at the clicked entry after reordering.
        val exerciseSelections = activity.getExerciseSelections()

        exerciseSelections[position].isChecked = !exerciseSelections[position].isChecked
        activity.updateStartButtonState()
        // This rebinds every row, not only the clicked one.
        activity.selectedAdapter!!.notifyDataSetChanged()
    }
}
