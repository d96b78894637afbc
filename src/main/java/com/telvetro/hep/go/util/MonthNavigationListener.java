/*
 * Click handler for a calendar's month arrows. It shifts the CalendarView's selectedCalendar by
 * one month in place and then calls refreshCalendar, so the view redraws from the changed
 * calendar.
 */
package com.telvetro.hep.go.util;

import android.view.View;

import java.util.Calendar;

public final class MonthNavigationListener implements View.OnClickListener {

    public final int direction;
    public final CalendarView calendarView;

    public MonthNavigationListener(CalendarView calendarView, int direction) {
        this.direction = direction;
        this.calendarView = calendarView;
    }

    @Override
    public final void onClick(View v) {
        // 0 moves one month forward, but never past the current month; any other value moves one month back
        switch (direction) {
            case 0:
                Calendar today = Calendar.getInstance();
                Calendar selected = calendarView.selectedCalendar;
                // Moving forward is blocked only when the selected calendar and today share both
                // month and year; the year check stops the same month in an earlier year from
                // counting as current.
                if (selected.get(Calendar.MONTH) != today.get(Calendar.MONTH) ||
                        selected.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {

                    selected.add(Calendar.MONTH, 1);
                    calendarView.refreshCalendar();
                }
                break;
            default:
                calendarView.selectedCalendar.add(Calendar.MONTH, -1);
                calendarView.refreshCalendar();
                break;
        }
    }

}
