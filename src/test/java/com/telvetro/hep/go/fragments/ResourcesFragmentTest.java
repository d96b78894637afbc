/*
 * Opens the Resources tab for LITE0002 and checks the titles listed under pathologies and under
 * exercises. The exercises appear in the program's order, and each title is read from the row's
 * ex_desc text.
 */
package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ResourcesFragmentTest {
    @Test
    public void theTabListsTheProgramsExercisesAndHandouts() throws Exception {
        HomeActivity home = TabDriver.openResources("LITE0002");
        assertEquals(List.of("Knee osteoarthritis"), TabDriver.titles(home.findViewById(R.id.resources_pathologies_list)));
        assertEquals(List.of("Quad sets", "Heel slides", "Straight leg raise"),
                TabDriver.titles(home.findViewById(R.id.resources_exercises_list)));
    }
}
