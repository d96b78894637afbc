/*
 * Handles item taps for two kinds of list through one listener, choosing what to do from the
 * action code fixed at construction. Codes 0 and 1 treat the callback as a SettingActivity and
 * work on its reminder adapter: 0 deletes the tapped reminder and removes its row, while 1 stages
 * it as the draft being edited and opens the editor. Any other code treats the callback as a
 * CalendarView and the tapped item as a Date. It then runs a chain of checks that either returns
 * early or moves the view's calendars to that date and reports it to the view's date listener.
 */
package com.telvetro.hep.go.activities

import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView

import com.telvetro.hep.go.util.CalendarView
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.Calendar
import java.util.Date

/**
 * The callback must be the concrete type that the action code expects, or the cast in onItemClick
 * throws a ClassCastException.
 */
class AdapterItemClickListener(
    val callback: KeyEvent.Callback,
    val action: Int)
: AdapterView.OnItemClickListener
{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
    {
        when (action)
        {
            0 ->
            {
                val activity = callback as SettingActivity
                // The reminder is read before the list entry is removed, so delete() acts on the
                // tapped item, and removeAt keeps the adapter's list aligned with the row dropped
                // by notifyItemRemoved.
                val reminder = activity.reminderAdapter.reminders[position]
                reminder.delete()
                activity.reminderAdapter.reminders.removeAt(position)
                activity.reminderAdapter.notifyItemRemoved(position)
            }
            1 ->
            {
                val activity = callback as SettingActivity
                activity.draftReminder = activity.reminderAdapter.reminders[position]
                // SettingDialogClickListener's delete action reads editPosition to find this
                // reminder again.
                activity.editPosition = position
                activity.showReminderEditor()
            }
            else ->
            {
                val view = callback as CalendarView

                // Today is read once per tap, and the checks after the month test rank the tapped
                // date against it by year, then month, then day.
                val today = Calendar.getInstance()
                val dateCalendar = Calendar.getInstance()
                // The parent is assumed to be non-null and each item to be a Date, and the view's
                // calendars are only changed after every check has passed.
                dateCalendar.time = parent!!.getItemAtPosition(position) as Date
                val currentCalendar = view.displayedCalendar
                val selectedCalendar = view.selectedCalendar

                // already selected?
                if (dateCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                    dateCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) &&
                    dateCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH))
                {
                    LogInstrumentation.d("CalendarView", "isClickable: FALSE - already selected")
                    return
                }
                else if (dateCalendar.time.compareTo(view.firstLoggableDate) < 0)
                {
                    LogInstrumentation.d("CalendarView", "isClickable FALSE - prior to created date")
                    return
                }
                // is it the same month?
                else if (dateCalendar.get(Calendar.MONTH) != selectedCalendar.get(Calendar.MONTH))
                {
                    LogInstrumentation.d("CalendarView", "isClickable: FALSE, not in the month being displayed")
                    return
                }
                // earlier in this month or today
                else if (dateCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                         dateCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                         dateCalendar.get(Calendar.DAY_OF_MONTH) <= today.get(Calendar.DAY_OF_MONTH))
                {
                    LogInstrumentation.d("CalendarView", "isClickable: TRUE, earlier this month or today")
                }
                // earlier this year
                else if (dateCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                         dateCalendar.get(Calendar.MONTH) < today.get(Calendar.MONTH))
                {
                    LogInstrumentation.d("CalendarView", "isClickable: TRUE, earlier this year")
                }
                // previous year
                else if (dateCalendar.get(Calendar.YEAR) < today.get(Calendar.YEAR))
                {
                    LogInstrumentation.d("CalendarView", "isClickable: TRUE, previous")
                }
                // future
                else if (dateCalendar.get(Calendar.YEAR) >= today.get(Calendar.YEAR))
                {
                    LogInstrumentation.d("CalendarView", "isClickable: FALSE - is FUTURE")
                    return
                }

                // To get here, you need to have passed a date test
                // So make sure we update everything
                currentCalendar.time = parent!!.getItemAtPosition(position) as Date
                selectedCalendar.time = parent!!.getItemAtPosition(position) as Date
                // Every accepting branch ends here, and dateListener must be set or the !! throws.
                view.dateListener!!.setSelectedDate(parent!!.getItemAtPosition(position) as Date)
            }
        }
    }
}
