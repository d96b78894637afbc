/*
 * Swipe handler for a RecyclerView in SettingActivity that allows only left swipes and no drag
 * reordering. A finished swipe opens a non-cancelable confirmation dialog whose remove button goes
 * to ConfirmDialogClickListener with the swiped holder and whose cancel button goes to
 * SettingDialogClickListener. While a row is being swiped, onChildDraw paints a red strip and a
 * delete icon behind it, then lets the default drawing move the row.
 */
package com.telvetro.hep.go.activities

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

class SwipeToDeleteCallback(activity: SettingActivity) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    val activity: SettingActivity
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning false rejects every drag, matching the zero drag flags passed to the
        // constructor.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val message = HepApplication.getResourceString(R.string.dialog_removing_program_msg)
        val removeDialog = AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
        // setCancelable(false) forces a choice, so the row is left for one of the two button
        // listeners to handle.
        removeDialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(HepApplication.getResourceString(R.string.button_remove), ConfirmDialogClickListener(activity, viewHolder, 2))
                .setNegativeButton(HepApplication.getResourceString(R.string.general_alert_cancel), SettingDialogClickListener(activity, 10))
        val dialog = removeDialog.create()
        dialog.show()
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // The activity's paint must be non-null during a swipe or the !! below throws.
        val paint = activity.paint
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            val itemView = viewHolder.itemView
            val height = itemView.bottom - itemView.top.toFloat()
            val padding = height / 3
            if (dX <= 0) {
                paint!!.color = Color.parseColor("#FF5252")
                // For a left swipe dX is negative, so the strip runs from right + dX to the right
                // edge; with right 1080 and dX -200 it covers x 880 to 1080.
                val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                c.drawRect(background, paint)
            }
            // For left swipes dX is never above 0, so the icon is drawn on every swipe frame.
            if (dX <= 50) {
                val deleteIcon = BitmapFactoryInstrumentation.decodeResource(activity.resources, R.drawable.ic_delete_white)
                // The icon is a square one third of the row height, inset that much from the
                // right, top and bottom; a 150-pixel row gives a 50-pixel icon ending 50 pixels
                // from the right edge.
                val iconDest = RectF(itemView.right - 2 * padding, itemView.top + padding, itemView.right - padding, itemView.bottom - padding)
                c.drawBitmap(deleteIcon, null, iconDest, paint)
            }
        }
        // The default drawing runs last and shifts the row by dX over the background painted
        // above.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    init {
        this.activity = activity
    }
}
