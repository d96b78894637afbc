/*
 * Opens a condition handout from Home's resources tab for the LITE0002 program and checks that the
 * pager shows its title. It then waits for the save_resource call that records the view and checks
 * that call's type, type id and program id.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.fragments.TabDriver;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class PathologyActivityTest {
    @Test
    public void aHandoutOpensAndItsViewReachesTheStandIn() throws Exception {
        HomeActivity home = TabDriver.openResources("LITE0002");
        Activity handout = TabDriver.openResource(home, R.id.resources_pathologies_list, "Knee osteoarthritis");
        assertEquals(PathologyActivity.class, handout.getClass());
        assertEquals("Knee osteoarthritis", TabDriver.pageTitle(handout.findViewById(R.id.pager)));
        // The view record is sent in the background, so the test polls until the backend has it.
        TabDriver.waitFor(() -> !HostRunner.backend.received("save_resource").isEmpty());
        JsonObject view = HostRunner.backend.received("save_resource").get(0).getAsJsonObject();
        assertEquals("pathology", view.get("type").getAsString());
        assertEquals(8001, view.get("type_id").getAsLong());
        assertEquals(501, view.get("program_id").getAsLong());
    }
}
