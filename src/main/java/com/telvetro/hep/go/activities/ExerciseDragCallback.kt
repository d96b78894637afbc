/*
 * Lets the user reorder the select-exercises list by dragging rows vertically, with swiping
 * disabled. While a row is dragged it is tinted gray, and clearView restores the normal background
 * when the drag ends. On each move the callback swaps the two entries in the activity's exercise
 * selections and tells the adapter the item moved. It then rebuilds the activity's userOrder
 * string from the new order and asks the activity to update the reset-order control.
 */
package com.telvetro.hep.go.activities

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import java.util.Collections

internal class ExerciseDragCallback(private val activity: SelectExercisesActivity) : ItemTouchHelper.Callback() {
    /**
     * Any non-idle state tints the row, which in practice is drag, since getMovementFlags grants
     * no swipe.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ItemTouchHelperViewHolder) {
                // The cast assumes every ItemTouchHelperViewHolder in this list is a
                // SelectExerciseViewHolder.
                val exerciseViewHolder = viewHolder as SelectExerciseViewHolder
                exerciseViewHolder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        exerciseViewHolder.activity,
                        R.color.colorBackgroundLightGray
                    )
                )
            }
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        if (viewHolder is ItemTouchHelperViewHolder) {
            val exerciseViewHolder = viewHolder as SelectExerciseViewHolder
            exerciseViewHolder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    exerciseViewHolder.activity,
                    R.color.colorBackground
                )
            )
        }
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // With UP = 1 and DOWN = 2, the flags are 3 shifted left by 16 bits (drag state 2 times
        // 8), which gives 196608.
        val UP = ItemTouchHelper.UP
        val DOWN = ItemTouchHelper.DOWN
        // Vertical drag only, placed in the drag action-state byte; no swipe
        return (UP or DOWN) shl (ItemTouchHelper.ACTION_STATE_DRAG * 8)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val exerciseSelections = activity.getExerciseSelections()

        // This swaps only the backing list; the adapter is not yet notified, so both positions
        // still refer to the pre-move rows.
        Collections.swap(
            exerciseSelections,
            viewHolder.bindingAdapterPosition,
            target.bindingAdapterPosition
        )

        // These are read after the swap but before notifyItemMoved, so they still match the two
        // indices swapped above.
        val fromIndex = viewHolder.bindingAdapterPosition
        val toIndex = target.bindingAdapterPosition

        activity.selectedAdapter!!.notifyItemMoved(fromIndex, toIndex)

        // Rebuilds the full order as program_exercise_id values joined by colons. For example, ids
        // 12, 7 and 30 give "12:7:30", since the separator is added before every id except the
        // first.
        val userOrder = StringBuilder()

        for (selection in exerciseSelections) {
            if (userOrder.length != 0)
                userOrder.append(":")

            userOrder.append(selection.exercise.program_exercise_id.toString())
        }

        activity.userOrder = userOrder.toString()
        activity.updateResetOrderVisibility()
        // Returning true tells ItemTouchHelper the move was applied, so it keeps dragging from the
        // new position.
        return true
    }

    /**
     * Left empty because getMovementFlags grants no swipe directions, so this is not expected to
     * be called.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
