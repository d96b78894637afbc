/*
 * Checks the My Activity calendar dialog. After one completed session is logged for the 10th of
 * last month and another for now, the grid marks only today in the current month. It marks only
 * the 10th after moving back a month, and only today again after moving forward. The header names
 * each month shown.
 */
package com.telvetro.hep.go.util;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.fragments.TabDriver;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class CalendarViewTest {
    @Test
    public void theCalendarMarksActiveDaysAndMovesBetweenMonths() throws Exception {
        // KNEE2024 is not HEP lite: its calendar shows the episode's activity
        HomeActivity home = TabDriver.signIn("KNEE2024");
        DateTime today = DateTime.now();
        // The 10th exists in every month, and minusMonths(1) keeps this day in a different month
        // from today.
        DateTime lastMonth = today.minusMonths(1).withDayOfMonth(10).withTime(12, 0, 0, 0);
        TabDriver.sendSession(home, lastMonth);
        // A null day leaves the engagement date as the manual log sets it, so this session counts
        // for today.
        TabDriver.sendSession(home, null);
        home.findViewById(R.id.my_activity_button).performClick();
        StartApp.settle(home);
        home.findViewById(R.id.my_activity_date_header).performClick();
        CalendarView calendar = ShadowDialog.getLatestDialog().findViewById(R.id.toolbar_calendar);
        String hasActivity = home.getString(R.string.ada_activity_suffix);

        // The marks appear only after the month's activity arrives, so the test waits for the
        // exact list instead of asserting at once.
        TabDriver.waitFor(() -> marked(calendar, hasActivity).equals(List.of(String.valueOf(today.getDayOfMonth()))));
        assertEquals(month(today), calendar.getDateDisplay().getText().toString());

        calendar.findViewById(R.id.calendar_prev_button).performClick();
        TabDriver.waitFor(() -> marked(calendar, hasActivity).equals(List.of("10")));
        assertEquals(month(lastMonth), calendar.getDateDisplay().getText().toString());

        calendar.findViewById(R.id.calendar_next_button).performClick();
        TabDriver.waitFor(() -> marked(calendar, hasActivity).equals(List.of(String.valueOf(today.getDayOfMonth()))));
        assertEquals(month(today), calendar.getDateDisplay().getText().toString());
    }

    /**
     * Formats the date in the default locale as the full month name followed by the four-digit
     * year, the form the calendar header is compared with.
     */
    static String month(DateTime day) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(day.toDate());
    }

    /** The days of the shown month that the grid marks as having activity. */
    static List<String> marked(CalendarView calendar, String hasActivity) {
        // A cell counts only when it is visible and its content description contains the activity
        // suffix; hidden padding cells are ignored.
        List<String> days = new ArrayList<>();
        ViewGroup grid = calendar.findViewById(R.id.calendar_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView day = (TextView) grid.getChildAt(i);
            if (day.getVisibility() == View.VISIBLE && day.getContentDescription() != null
                    && day.getContentDescription().toString().contains(hasActivity)) {
                days.add(day.getText().toString());
            }
        }
        return days;
    }
}
