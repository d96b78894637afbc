/*
 * Tests manual exercise logging for LITE0002: the screen opened from Home's log button, rows
 * toggled by program_exercise_id, a day picked in the calendar dialog, and the adherence posts
 * checked for which exercises count as completed. A log for today and one for two days back are
 * both posted, while picking a day nine days back locks the screen. After each test the next one
 * is set up as a fresh install.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.support.ExerciseSelection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ManualEntryTest {
    @After
    public void theNextTestStartsAsAFreshInstall() throws Exception {
        FreshInstall.next();
    }

    static ManualEntryActivity open(HomeActivity home) throws Exception {
        // Reuses the session test's helpers to build the activity that the log button starts.
        home.onLogExercises(home.findViewById(R.id.button_log_exercises));
        return (ManualEntryActivity) ExerciseSessionTest.start(ExerciseSessionTest.next(home));
    }

    static RecyclerView rows(ManualEntryActivity screen) {
        // Measuring and laying out at 1080 by 4000 px gives every row a view holder, so rows can
        // be found by adapter position.
        RecyclerView list = screen.findViewById(R.id.manual_exercise_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps the row of the exercise (program_exercise_id). */
    static void tap(ManualEntryActivity screen, long programExerciseId) {
        RecyclerView list = rows(screen);
        // Every row with that id is clicked once, and the looper is then idled so the toggles take
        // effect.
        for (int i = 0; i < screen.exerciseSelections.size(); i++) {
            if (screen.exerciseSelections.get(i).exercise.program_exercise_id == programExerciseId) {
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.exercise_item_container).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the calendar from the date and taps the day so many days back. */
    static void pickDay(ManualEntryActivity screen, int daysAgo) throws Exception {
        screen.findViewById(R.id.manual_exercise_date_container).performClick();
        ExerciseSessionTest.await("the calendar opens", () -> screen.getCalendarDialog() != null && screen.getCalendarDialog().isShowing());
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_MONTH, -daysAgo);
        GridView grid = screen.getCalendarDialog().findViewById(R.id.calendar_grid);
        // Only one tap on the previous-month button is made, so this handles targets at most one
        // month back. For example, on the first of a month, two days back needs that tap.
        if (target.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            screen.getCalendarDialog().findViewById(R.id.calendar_prev_button).performClick();
        }
        // Waits until the grid has an adapter for the month before its cells are read.
        ExerciseSessionTest.await("the month is shown", () -> grid.getAdapter() != null);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Date cell = (Date) grid.getAdapter().getItem(i);
            Calendar c = Calendar.getInstance();
            c.setTime(cell);
            // Cells are matched by their yyyy-MM-dd text, and the loop stops at the first match.
            if (day.format(cell).equals(day.format(target.getTime())) && c.get(Calendar.MONTH) == target.get(Calendar.MONTH)) {
                grid.performItemClick(null, i, i);
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Checks that the screen took the picked day as its selected date.
        assertEquals(day.format(target.getTime()), day.format(new Date(screen.getSelectedDateMillis())));
    }

    static Set<Long> completed(JsonElement post) {
        // A TreeSet keeps the ids sorted, so the result compares equal to the expected sets
        // whatever order the post lists them in.
        Set<Long> ids = new TreeSet<>();
        for (JsonElement e : post.getAsJsonObject().getAsJsonArray("exercise_engagements")) {
            JsonObject ee = e.getAsJsonObject();
            if (ee.get("status").getAsInt() == 1) ids.add(ee.get("program_exercise_id").getAsLong());
        }
        return ids;
    }

    @Test
    public void aLogForTodayAndOneForAnEarlierDayReachTheStandInWithTheChosenExercises() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        int before = HostRunner.backend.received("adherence").size();
        ManualEntryActivity screen = open(home);
        // A tap toggles a row. After 9002 is tapped, today's completed set is 9001 and 9003, so
        // the exercises posted are the ones left untapped.
        tap(screen, 9002);
        screen.saveButton.performClick();
        ExerciseSessionTest.await("today's log reaches the stand-in", () -> HostRunner.backend.received("adherence").size() == before + 1);
        JsonElement today = HostRunner.backend.received("adherence").get(before);
        assertEquals(new TreeSet<>(java.util.Arrays.asList(9001L, 9003L)), completed(today));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                today.getAsJsonObject().get("engagement_date").getAsString().substring(0, 10));
        // Saving opens SelfReporting.
        assertEquals(SelfReporting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ManualEntryActivity earlier = open(home);
        // The same holds on the earlier day: tapping 9001 and 9003 leaves only 9002 completed.
        pickDay(earlier, 2);
        tap(earlier, 9001);
        tap(earlier, 9003);
        earlier.saveButton.performClick();
        ExerciseSessionTest.await("the earlier log reaches the stand-in", () -> HostRunner.backend.received("adherence").size() == before + 2);
        JsonElement past = HostRunner.backend.received("adherence").get(before + 1);
        assertEquals(new TreeSet<>(java.util.Arrays.asList(9002L)), completed(past));
        // The post is dated by the picked day, not by today.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(earlier.getSelectedDateMillis())),
                past.getAsJsonObject().get("engagement_date").getAsString().substring(0, 10));
        assertEquals(2, past.getAsJsonObject().get("type").getAsInt());
    }

    @Test
    public void aDayMoreThanAWeekBackIsLocked() throws Exception {
        ManualEntryActivity screen = open((HomeActivity) SignIn.withCode("LITE0002"));
        int before = HostRunner.backend.received("adherence").size();
        // Nine days back lies beyond the seven-day window, so the screen shows the blurb and turns
        // saving off.
        pickDay(screen, 9);
        assertEquals(View.VISIBLE, screen.olderThanSevenDaysBlurb.getVisibility());
        assertFalse(screen.saveButton.isEnabled());
        // On a locked day a tap checks nothing, and no post is sent.
        tap(screen, 9001);
        for (ExerciseSelection s : screen.exerciseSelections) {
            assertFalse(s.isChecked);
        }
        assertFalse(screen.saveButton.isEnabled());
        assertEquals(before, HostRunner.backend.received("adherence").size());
    }
}
