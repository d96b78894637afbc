package com.telvetro.hep.go.activities

import android.view.MotionEvent
import android.view.View

class ItemDragTouchListener(
    val activity: SelectExercisesActivity,
    val viewHolder: SelectExerciseViewHolder
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            // start dragging this row as soon as it is touched
            // startDrag checks that dragging is enabled and that the row belongs to the list,
            // logging either failure, then starts the drag action state.
            activity.itemTouchHelper.startDrag(viewHolder)
        }
        // Returning false leaves the event unconsumed, so the row still gets normal touch
        // handling.
        return false
    }
}
