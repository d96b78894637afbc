/*
 * Sends four sessions with every LITE0002 exercise done: one each at noon four, three and two days
 * ago, then one today. It checks the All Time page's current streak, longest streak, total
 * exercises and session count.
 */
package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class AllTimeFragmentTest {
    @Test
    public void theAllTimePageShowsTheStandInStreaks() throws Exception {
        HomeActivity home = TabDriver.signIn("LITE0002");
        // Fixing the time at noon keeps each past session away from midnight, so minusDays lands
        // on the intended calendar day.
        DateTime noon = DateTime.now().withTime(12, 0, 0, 0);
        // three days in a row, a day off, then today: longest streak 3, current streak 1
        for (int daysAgo : new int[] {4, 3, 2}) {
            TabDriver.sendSession(home, noon.minusDays(daysAgo));
        }
        TabDriver.sendSession(home, null);
        home.findViewById(R.id.my_activity_button).performClick();
        StartApp.settle(home);

        TextView current = home.findViewById(R.id.all_time_current_streak);
        TextView longest = home.findViewById(R.id.all_time_streak);
        TextView exercises = home.findViewById(R.id.all_time_total_exercises);
        TextView sessions = home.findViewById(R.id.all_time_sessions);
        TabDriver.waitFor(() -> "3".equals(longest.getText().toString()));
        assertEquals("1", current.getText().toString());
        // 12 is four sessions times the program's three exercises.
        assertEquals("12", exercises.getText().toString());
        assertEquals("1", sessions.getText().toString());
    }
}
