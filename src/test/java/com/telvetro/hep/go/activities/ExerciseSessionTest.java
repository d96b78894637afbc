/*
 * Drives whole exercise sessions for LITE0002 through the real screens and checks the adherence
 * posts the host runner's backend receives. The static helpers chain screens together: next waits
 * for the intent an activity starts, start builds the activity that intent names, and await pumps
 * the main looper until a condition holds. playSession combines them to go from Home through
 * exercise selection and the workout to SelfReporting. The tests then read per-set reps out of the
 * posted JSON with engagement and watchedReps. Before each test the three videos are given a
 * four-second length, and after each test the next one is set up as a fresh install.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.MediaFramework;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.fragments.FeedbackSkippedFragment;
import com.telvetro.hep.go.network.HepService;
import com.telvetro.hep.go.network.NetworkManager;
import com.telvetro.hep.go.support.VideoPlaybackState;
import com.telvetro.hep.go.support.WorkoutController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ExerciseSessionTest {
    @Before
    public void videosHaveADuration() {
        MediaFramework.videosLastFourSeconds("vid1001", "vid1002", "vid1003");
        // a misused player reports an error as on a device; any voice-over lasts 1 s
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so every player is
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void theNextTestStartsAsAFreshInstall() throws Exception {
        FreshInstall.next();
    }

    /**
     * Checks once before pumping, so a condition that already holds costs no looper work.
     * Otherwise it runs up to 1500 rounds, each idling the main looper and then sleeping 10 ms,
     * which is about 15 s of wall time. The sleep gives work on other threads time to post back.
     * On timeout the assertion fails with the given description.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    /**
     * Resolves the activity class from the intent's component name and builds it through
     * Robolectric's setup, so the returned activity has already run its lifecycle up to resumed.
     * An unknown class name becomes an IllegalStateException.
     */
    static Activity start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The one-element array carries the intent out of the lambda, because a lambda can only
     * capture effectively final locals. getNextStartedActivity removes the intent from the queue,
     * so a second call waits for a newer start.
     */
    static Intent next(Activity activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        await("an activity started from " + activity.getClass().getSimpleName(), () -> {
            found[0] = shadowOf(activity.getApplication()).getNextStartedActivity();
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Home → Go → checks the exercises named (program_exercise_ids) in that order, moving each to
     * its place, starts the session and plays it to the end. Returns the video of each exercise
     * step in playing order and leaves the app on SelfReporting (returned in screens[0]) above the
     * select screen (returned in screens[1] if there is room).
     */
    static List<String> playSession(HomeActivity home, Activity[] screens, long... chosen) throws Exception {
        // Waits until the program manager has a record for vid1003 before it taps Go.
        await("the videos are downloaded", () -> ProgramManager.getInstance(home).getVideoByToken("vid1003") != null);
        home.onGo(home.findViewById(R.id.go_button));
        SelectExercisesActivity select = (SelectExercisesActivity) start(next(home));
        RecyclerView list = select.findViewById(R.id.select_exercise_list);
        // Moves each chosen exercise to its own place in turn, so after the loop the first
        // chosen.length rows are the chosen exercises in the given order. For example, with 9003
        // then 9001, the first round drags Straight leg raise from wherever it sits up to row 0.
        for (int place = 0; place < chosen.length; place++) {
            // The index is searched afresh on every round, because each drag shifts the rows
            // between the two positions.
            int at = -1;
            for (int i = 0; i < select.getExerciseSelections().size(); i++) {
                if (select.getExerciseSelections().get(i).exercise.program_exercise_id == chosen[place]) at = i;
            }
            if (at != place) {
                new ExerciseDragCallback(select).onMove(list, list.findViewHolderForAdapterPosition(at),
                        list.findViewHolderForAdapterPosition(place));
                // Measuring and laying out again binds view holders at the new positions, so the
                // next findViewHolderForAdapterPosition call finds them. The 4000 px height lays
                // out every row at once.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 4000);
            }
        }
        // tap rows so that exactly the chosen ones are checked
        for (int i = 0; i < select.getExerciseSelections().size(); i++) {
            // After the reordering the chosen rows are exactly the first chosen.length positions,
            // so those rows should be checked and all later rows unchecked.
            boolean want = i < chosen.length;
            if (select.getExerciseSelections().get(i).isChecked != want) {
                // A click toggles the row. Idling lets the click's work run, and the layout that
                // follows rebinds the rows before the next check.
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.exercise_item_container).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                list.measure(0, 0);
                list.layout(0, 0, 1080, 4000);
            }
        }
        assertTrue(select.startSessionButton.isEnabled());
        select.startSessionButton.performClick();
        ExerciseActivity workout = (ExerciseActivity) start(next(select));
        WorkoutController session = workout.getSession();
        // the exercise steps (each between rests) in the order the session plays them
        List<String> played = new ArrayList<>();
        for (VideoPlaybackState step : session.getSteps()) {
            // Only unmuted steps are recorded, by the last path segment of their video URI, for
            // example vid1001.
            if (!step.muted) played.add(step.videoUri.getLastPathSegment());
        }
        // Each tick advances the looper clock by 100 ms. At most 6000 ticks, 600 s of clock time,
        // are run, and the loop stops as soon as the workout is finishing.
        for (int tick = 0; tick < 6000 && !workout.isFinishing(); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A session played to the end leaves stepIndex on its last step, which is the step count
        // minus one.
        assertEquals("every step was played", session.getSteps().size() - 1, session.stepIndex);
        assertTrue("the session ended", workout.isFinishing());
        // The activity the finished workout starts is SelfReporting. The select screen is handed
        // back only when the caller passed two slots.
        screens[0] = start(next(workout));
        if (screens.length > 1) screens[1] = select;
        return played;
    }

    /**
     * Returns the first entry in exercise_engagements with the given program_exercise_id, or null
     * when no entry has it.
     */
    static JsonObject engagement(JsonElement post, long programExerciseId) {
        for (JsonElement e : post.getAsJsonObject().getAsJsonArray("exercise_engagements")) {
            if (e.getAsJsonObject().get("program_exercise_id").getAsLong() == programExerciseId) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Gives one value per entry of set_engagements, in array order; two sets of ten give [10, 10].
     */
    static List<Integer> watchedReps(JsonObject engagement) {
        List<Integer> reps = new ArrayList<>();
        for (JsonElement s : engagement.getAsJsonArray("set_engagements")) {
            reps.add(s.getAsJsonObject().get("watched_reps").getAsInt());
        }
        return reps;
    }

    @Test
    public void aSessionFromHomePlaysTheChosenOrderAndSendsSetsRepsAndFeedback() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        // The backend keeps every post received in this JVM, so indexes counted from before pick
        // only this test's posts.
        int before = HostRunner.backend.received("adherence").size();
        Activity[] screens = new Activity[2];
        // Straight leg raise (1 set of 8) first, then Quad sets (2 sets of 10); Heel slides left out
        List<String> played = playSession(home, screens, 9003, 9001);
        // Straight leg raise has one set and Quad sets has two, and there is one entry per set:
        // vid1003 once, then vid1001 twice.
        assertEquals(Arrays.asList("vid1003", "vid1001", "vid1001"), played);

        // The session post arrives first, when the workout ends; the feedback update follows as a
        // second post.
        await("the session reaches the stand-in", () -> HostRunner.backend.received("adherence").size() == before + 1);
        JsonElement post = HostRunner.backend.received("adherence").get(before);
        assertEquals(Arrays.asList(8), watchedReps(engagement(post, 9003)));
        assertEquals(Arrays.asList(10, 10), watchedReps(engagement(post, 9001)));

        // feedback: Heel slides, required and left out, was skipped because it was too difficult
        SelfReporting feedback = (SelfReporting) screens[0];
        // At most four pages are stepped through. Only on the skipped-exercise page is the
        // difficult option tapped before Next.
        for (int page = 0; page < 4 && !feedback.isFinishing(); page++) {
            if (feedback.getCurrentFragment() instanceof FeedbackSkippedFragment) {
                feedback.getCurrentFragment().getView().findViewById(R.id.feedback_option_difficult).performClick();
            }
            feedback.nextButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(feedback.isFinishing());
        // back on the select screen, its start button is ready for the next session
        SelectExercisesActivity select = (SelectExercisesActivity) screens[1];
        assertEquals(select.getString(R.string.label_start), select.startSessionButton.getText().toString());
        assertEquals(View.GONE, select.findViewById(R.id.start_session_spinner).getVisibility());
        assertTrue(select.startSessionButton.isEnabled());
        await("the feedback reaches the stand-in", () -> HostRunner.backend.received("adherence").size() == before + 2);
        JsonElement update = HostRunner.backend.received("adherence").get(before + 1);
        // Choosing the difficult option is sent as skipped_reason 0, and the three left-out sets
        // of Heel slides are sent with 0 reps each.
        assertEquals(0, engagement(update, 9002).getAsJsonArray("skipped_reasons").get(0).getAsJsonObject().get("skipped_reason").getAsInt());
        assertEquals(Arrays.asList(0, 0, 0), watchedReps(engagement(update, 9002)));
        // The feedback update reuses the uuid of the session post it follows.
        assertEquals(post.getAsJsonObject().get("uuid"), update.getAsJsonObject().get("uuid"));
    }

    @Test
    public void timeSpentPausedIsNotCountedAsPlayed() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        int before = HostRunner.backend.received("adherence").size();
        await("the videos are downloaded", () -> ProgramManager.getInstance(home).getVideoByToken("vid1003") != null);
        home.onGo(home.findViewById(R.id.go_button));
        SelectExercisesActivity select = (SelectExercisesActivity) start(next(home));
        // as it opens, the required exercises are checked: Quad sets (2 sets of 10, a 4 s video a set) first
        select.startSessionButton.performClick();
        ExerciseActivity workout = (ExerciseActivity) start(next(select));
        WorkoutController session = workout.getSession();
        // frame by frame into the first set (an idle would run the step's progress animation out)
        while (session.stepIndex < 1 || session.getFinished()) shadowOf(Looper.getMainLooper()).runOneTask();
        // Robolectric's clock moves as delayed tasks run, so this loop plays exactly one second of
        // the set.
        long setStart = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() < setStart + 1000) shadowOf(Looper.getMainLooper()).runOneTask();
        // 1 s played (2.5 reps), then paused for a minute, stopped and finished
        workout.findViewById(R.id.exercise_play_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        workout.findViewById(R.id.exercise_stop_button).performClick();
        workout.getDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        await("the session reaches the stand-in", () -> HostRunner.backend.received("adherence").size() == before + 1);
        // With 10 reps in a 4 s video, each rep takes 0.4 s, so 1 s is 2.5 reps, which is sent as
        // 2. The minute spent paused adds nothing, and the second set, never started, is sent as
        // 0.
        assertEquals(Arrays.asList(2, 0), watchedReps(engagement(HostRunner.backend.received("adherence").get(before), 9001)));
    }

    @Test
    public void withTheBackendDownTheSessionIsKeptAsAFileAndSentOnTheNextTry() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        int before = HostRunner.backend.received("adherence").size();
        NetworkManager up = HepApplication.networkManager;
        int closedPort;
        // Binding port 0 gets a free port from the system. Closing the socket leaves no listener
        // on it, so requests to that port fail to connect.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        String saved = System.getProperty("hep.api.url");
        // The closed port is set only while the new NetworkManager and its HepService are built.
        // The property is put back straight away, so later code sees the original value.
        System.setProperty("hep.api.url", "http://127.0.0.1:" + closedPort + "/");
        HepApplication.networkManager = new NetworkManager(HepApplication.primaryPreferences, HepService.create());
        System.setProperty("hep.api.url", saved);
        File files = home.getFilesDir();
        // The finally block puts the original manager back even if the session fails, so later
        // code reaches the backend again.
        try {
            playSession(home, new Activity[1], 9001);
            // A post that could not be sent is kept in the files directory under a name starting
            // with 501_adherenceV2_, where 501 is the program's number.
            await("the post is kept as a file", () -> files.list((d, n) -> n.startsWith("501_adherenceV2_")).length == 1);
        } finally {
            HepApplication.networkManager = up;
        }
        assertEquals(before, HostRunner.backend.received("adherence").size());

        // the next try: Home comes back with the backend up
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        await("the kept post reaches the stand-in", () -> HostRunner.backend.received("adherence").size() == before + 1);
        assertEquals(Arrays.asList(10, 10), watchedReps(engagement(HostRunner.backend.received("adherence").get(before), 9001)));
        // The file is deleted once its post has been sent.
        await("the file is removed", () -> files.list((d, n) -> n.startsWith("501_adherenceV2_")).length == 0);
    }
}
