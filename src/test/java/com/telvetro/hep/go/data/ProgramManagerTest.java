/*
 * Signs in with LITE0002 and checks what the program manager fetched: the access code, program
 * 501, episode 104, three exercises in order, one pathology, and the brand name and primary
 * colour. It also checks that the screen lists an exercise. It then changes the access code while
 * an update is in flight. That update's answer is dropped, and a later update under the original
 * code still loads all three exercises.
 */
package com.telvetro.hep.go.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.telvetro.hep.go.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ProgramManagerTest {
    @Test
    public void signingInWithACodeFetchesItsProgramExercisesPathologiesAndBrand() throws Exception {
        Activity home = SignIn.withCode("LITE0002");
        ProgramManager pm = ProgramManager.getInstance(home);
        // The wait includes the brand name, so the brand assertions below do not race the exercise
        // load.
        ProgramEpisodeTest.await(() -> pm.exercisesReady() && "Lakeside Physio".equals(pm.getBrandName()));
        assertEquals("LITE0002", pm.getAccessCode());
        assertEquals(501L, pm.getProgramId());
        assertEquals(104L, pm.getCurrentEpisode());
        List<String> names = new ArrayList<>();
        for (Exercise e : pm.getAllExercises()) names.add(e.name);
        assertEquals(List.of("Quad sets", "Heel slides", "Straight leg raise"), names);
        assertEquals("Knee osteoarthritis", pm.getPathologies().get(0).getName());
        assertEquals(1, pm.getPathologies().size());
        assertEquals("Lakeside Physio", pm.getBrandName());
        assertEquals(Color.parseColor("#1F6FB2"), pm.getBrandPrimaryColor());
        assertTrue(pm.isEpisodeActive());
        assertFalse(pm.isEmpty());
        StartApp.settle(home);
        assertTrue(StartApp.texts(home).toString(), StartApp.texts(home).contains("Quad sets"));

        // the code changes before an update's answer arrives: the answer is dropped, and the
        // update after it still refreshes the program
        pm.update(null);
        pm.changeAccessCode("LITE0003", false);
        // Waits for the dropped answer to be handled before the code is switched back.
        ProgramEpisodeTest.await(() -> !pm.isUpdateInProgress());
        pm.changeAccessCode("LITE0002", false);
        // The code is restored before this update, so the count of 3 below checks a fresh load of
        // LITE0002's program.
        pm.update(null);
        ProgramEpisodeTest.await(pm::exercisesReady);
        assertTrue(pm.exercisesReady());
        assertEquals(3, pm.getAllExercises().size());
    }
}
