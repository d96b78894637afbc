/*
 * Checks that the program load still ends when one video's length cannot be read. Only vid1001 and
 * vid1002 get four-second lengths, so the third exercise, Straight leg raise, is left without a
 * video. No vid1003 record or encrypted file may exist, while the other two videos stay.
 */
package com.telvetro.hep.go.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.telvetro.hep.go.MediaFramework;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.ProgramManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.io.File;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ProgramResourceLoaderRetryTest {
    @Test
    public void aVideoWhoseLengthCannotBeReadLeavesItsExerciseWithoutVideoAndTheLoadStillEnds() throws Exception {
        MediaFramework.videosLastFourSeconds("vid1001", "vid1002");
        Activity home = SignIn.withCode("LITE0002");
        ProgramManager pm = ProgramManager.getInstance(home);
        // Pumps the main looper for up to about five seconds until ProgramManager reports its
        // exercises ready; the assertion after the loop fails if the load never ends.
        for (int i = 0; i < 500 && !pm.exercisesReady(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(pm.exercisesReady());
        Exercise raise = pm.getAllExercises().get(2);
        assertEquals("Straight leg raise", raise.name);
        assertFalse(raise.hasVideo());
        assertNull(pm.getVideoByToken("vid1003"));
        assertFalse(new File(MediaFramework.videoFolder(), "vid1003-enc").exists());
        assertEquals(2, pm.getVideoExercises().size());
        assertTrue(new File(MediaFramework.videoFolder(), "vid1002-enc").isFile());
    }
}
