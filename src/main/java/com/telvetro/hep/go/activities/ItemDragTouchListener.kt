package com.telvetro.hep.go.activities

import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View

class ItemDragTouchListener(
    val activity: SelectExercisesActivity,
    val viewHolder: SelectExerciseViewHolder
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            // start dragging this row as soon as it is touched
            activity.itemTouchHelper!!.apply {
                // Dragging starts only when the masked value is nonzero. Otherwise it is logged
                // and nothing changes.
                if ((androidx.recyclerview.widget.q.b(m.d(r, viewHolder), r.getLayoutDirection()) and 0xff0000) != 0) {
                    if (viewHolder.itemView.parent !== r) {
                        Log.e(
                            "ItemTouchHelper",
                            "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper."
                        )
                    } else {
                        // Any earlier tracker is recycled before a new one is obtained, so
                        // repeated touches do not leak trackers.
                        t?.recycle()
                        t = VelocityTracker.obtain()
                        i = 0f
                        h = 0f
                        // 2 is the drag action state
                        s(viewHolder, 2)
                    }
                } else Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled")
            }
        }
        // Returning false leaves the event unconsumed, so the row still gets normal touch
        // handling.
        return false
    }
}
