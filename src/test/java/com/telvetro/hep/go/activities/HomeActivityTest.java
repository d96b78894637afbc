/*
 * Tests Home's exercise list, Go button, tab buttons and session badge. It also holds helpers that
 * the other Home tests import: home signs in or reuses the kept session, exerciseNames reads the
 * list by binding every row, and idle and waitFor pump the main looper. Every test here starts by
 * calling home, so each test can run on its own.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.fragments.ExercisesFragment;
import com.telvetro.hep.go.fragments.MessagesFragment;
import com.telvetro.hep.go.fragments.MyActivityFragment;
import com.telvetro.hep.go.fragments.ResourcesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import run.StartApp;
import stubs.host.HostRunner;

/** Home after signing in with LITE0002 (program 501): the exercises, Go and the tab buttons. */
@RunWith(HostRunner.class)
public class HomeActivityTest {
    @Test
    public void homeShowsTheProgramsExercises() throws Exception {
        HomeActivity home = home();
        // The list fills after Home opens, so this waits for three rows before comparing their
        // order.
        waitFor(() -> exerciseNames(home).size() == 3);
        assertEquals(Arrays.asList("Quad sets", "Heel slides", "Straight leg raise"), exerciseNames(home));
        assertTrue(StartApp.texts(home).contains("Quad sets"));
        assertTrue(home.getExercisesFragment().isVisible());
    }

    @Test
    public void goOpensTheExerciseSelection() throws Exception {
        HomeActivity home = home();
        // Earlier tests and sign-in queue started intents of their own, so the queue is cleared
        // first; the intent read next is then the one Go started.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.go_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectExercisesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachTabButtonSwitchesTheTab() throws Exception {
        HomeActivity home = home();
        tab(home, R.id.resources_button, ResourcesFragment.class);
        tab(home, R.id.messages_button, MessagesFragment.class);
        tab(home, R.id.my_activity_button, MyActivityFragment.class);
        // Going back to the exercises tab last also checks a switch away from a tab other than the
        // first.
        tab(home, R.id.exercise_button, ExercisesFragment.class);
    }

    /** Two sessions logged in the program: the filled trophy and a "+1" badge for the second. */
    @Test
    public void aSecondSessionShowsThePlusBadge() throws Exception {
        home();
        for (int i = 0; i < 2; i++) {
            // Each quickLog call logs one session, and the loop waits until that log's title shows
            // success before starting the next.
            QuickLogActivity log = QuickLogTest.quickLog(false);
            String success = log.getString(R.string.quick_log_success_title);
            ExerciseSessionTest.await("logged", () -> success.contentEquals(log.quickLogTitle.getText()));
        }
        // Home is opened again so that it reads both logged sessions.
        HomeActivity home = home();
        TextView plus = home.findViewById(R.id.session_plus_value);
        waitFor(() -> plus.isShown() && "+1".contentEquals(plus.getText()));
    }

    /**
     * Idling lets the fragment transaction commit before the container is read. The selected state
     * shows which button Home marks as current.
     */
    private static void tab(HomeActivity home, int button, Class<? extends Fragment> expected) {
        home.findViewById(button).performClick();
        idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.goFragmentContainer);
        assertEquals(expected, shown.getClass());
        assertTrue(home.findViewById(button).isSelected());
    }

    /**
     * Signs in with LITE0002. The app keeps its session in memory between the tests of this JVM,
     * so a later launch goes straight to Home, as a relaunch does.
     */
    static HomeActivity home() throws Exception {
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        // When the launch does not land on Home, the sign-in flow runs: tap the only button, then
        // type the code.
        if (!(screen instanceof HomeActivity)) {
            screen = StartApp.typeAccessCode(StartApp.tapOnlyButton(screen), "LITE0002");
        }
        assertEquals(HomeActivity.class, screen.getClass());
        return (HomeActivity) screen;
    }

    /** The names the exercises list shows, each row bound as the list binds it (rows below the fold too). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> exerciseNames(HomeActivity home) {
        RecyclerView list = home.getExercisesFragment().rvDailyExercises;
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a new holder that is never attached to the list, so names do not
            // depend on which rows are laid out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.daily_exercise_name)).getText().toString());
        }
        return names;
    }

    static void idle() {
        // Runs every main-looper task that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (true or non-null), for at most 10 s. */
    @SuppressWarnings("unchecked")
    static <T> T waitFor(Callable<?> condition) throws Exception {
        // Runs up to 1000 rounds of idling, a check and a 10 ms sleep, so it gives up after about
        // 10 s of wall time.
        for (int i = 0; i < 1000; i++) {
            idle();
            Object v = condition.call();
            // Any non-null result other than Boolean.FALSE counts as met and is returned cast to
            // T. A lambda that returns a Dialog therefore gets the Dialog back, and one that
            // returns true gets Boolean.TRUE.
            if (v != null && !Boolean.FALSE.equals(v)) return (T) v;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }
}
