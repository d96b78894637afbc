/*
 * Signs in with KNEE2024 through its account and switches from current episode 101 to the first
 * archived episode. It checks that the program manager reloads that episode's program, 502 with
 * one exercise, and stores episode 102 in preferences. The screen must then label the episode
 * archived, not empty. The await helper here is also used by the other tests in this package.
 */
package com.telvetro.hep.go.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvetro.hep.go.MediaFramework;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ProgramEpisodeTest {
    @Test
    public void switchingToTheArchivedEpisodeReloadsItsProgramAndShowsItArchivedNotEmpty() throws Exception {
        MediaFramework.videosLastFourSeconds("vid1001", "vid1002", "vid1003", "vid1101");
        Activity profile = SignIn.withCode("KNEE2024");
        ((TextView) profile.findViewById(R.id.profile_username_field)).setText("dana.rivers@example.org");
        ((TextView) profile.findViewById(R.id.profile_password_field)).setText("Stretch2024");
        profile.findViewById(R.id.button_sign_in).performClick();
        Activity home = StartApp.follow(StartApp.settle(profile));
        ProgramManager pm = ProgramManager.getInstance(home);
        // Waits for the exercises and for more than one episode, since the archived list is tapped
        // below.
        await(() -> pm.exercisesReady() && pm.haveMultipleEpisodes());
        assertEquals(101L, pm.getCurrentEpisode());
        assertEquals(3, pm.getAllExercises().size());
        assertEquals("Lower back", pm.getArchivedEpisodes().get(0).getEpisodeName());

        home.findViewById(R.id.selectEpisodeButton).performClick();
        StartApp.settle(home);
        ((ViewGroup) home.findViewById(R.id.mecArchivedListView)).getChildAt(0).performClick();
        // Waits on program id 502, because exercisesReady alone is already true from episode 101's
        // program.
        await(() -> pm.exercisesReady() && pm.getProgramId() == 502L);
        StartApp.settle(home);

        assertEquals(102L, pm.getCurrentEpisode());
        assertEquals(102L, PrefKey.CURRENT_EPISODE_ID.getLong());
        assertEquals(1, pm.getAllExercises().size());
        assertEquals("Pelvic tilt", pm.getAllExercises().get(0).name);
        assertTrue(pm.isEpisodeArchived());
        assertFalse(pm.isEmpty());
        assertTrue(StartApp.texts(home).toString(), StartApp.texts(home).contains(home.getString(R.string.mec_archive_episode_name, "Lower back")));
        assertFalse(StartApp.texts(home).contains(home.getString(R.string.login_empty_program)));
    }

    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms between checks, so about
     * five seconds. Unlike TabDriver.waitFor it never asserts, so callers check the outcome
     * themselves.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
