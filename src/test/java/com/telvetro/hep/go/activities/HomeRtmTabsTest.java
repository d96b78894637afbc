/*
 * Checks which rtm_interaction posts Home sends as the tabs change for KNEE2024's patient, by
 * reading each post as an interaction id and an episode id.
 */
package com.telvetro.hep.go.activities;

import static com.telvetro.hep.go.activities.HomeActivityTest.idle;
import static com.telvetro.hep.go.activities.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.telvetro.hep.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

import stubs.host.HostRunner;

/** KNEE2024's active episode 101 has RTM on: leaving for Resources or My Activity is logged. */
@RunWith(HostRunner.class)
public class HomeRtmTabsTest {
    @Test
    public void resourcesAndMyActivityLogAnRtmInteractionOncePerVisit() throws Exception {
        HomeActivity home = HomeEpisodeSelectorTest.signInPatient();
        home.findViewById(R.id.resources_button).performClick();
        idle();
        // The second Resources tap comes while that tab is already shown, so it is not a new
        // visit.
        home.findViewById(R.id.resources_button).performClick();
        home.findViewById(R.id.messages_button).performClick();
        idle();
        home.findViewById(R.id.my_activity_button).performClick();
        idle();
        waitFor(() -> interactions().size() == 2);
        // After two posts arrive, the short sleep and idle give any extra post time to arrive, so
        // the exact list below also proves there is no third.
        Thread.sleep(200);
        idle();
        assertEquals(List.of("10:101", "11:101"), interactions());
    }

    private static List<String> interactions() {
        // Each post becomes "interaction_id:episode_id", for example "10:101".
        return HostRunner.backend.received("rtm_interaction").stream().map(JsonElement::getAsJsonObject)
                .map(o -> o.get("interaction_id").getAsInt() + ":" + o.get("episode_id").getAsLong())
                .collect(Collectors.toList());
    }
}
