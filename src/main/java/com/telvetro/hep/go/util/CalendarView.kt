package com.telvetro.hep.go.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.R
import com.telvetro.hep.go.ThemeAttrs
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
- **What it is:** A custom `LinearLayout` component that renders a calendar grid with prev/next navigation. It highlights the selected date, current date, and dates that have activities logged (blue circles with ring vs. fill).
- **Who uses it:** A `CalendarHost` calls `setParent` to supply the selected date and the minimum date, is asked for the activity of each displayed month, and is notified when a day is selected. A `ProgressSpinner` is shown while the activity loads.
- **Why it exists:** To provide a calendar widget where users pick dates with visual indicators for which days have activity, graying out days before the minimum date and future days.
 */
@Instrumented
class CalendarView : LinearLayout {

    var dateListener: CalendarHost? = null
    var dateFormatPattern: String? = null
    private var prevButton: ImageView? = null
    var nextButton: ImageView? = null
    var dateDisplay: TextView? = null
    var gridView: GridView? = null
    var progressSpinner: ProgressSpinner? = null

    // the month shown in the grid and requested from the listener
    @JvmField val selectedCalendar: Calendar = Calendar.getInstance()

    // the date highlighted as selected in the grid
    val displayedCalendar = Calendar.getInstance()

    /**
     * Day-of-month strings such as "5", which CalendarAdapter matches against the cell text.
     */
    var activityDates: Set<String?> = emptySet()

    // this is the earliest date that can be logged, according to the listener's minimum date
    var firstLoggableDate = Date()
        set(value) { field = value}
        get() { return field }


    /**
     * This constructor skips initialize, so the views stay null and refreshCalendar and
     * updateActivities do nothing.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs)
    }

    // receives the days (of the month) that have activity and rebuilds the grid on the UI thread
    public fun updateActivities(passedDates: Set<String?>) {
        // Does nothing until initialize has found the views and setParent has supplied a host.
        if ((progressSpinner != null) && (dateListener != null)) {
            LogInstrumentation.d(ODV_TAG, "activityReceived:")
            activityDates = passedDates
            // The views are only touched inside runOnUiThread, so the host may call this from any
            // thread.
            dateListener!!.getActivity().runOnUiThread {
                val dateFormat = SimpleDateFormat(dateFormatPattern, Locale.getDefault())
                dateDisplay!!.text = dateFormat.format(selectedCalendar.time)

                val showYearFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

                prevButton?.contentDescription = context.getString(R.string.ada_prev_month, showYearFormat.format(selectedCalendar.time))
                nextButton?.contentDescription = context.getString(R.string.ada_next_month, showYearFormat.format(selectedCalendar.time))

                gridView!!.adapter = CalendarAdapter(this, context, getDatesInMonth(), selectedCalendar.get(Calendar.MONTH), activityDates)
                progressSpinner!!.stopAnimation()
                progressSpinner!!.visibility = View.GONE
            }
        }
    }

    // the grid's days: whole weeks, starting on the Sunday on or before the 1st of the month
    private fun getDatesInMonth(): ArrayList<Date> {
        val dates = ArrayList<Date>()
        val month = selectedCalendar.get(Calendar.MONTH)
        val cellCalendar = selectedCalendar.clone() as Calendar
        cellCalendar.set(Calendar.DAY_OF_MONTH, 1)
        // Steps back to Sunday: SUNDAY is 1, so a 1st falling on Wednesday (4) moves back 3 days,
        // and a 1st on Sunday stays put.
        cellCalendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cellCalendar.get(Calendar.DAY_OF_WEEK))
        // Stops only when the cell count is a whole number of weeks and the cell has left the
        // month, giving 28, 35 or 42 cells. A 31-day month starting on Saturday needs 42, and a
        // 28-day February starting on Sunday needs 28. isEmpty() keeps the loop from ending at
        // zero cells.
        while (dates.isEmpty() || dates.size % 7 != 0 || cellCalendar.get(Calendar.MONTH) == month) {
            dates.add(cellCalendar.time)
            cellCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return dates
    }


    private fun initialize(context: Context, attrs: AttributeSet) {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.calendar_control, this)

        val formatArray = this.context.obtainStyledAttributes(attrs, ThemeAttrs.attrIds)
        try {
            dateFormatPattern = formatArray.getString(0) ?: "MMMM yyyy"
        } finally {
            // Recycled in finally so the TypedArray is released even if reading the attribute
            // throws.
            formatArray.recycle()
        }

        val header: LinearLayout? = findViewById(R.id.calendar_header)
        prevButton = findViewById(R.id.calendar_prev_button)
        nextButton = findViewById(R.id.calendar_next_button)
        dateDisplay = findViewById(R.id.calendar_date_display)
        gridView = findViewById(R.id.calendar_grid)
        progressSpinner = findViewById(R.id.calendar_progress)

        nextButton!!.setOnClickListener {
            // clear the grid until the new month's activity arrives
            gridView?.adapter = null
            // Reading this property moves to the next month and refreshes; the getter exists for
            // that side effect.
            nextMonth
        }
        prevButton!!.setOnClickListener {
            // clear the grid until the new month's activity arrives
            gridView?.adapter = null
            previousMonth
        }
        gridView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id: Long ->

            (gridView!!.adapter as CalendarAdapter).getItem(position)?.let { it ->

                // Get the actual day (of the displayed month) selected by the user
                val calInstance = Calendar.getInstance().apply {time = it }
                // Taps on padding days from the neighbouring months and on days before
                // firstLoggableDate or after today are ignored.
                val wrongMonth= calInstance.get(Calendar.MONTH) != selectedCalendar.get(Calendar.MONTH)
                val priorToCreated = calInstance.time.compareTo(firstLoggableDate) < 0
                val afterToday = isAfterToday(calInstance.time)

                if (!priorToCreated && !wrongMonth && !afterToday) {
                    // Only selectedCalendar moves to the tapped day; displayedCalendar, which
                    // drives the highlight, is not changed here.
                    selectedCalendar.time = calInstance.time
                    notifyParentDateSelected(selectedCalendar)
                }

            }

        }

    } // calendarSetup

    /**
     * True for any time on a day after today. Such days are grayed out and can't be picked.
     */
    fun isAfterToday(date: Date): Boolean {
        val startOfTomorrow = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, 1)
        }
        return !date.before(startOfTomorrow.time)
    }


        fun refreshCalendar() {
            if ((progressSpinner != null) && (dateListener != null)) {
                LogInstrumentation.d(ODV_TAG, "calendarUpdate: hide UI, get activity for ${DayUtils.formatIsoTimestamp(selectedCalendar.timeInMillis)}" )

                // show the spinner while the month's activity is fetched
                progressSpinner!!.visibility = View.VISIBLE
                progressSpinner!!.startAnimation()

                // The spinner keeps running until the host answers with updateActivities, which
                // hides it.
                dateListener!!.setDisplayedMonth(selectedCalendar)
            }
        }




    fun setParent(dateListener: CalendarHost) {
        LogInstrumentation.d(ODV_TAG, "setParent:")
        this.dateListener = dateListener
        selectedCalendar.time = (dateListener.getSelectedDate())
        displayedCalendar.time = (dateListener.getSelectedDate())
        // Truncated to midnight so the minimum day itself stays selectable: grid cells carry the
        // time of day from selectedCalendar and compare at or after it.
        val minimumDate = Calendar.getInstance().apply {
            time = (dateListener.getMinDate())
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE,0)
            set(Calendar.SECOND,0)
        }
        firstLoggableDate = minimumDate.time
        refreshCalendar()
    }


    private val nextMonth: Unit
        get() {
            selectedCalendar.add(Calendar.MONTH, 1)
            refreshCalendar()
        }

    private val previousMonth: Unit
        get() {
            selectedCalendar.add(Calendar.MONTH, -1)
            refreshCalendar()
        }

    private fun notifyParentDateSelected(selectedCalendar: Calendar) {
        if (dateListener != null) {
            dateListener!!.setSelectedDate(selectedCalendar.time)
        }
    }


    companion object {
        const val DEFAULT_ZERO = 0

        internal const val ODV_TAG = "CalendarView"
    }

}
