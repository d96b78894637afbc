/*
 * Sends a session for LITE0002 with no exercise selected, so its required exercises go as skipped,
 * and checks that My Activity does not count it. The day history holds one entry, yet the day
 * still shows no sessions and all three exercises left to do. The streak and session totals read
 * 0, and no session matches the program's exercises.
 */
package com.telvetro.hep.go.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.fragments.TabDriver;

import org.junit.Test;
import org.junit.runner.RunWith;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class StatsManagerTest {
    @Test
    public void aSessionWithEveryExerciseSkippedIsNotListedNorCounted() throws Exception {
        HomeActivity home = TabDriver.signIn("LITE0002");
        TabDriver.sendSession(home, null, false);
        home.findViewById(R.id.my_activity_button).performClick();
        StartApp.settle(home);

        StatsManager stats = StatsManager.Companion.getInstance();
        // Waits for syncing to stop and the day history to hold exactly one entry before any view
        // is read.
        TabDriver.waitFor(() -> !stats.isSyncing() && stats.getDayHistory() != null && stats.getDayHistory().size() == 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.day_no_sessions).getVisibility());
        RecyclerView todo = home.findViewById(R.id.day_todo_list);
        TabDriver.waitFor(() -> todo.getChildCount() == 3);
        assertEquals("0", ((TextView) home.findViewById(R.id.all_time_current_streak)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.all_time_sessions)).getText().toString());
        assertTrue(stats.getSessionsInProgram(ProgramManager.getInstance(home).getAllExercises()).isEmpty());
    }
}
