/*
 * Binds exercise selections from the parent activity into RecyclerView rows, reading the
 * activity's list again on every count and bind, so the adapter keeps no copy. With selectedOnly
 * it shows the exercise selections with a sort handle, a brand-tinted check icon and full-opacity
 * thumbnails. Otherwise it shows the no-video selections with an overlay, hides the sort handle
 * and fades thumbnails with AlphaTransformation. Brand colors come from activity.programManager,
 * which must be non-null whenever a priority row, a noted row or a checked selected row is bound.
 */
package com.telvetro.hep.go.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.core.etc.AlphaTransformation
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.ExerciseSelection
import com.squareup.picasso.Picasso

/**
 * Class SelectExerciseAdapter lists the exercise selections of a SelectExercisesActivity. With selectedOnly set it
 * shows the activity's exercise selections with a sort handle; otherwise it shows the no-video selections, faded and
 * with an overlay.
 *
 * activity - class SelectExercisesActivity; create with the parent SelectExercisesActivity
 * selectedOnly - boolean selected; pass in "true" to display the exercise selections instead of the no-video ones.
 */
class SelectExerciseAdapter(
    val activity: SelectExercisesActivity,
    private val selectedOnly: Boolean)
    :RecyclerView.Adapter<SelectExerciseViewHolder>() {

    override fun getItemCount(): Int{
        // The count must match the list that onBindViewHolder indexes, so both choose the same
        // activity list from selectedOnly.
        return if(selectedOnly) activity.getExerciseSelections().size else activity.getNoVideoSelections().size
    }

    override fun onBindViewHolder(holder: SelectExerciseViewHolder, position: Int) {

        var exerciseSelection: ExerciseSelection

        if(selectedOnly){
            // Only the row at position 0 hands its select icon, sort handle and container to the
            // activity, and each rebind of position 0 replaces them.
            if(position == 0){
                activity.selectIconView = holder.selectIcon
                activity.sortIconView = holder.sortHandle
                activity.footerView = holder.itemContainer
            }
            holder.itemContainer.setOnClickListener(holder)
            // Every bind sets each visibility explicitly, so a row never depends on the inflated
            // layout's defaults.
            holder.noVideoOverlay.visibility = View.GONE
            holder.sortHandle.visibility = View.VISIBLE
            holder.thumbnail.visibility = View.VISIBLE
        }else{
            holder.noVideoOverlay.visibility = View.VISIBLE
            holder.sortHandle.visibility = View.GONE
            holder.thumbnail.visibility = View.VISIBLE
        }

        exerciseSelection = when(selectedOnly){
            true -> activity.getExerciseSelections()[position]
            false -> activity.getNoVideoSelections()[position]
        }

        holder.title.text = exerciseSelection.exercise.name

        val exercise = exerciseSelection.exercise
        holder.specs.text = exercise.repsSetsDosage(
            activity.repLabel,
            activity.repsLabel,
            activity.setLabel,
            activity.setsLabel,
            activity.holdSeparator,
            activity.holdLabel
        )

        // The drag listener is attached in both modes, but in no-video mode the handle is GONE, so
        // it cannot be touched.
        holder.sortHandle.setOnTouchListener(ItemDragTouchListener(activity,holder))

        if(exerciseSelection.exercise.isPriority()){
            holder.priorityContainer.visibility = View.VISIBLE
            // mutate() gives this background its own state, so the tint does not spread to other
            // views that share the same drawable.
            val newDrawable = holder.priorityBackground.background.mutate()
            DrawableCompat.setTint(newDrawable, activity.programManager!!.brandPrimaryColor)
        }else{
            holder.priorityContainer.visibility = View.GONE
        }

        val note = exerciseSelection.exercise.note
        // A null or empty note hides the note container; otherwise the container is tinted and
        // made clickable.
        if(note != null && note.isNotEmpty()){
            holder.noteContainer.visibility = View.VISIBLE
            holder.noteExpand.setColorFilter(activity.programManager!!.brandPrimaryColor)
            // The selection is wrapped in a Ref.ObjectRef before it is passed to
            // ChatClickListener.
            holder.noteContainer.setOnClickListener(ChatClickListener(0, holder, kotlin.jvm.internal.Ref.ObjectRef<ExerciseSelection>().also { it.element = exerciseSelection }))
            holder.noteLabel.setTextColor(activity.programManager!!.brandPrimaryColor)
        }else{
            holder.noteContainer.visibility = View.GONE
        }

        // Unchecked rows in both modes show the grey circle.
        val gridIndicatorResource = R.drawable.ic_circle_grey_32

        if(selectedOnly){
            Picasso.get().load(exercise.image_file).into(holder.thumbnail)
            val isChecked = exerciseSelection.isChecked
            val newCheckMark = if(isChecked) R.drawable.ic_blue_check_32 else gridIndicatorResource
            holder.selectIcon.setImageResource(newCheckMark)
            if(isChecked){
                holder.selectIcon.setColorFilter(activity.programManager!!.brandPrimaryColor)
                holder.selectIcon.contentDescription = activity.getString(R.string.ada_toggle_exercise_selected)
            }else{
                holder.selectIcon.setColorFilter(null)
                holder.selectIcon.contentDescription = activity.getString(R.string.ada_toggle_exercise_not_selected)
            }
        }else{
            val requestBuilder = Picasso.get()
                .load(exercise.image_file)
            // The transform is added to the request before into() starts the load.
            requestBuilder.transform(AlphaTransformation(0.83F))
            requestBuilder.into(holder.thumbnail)
            val isChecked = exerciseSelection.isChecked
            // In no-video mode a checked row gets a grey check with no tint and no content
            // description update.
            val newCheckMark = when(isChecked){
                true -> R.drawable.ic_grey_check_32
                false -> gridIndicatorResource
            }
            holder.selectIcon.setImageResource(newCheckMark)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectExerciseViewHolder {
        // viewType is ignored, and every row inflates the same layout.
        val view = when(viewType){
            else -> LayoutInflater.from(parent.context).inflate(R.layout.select_exercise_list_item, parent, false)
        }
        return SelectExerciseViewHolder(activity,view)
    }
}
