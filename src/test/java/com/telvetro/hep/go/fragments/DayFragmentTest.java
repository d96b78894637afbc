package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ManualEntryActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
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
        home.findViewById(R.id.my_activity_date_header).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DateTime yesterday = DateTime.now().minusDays(1);
        if (yesterday.getMonthOfYear() != DateTime.now().getMonthOfYear()) {
            dialog.findViewById(R.id.calendar_prev_button).performClick();
        }
        GridView grid = dialog.findViewById(R.id.calendar_grid);
        String day = String.valueOf(yesterday.getDayOfMonth());
        TabDriver.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 27);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            if (cell.isShown() && cell.getText().toString().equals(day)) {
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
                break;
            }
        }

        TextView header = home.findViewById(R.id.my_activity_date_header);
        Button log = home.findViewById(R.id.day_action_button);
        TabDriver.waitFor(() -> !dialog.isShowing()
                && header.getText().toString().equals(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(yesterday.toDate()))
                && log.isShown() && log.getText().toString().equals(home.getString(R.string.my_activity_log_day)));
        log.performClick();
        Intent manualEntry = StartApp.settle(home);
        assertEquals(ManualEntryActivity.class.getName(), manualEntry.getComponent().getClassName());
        assertEquals(yesterday.toLocalDate(), new DateTime(manualEntry.getLongExtra("manual_entry_date", 0)).toLocalDate());
    }
}
