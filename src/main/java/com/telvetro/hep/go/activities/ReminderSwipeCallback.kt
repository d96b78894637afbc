/*
 * Lets reminders on the settings screen be deleted by swiping left. On a swipe, the row's reminder
 * is copied into editingReminder, deleted, and the list refreshed, and then a layout slides up
 * with an animation listener attached. While the row moves, a red background and a trash icon are
 * drawn behind it.
 */
package com.telvetro.hep.go.activities

import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.table.Reminder
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

/**
 * SimpleCallback(0, LEFT) allows no drag directions and left swipes only.
 */
class ReminderSwipeCallback(private val handler : Handler, private val animation: Animation, private val layout: RelativeLayout, private val activity: SettingActivity) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
{
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)
    {
        val reminder = activity.reminderAdapter.reminders[viewHolder.adapterPosition] as Reminder
        // The copy is made before delete, so the removed reminder's values stay reachable through
        // editingReminder.
        activity.editingReminder = Reminder(reminder)
        reminder.delete()
        activity.refreshReminders()

        val setFlagAnim = AnimationUtils.loadAnimation(activity.baseContext, R.anim.slide_up_in)
        val layoutView = layout
        layoutView.startAnimation(setFlagAnim)
        setFlagAnim.setAnimationListener(SettingsAnimationListener(layoutView, handler, animation, 0))
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float,
                             dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

        val paint = activity.paint
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
        {

            val itemView = viewHolder.itemView
            // height is one third of the row height and sizes the icon square. For example, a 90
            // px row gives 30, so the icon covers the middle third vertically, from right-60 to
            // right-30 horizontally.
            val height = (itemView.bottom.toFloat()- itemView.top)/3

            // Left swipes give a negative dX, so the red rectangle spans from right+dX to the
            // right edge and grows as the row moves.
            if (dX <= 0)
            {
                //draw red
                paint.color = ContextCompat.getColor(activity, R.color.delete_background)
                val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                canvas.drawRect(background, paint)

            }
            // The icon is drawn for any dX up to 50, which includes every leftward offset.
            if (dX <= 50)
            {
                //draw trash
                val icon = BitmapFactoryInstrumentation.decodeResource(activity.resources, R.drawable.ic_delete_white)
                val cross = RectF(itemView.right.toFloat() - height * 2f, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height)
                canvas.drawBitmap(icon, null, cross, paint)
            }

        }
        // The super call draws the row shifted by dX after the background, so the row is painted
        // over the red area.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
