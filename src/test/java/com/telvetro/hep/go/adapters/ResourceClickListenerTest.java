/*
 * Checks the new-item badge from sign-in to first view. After signing in with LITE0002, the home
 * badge starts hidden. A backend edit to exercise 9003, followed by a pause and resume, makes the
 * badge appear. The Resources list then marks only the edited exercise's row. Opening that
 * exercise clears both the row badge and the home badge.
 */
package com.telvetro.hep.go.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.ExerciseDetailActivity;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.fragments.TabDriver;

import org.junit.Test;
import org.junit.runner.RunWith;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ResourceClickListenerTest {
    @Test
    public void aNewItemShowsTheBadgeUntilSeen() throws Exception {
        HomeActivity home = TabDriver.signIn("LITE0002");
        View badge = home.findViewById(R.id.new_resources_badge);
        assertEquals(View.GONE, badge.getVisibility());

        // the clinician changes an exercise; the app fetches the program when it comes back to the front
        HostRunner.backend.editProgramExercise(9003, "note", "Hold two seconds");
        // The pause and resume is what triggers the fetch. Without it the edit never reaches the
        // app, and waitFor fails its assertion after 500 idle rounds.
        TabDriver.leaveAndReturn(home);
        TabDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE);

        home.findViewById(R.id.resources_button).performClick();
        StartApp.settle(home);
        View list = home.findViewById(R.id.resources_exercises_list);
        assertEquals(View.VISIBLE, TabDriver.row(list, "Straight leg raise").findViewById(R.id.ex_new_badge_container).getVisibility());
        // An exercise that was not edited must stay unmarked, so the badge follows the edit and is
        // not shown on every row.
        assertEquals(View.GONE, TabDriver.row(list, "Quad sets").findViewById(R.id.ex_new_badge_container).getVisibility());

        assertEquals(ExerciseDetailActivity.class,
                TabDriver.openResource(home, R.id.resources_exercises_list, "Straight leg raise").getClass());
        // Opening the exercise counts as seeing it. Both badges must then be gone, checked on the
        // same list view that was found before the exercise opened.
        TabDriver.waitFor(() -> badge.getVisibility() == View.GONE
                && TabDriver.row(list, "Straight leg raise").findViewById(R.id.ex_new_badge_container).getVisibility() == View.GONE);
    }
}
