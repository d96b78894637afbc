/*
 * Walks the Home start-up alerts for a fresh LITE0002 sign-in in order. First comes the
 * communication-preferences dialog, whose submit stays off until an answer is given and which
 * posts the choice. Then comes the Go button tooltip, and only after that is tapped does the NPS
 * alert show.
 */
package com.telvetro.hep.go.activities;

import static com.telvetro.hep.go.activities.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.fragments.GoButtonOnboardingTooltip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.HostRunner;

/** The start-up alerts of Home, one after another, for LITE0002 (no preferences yet, NPS due). */
@RunWith(HostRunner.class)
public class HomeAlertQueueTest {
    @Test
    public void theAlertQueueShowsItsDialogsInTurn() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        Dialog prefs = waitFor(() -> {
            // The latest dialog may be an earlier one, so only a showing dialog that has the yes
            // option counts.
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.comm_prefs_yes) != null ? d : null;
        });
        View submit = prefs.findViewById(R.id.comm_prefs_submit);
        assertFalse(submit.isEnabled());
        prefs.findViewById(R.id.comm_prefs_yes).performClick();
        // After yes and one tap on the text option, the choice sent has text off and email on.
        prefs.findViewById(R.id.comm_prefs_text).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertFalse(prefs.isShowing());
        // Waits for the first communication_preference post and reads the object nested under the
        // same key.
        JsonObject sent = HomeActivityTest.<JsonElement>waitFor(() -> HostRunner.backend.received("communication_preference")
                .stream().findFirst().orElse(null)).getAsJsonObject().getAsJsonObject("communication_preference");
        assertFalse(sent.get("text").getAsBoolean());
        assertTrue(sent.get("email").getAsBoolean());
        GoButtonOnboardingTooltip tooltip = waitFor(() -> home.getGoButtonTooltip() != null
                && home.getGoButtonTooltip().isVisible() ? home.getGoButtonTooltip() : null);
        View nps = home.findViewById(R.id.nps_alert_container);
        // The NPS alert stays hidden while the tooltip is up; tapping the tooltip lets the queue
        // move on.
        assertEquals(View.GONE, nps.getVisibility());
        tooltip.requireView().performClick();
        waitFor(() -> nps.getVisibility() == View.VISIBLE);
    }
}
