/*
 * Sends today's session with every LITE0002 exercise done, then opens My Activity. It checks that
 * the header shows today and that the session list has one entry. That entry's image list must
 * describe the three exercises as completed, in program order, and no to-do list remains.
 */
package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class MyActivityFragmentTest {
    @Test
    public void aSentSessionShowsOnItsDayWithItsExercises() throws Exception {
        HomeActivity home = TabDriver.signIn("LITE0002");
        TabDriver.sendSession(home, null);
        home.findViewById(R.id.my_activity_button).performClick();
        StartApp.settle(home);

        RecyclerView sessions = home.findViewById(R.id.day_sessions_list);
        TabDriver.waitFor(() -> sessions.getChildCount() == 1 && sessions.isShown());
        assertEquals(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(new Date()),
                ((TextView) home.findViewById(R.id.my_activity_date_header)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.day_no_sessions).getVisibility());
        // Each exercise's content description is its name followed by this string, so the expected
        // list is built by concatenation.
        String completed = home.getString(R.string.ada_completed);
        RecyclerView exercises = sessions.getChildAt(0).findViewById(R.id.completed_session_image_list);
        TabDriver.waitFor(() -> exercises.getChildCount() == 3);
        // subList keeps the first three descriptions collected, so any further described views
        // under the list are ignored.
        assertEquals(List.of("Quad sets" + completed, "Heel slides" + completed, "Straight leg raise" + completed),
                TabDriver.descriptions(exercises).subList(0, 3));
        // every exercise is done: nothing is left to do today
        assertEquals(View.GONE, home.findViewById(R.id.day_todo_list).getVisibility());
    }
}
