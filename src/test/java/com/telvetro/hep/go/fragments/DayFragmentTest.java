/*
 * Opens My Activity for LITE0002 and checks the third to-do row's specs. It then drives the
 * calendar dialog opened from the date header. A tap on tomorrow is refused, leaving the dialog
 * open and the header unchanged. A tap on yesterday closes the dialog, moves the header to that
 * day and shows the log button, which starts manual entry for that date.
 */
package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ManualEntryActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class DayFragmentTest {
    @Test
    public void tappingAPastDayOpensManualEntryForIt() throws Exception {
        HomeActivity home = TabDriver.signIn("LITE0002");
        home.findViewById(R.id.my_activity_button).performClick();
        StartApp.settle(home);
        // today's to-do list: Straight leg raise is 8-10 reps of 1-2 sets, a range of sets is plural
        RecyclerView todo = home.findViewById(R.id.day_todo_list);
        TabDriver.waitFor(() -> todo.getChildCount() == 3);
        assertEquals("8-10 reps, 1-2 sets", ((TextView) todo.getChildAt(2).findViewById(R.id.exercise_specs)).getText().toString());
        TextView header = home.findViewById(R.id.my_activity_date_header);
        // Captured before any tap, so it is the baseline the refused tap must leave in place.
        String today = new SimpleDateFormat("EEEE, MMM d", Locale.US).format(new Date());
        header.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.calendar_grid);

        // a future day can't be picked: tomorrow's tap leaves the calendar open on today
        DateTime tomorrow = DateTime.now().plusDays(1);
        // When today ends its month, tomorrow is on the next month's page, so the calendar pages
        // forward before the tap and back after it.
        boolean nextMonth = tomorrow.getMonthOfYear() != DateTime.now().getMonthOfYear();
        if (nextMonth) {
            dialog.findViewById(R.id.calendar_next_button).performClick();
        }
        tap(grid, tomorrow);
        StartApp.settle(home);
        assertTrue(dialog.isShowing());
        assertEquals(today, header.getText().toString());
        if (nextMonth) {
            dialog.findViewById(R.id.calendar_prev_button).performClick();
        }

        DateTime yesterday = DateTime.now().minusDays(1);
        // On the first day of a month, yesterday sits on the previous page.
        if (yesterday.getMonthOfYear() != DateTime.now().getMonthOfYear()) {
            dialog.findViewById(R.id.calendar_prev_button).performClick();
        }
        tap(grid, yesterday);

        Button log = home.findViewById(R.id.day_action_button);
        TabDriver.waitFor(() -> !dialog.isShowing()
                && header.getText().toString().equals(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(yesterday.toDate()))
                && log.isShown() && log.getText().toString().equals(home.getString(R.string.my_activity_log_day)));
        log.performClick();
        Intent manualEntry = StartApp.settle(home);
        assertEquals(ManualEntryActivity.class.getName(), manualEntry.getComponent().getClassName());
        // The extra holds epoch milliseconds. Comparing local dates ignores the time of day.
        assertEquals(yesterday.toLocalDate(), new DateTime(manualEntry.getLongExtra("manual_entry_date", 0)).toLocalDate());
    }

    /** Taps the day's cell in the calendar's grid once the shown month has loaded. */
    private static void tap(GridView grid, DateTime day) throws InterruptedException {
        String text = String.valueOf(day.getDayOfMonth());
        // More than 27 children means at least four weeks of cells are laid out, so the scan below
        // sees the whole month.
        TabDriver.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 27);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            // Takes the first shown cell whose text is the day number; hidden cells with the same
            // number are passed over.
            if (cell.isShown() && cell.getText().toString().equals(text)) {
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
                break;
            }
        }
    }
}
