/*
 * Binds each date of a month grid to a day cell, setting its visibility, text color, background
 * and spoken description from the date and from state read off the owning CalendarView. The dates
 * come already padded to whole weeks, so cells from neighboring months are hidden rather than
 * removed, which keeps the seven-column layout aligned. The first matching case wins: other month,
 * then disabled (before the first loggable date or after today), then the selected date, then
 * today, then any other day. Activity is matched against the cell's day-of-month text, so a set
 * holding "7" marks the 7th of whatever month is passed in.
 */
package com.telvetro.hep.go.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.util.CalendarView.Companion.ODV_TAG
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar
import java.util.Date

/**
- **What it is:** A custom `ArrayAdapter<Date>` that populates the `GridView` with calendar days for the visible month.
- **Who uses it:** Constructed by `CalendarView` when a month's activity arrives. It reads the selected date and the first loggable date from the `CalendarView`; activity markers come from `activitySet`.
- **Why it exists:** To display a grid of calendar dates, highlight the date selected, etc.
*/
class CalendarAdapter(private val calendarView: CalendarView, context: Context, datesDisplay: ArrayList<Date>, private val month: Int, private val activitySet: Set<String?>


) : ArrayAdapter<Date>(context, R.layout.calendar_control_day, datesDisplay) {
    /**
     * Created once per adapter and used for every cell that has no recycled view to reuse.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // getView is called for each position in the grid; it binds the date at that position to a day cell
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Day, month and year are pulled out so the selected and today checks below compare
        // calendar fields, not instants.
        val instance = Calendar.getInstance()
        instance.time = getItem(position)!!
        val dayValue = instance.get(Calendar.DAY_OF_MONTH)
        val monthValue = instance.get(Calendar.MONTH)
        val yearValue = instance.get(Calendar.YEAR)

        // today's date
        val now = Calendar.getInstance()

        // A recycled cell still carries the styling of the date it showed before, so typeface,
        // color and background are reset here; without this a reused cell could keep a bold face
        // or a circle. Each branch below sets visibility itself.
        val viewDefined = convertView ?: inflater.inflate(R.layout.calendar_control_day, parent, false)
        viewDefined.setBackgroundResource(0)
        val dayView = viewDefined as TextView
        dayView.setTypeface(null, Typeface.NORMAL)
        dayView.setTextColor(Color.BLACK)
        dayView.setBackground(null)
        dayView.text = dayValue.toString()

        // month is the zero-based Calendar.MONTH of the shown month, so with March shown (2),
        // cells for Feb 26 (1) or Apr 1 (3) count as wrong month.
        val wrongMonth= monthValue != month
        // With today the 10th, the 11th of this month is future, as is any day of a later month.
        val notFuture = !calendarView.isAfterToday(instance.time)
        // setParent sets firstLoggableDate to midnight, so with it on the 5th every cell on the
        // 5th stays enabled and cells on the 4th are grayed.
        val occursBeforePatParticipationStarted = instance.time!!.compareTo(calendarView.firstLoggableDate!!) < 0

        if (wrongMonth) {
            LogInstrumentation.d(ODV_TAG, "wrongMonth: M=$monthValue, D=$dayValue, day=${dayValue}")
            // INVISIBLE rather than GONE keeps the cell's space, so later days stay under their
            // weekday column.
            dayView.setVisibility(View.INVISIBLE)
        }
        else if (occursBeforePatParticipationStarted || !notFuture) {
            dayView.setVisibility(View.VISIBLE)
            LogInstrumentation.d(ODV_TAG, "priorToCreated OR future: M=$monthValue, D=$dayValue, day=${dayValue}, priorToCreated=$occursBeforePatParticipationStarted, future=${!notFuture}")
            // days before the first loggable date and future days are grayed out
            dayView.setTextColor(calendarView.resources.getColor(R.color.colorTextDark26))
            // The suffix makes screen readers announce the day as disabled, and the grid's click
            // handler in CalendarView ignores taps on these same days.
            dayView.setContentDescription("${dayView.text}" + HepApplication.getResourceString(R.string.ada_disabled_suffix))
        }
        else if ((yearValue == calendarView.displayedCalendar.get(Calendar.YEAR) &&
                             monthValue == calendarView.displayedCalendar.get(Calendar.MONTH) &&
                             dayValue == calendarView.displayedCalendar.get(Calendar.DAY_OF_MONTH))) {
            // indicate selected
            dayView.setVisibility(View.VISIBLE)
            dayView.setTextColor(calendarView.resources.getColor(R.color.colorTextLight100))
            // This is reached only after the disabled branch, so a grayed-out day never shows an
            // activity marker even if its number is in activitySet.
            if (activitySet.contains(dayView.text.toString())) {
                LogInstrumentation.d(ODV_TAG, "activity: M=$monthValue, D=$dayValue, day=${dayValue}")
                dayView.setBackground(calendarView.resources.getDrawable(R.drawable.blue_circle_light_border))
                dayView.setContentDescription("${dayView.text}" + HepApplication.getResourceString(R.string.ada_selected_with_activity_suffix))
            }
            else {
                LogInstrumentation.d(ODV_TAG, "no act: M=$monthValue, D=$dayValue, day=${dayValue}")
                dayView.setBackground(calendarView.resources.getDrawable(R.drawable.blue_circle))
                dayView.setContentDescription("${dayView.text}" + HepApplication.getResourceString(R.string.ada_selected_suffix))
            }
        }
        else if ((yearValue == now.get(Calendar.YEAR) && monthValue == now.get(Calendar.MONTH) && dayValue == now.get(Calendar.DAY_OF_MONTH))) {
            // indicate today
            dayView.setVisibility(View.VISIBLE)
            // When today is also the selected date, the selected branch above has already matched,
            // so this styling only appears on today when it is not selected.
            dayView.setTextColor(calendarView.resources.getColor(R.color.colorButtonBlue))
            dayView.setTypeface(Typeface.DEFAULT_BOLD)
            if (activitySet.contains(dayView.text.toString())) {
                LogInstrumentation.d(ODV_TAG, "today act: M=$monthValue, D=$dayValue, day=${dayValue}")
                dayView.setBackground(calendarView.resources.getDrawable(R.drawable.blue_circle_ring_only))
                dayView.setContentDescription("${dayView.text}" + HepApplication.getResourceString(R.string.ada_today_with_activity_suffix))
            }
            else {
                LogInstrumentation.d(ODV_TAG, "today no act: M=$monthValue, D=$dayValue, day=${dayValue}")
                dayView.setBackground(calendarView.resources.getDrawable(R.drawable.button_transparent))
                dayView.setContentDescription("${dayView.text}" + HepApplication.getResourceString(R.string.ada_today_suffix))
            }
        }
        else {
            // any other day of the month
            dayView.setVisibility(View.VISIBLE)
            // Plain enabled days get a ring for activity and a transparent background otherwise.
            if (activitySet.contains(dayView.text.toString())) {
                LogInstrumentation.d(ODV_TAG, "fallthrough act: M=$monthValue, D=$dayValue, day=${dayValue}, priorToCreated=$occursBeforePatParticipationStarted, otherMonth=$wrongMonth, future=${!notFuture}")
                dayView.setBackground(calendarView.resources.getDrawable(R.drawable.blue_circle_ring_only))
                dayView.setContentDescription("${dayView.text}" + HepApplication.getResourceString(R.string.ada_activity_suffix))
            }
            else {
                LogInstrumentation.d(ODV_TAG, "fallthrough no act: M=$monthValue, D=$dayValue, day=${dayValue}, priorToCreated=$occursBeforePatParticipationStarted, otherMonth=$wrongMonth, future=${!notFuture}")
                dayView.setBackground(calendarView.resources.getDrawable(R.drawable.button_transparent))
                dayView.setContentDescription("${dayView.text}")
            }
        }
        // Returns the styled view, whether it was recycled or newly inflated.
        return viewDefined
    }

    /**
     * Runs each time CalendarView builds a new adapter, which happens whenever a month's activity
     * arrives.
     */
    init {
        LogInstrumentation.d(ODV_TAG, "CalendarAdapter: init")
    }
}
