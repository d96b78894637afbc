/*
 * Drives the rating survey from start to finish. It signs in, steps through Home's alert chain
 * until the rating prompt shows, and opens the survey from that prompt's button. It then casts a
 * score, two metric votes and a comment, and checks the JSON the backend recorded under
 * record_nps. A second test builds the survey directly to check the comment limit. waitFor polls
 * the main looper so that background loading and sends can finish before the asserts run.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class NpsActivityTest {

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each round, so it waits
     * about three seconds at most. The final assert fails the test if the condition never turned
     * true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Home offers the rating (LITE0002's episode asks for one); "rate" opens the survey. */
    static NpsActivity openFromHome() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        // Earlier alerts in Home's chain (tooltips) are passed over as the user closes them.
        for (int i = 0; i < 10 && home.getNpsAlertContainer().getVisibility() != View.VISIBLE; i++) {
            // Each call moves Home on to its next queued alert, and settle lets that land before
            // the visibility check runs again. The cap of 10 steps keeps a prompt that never
            // appears from looping forever.
            home.showNextAlert();
            StartApp.settle(home);
        }
        assertEquals(View.VISIBLE, home.getNpsAlertContainer().getVisibility());
        home.findViewById(R.id.nps_rate_clinic_button).performClick();
        Intent next = StartApp.settle(home);
        // The rate button must start the survey activity, and the prompt must hide itself once
        // tapped.
        assertEquals(NpsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, home.getNpsAlertContainer().getVisibility());
        // The survey is built from the intent Home produced, so it receives whatever extras Home
        // attached.
        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class, next).setup().get();
        // The metrics adapter may be set only after setup returns, so the test waits for it before
        // any caller reads its rows.
        waitFor(() -> nps.metricsList.getAdapter() != null);
        return nps;
    }

    @Test
    public void aRatingWithMetricVotesAndACommentReachesTheServer() throws Exception {
        NpsActivity nps = openFromHome();
        // The backend serves three metrics for this program, and Done stays disabled until a score
        // is picked.
        assertEquals(3, nps.metricsList.getAdapter().getCount());
        assertFalse(nps.doneButton.isEnabled());

        nps.findViewById(R.id.nps_rating_9).performClick();
        assertTrue(nps.doneButton.isEnabled());
        assertEquals(9, nps.selectedRating);
        // getView with a null convertView inflates a fresh row bound to that position, so its
        // thumb buttons vote on that metric.
        View first = nps.metricsList.getAdapter().getView(0, null, nps.metricsList);
        first.findViewById(R.id.nps_thumbs_up).performClick();
        View second = nps.metricsList.getAdapter().getView(1, null, nps.metricsList);
        second.findViewById(R.id.nps_thumbs_down).performClick();
        String comment = "Omar here: calf raise video, 2 speeds? Thanks!";
        nps.commentsBox.setText(comment);
        // The expected counter is 500 minus the comment length: this 46-character comment leaves
        // 454.
        assertTrue(StartApp.texts(nps).contains(nps.getString(R.string.nps_comment_chars_left, 500 - comment.length())));

        // Done closes the screen at once while the send completes in the background, hence the
        // wait below.
        nps.doneButton.performClick();
        assertTrue(nps.isFinishing());
        waitFor(() -> !HostRunner.backend.received("record_nps").isEmpty());
        JsonObject sent = HostRunner.backend.received("record_nps").get(0).getAsJsonObject();
        assertEquals(9, sent.get("score").getAsInt());
        assertEquals(comment, sent.get("feedback").getAsString());
        JsonObject votes = sent.getAsJsonObject("thumbs_up_and_down");
        // Votes go out as arrays of id objects: the first row's up vote yields id 1, and the
        // second row's down vote yields id 2.
        assertEquals("[{\"id\":1}]", votes.get("thumbs_up").toString());
        assertEquals("[{\"id\":2}]", votes.get("thumbs_down").toString());
    }

    @Test
    public void theCommentKeepsToFiveHundredCharacters() throws Exception {
        // The survey is built without an intent, so the text limit is checked with no sign-in or
        // metrics.
        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class).setup().get();
        nps.commentsBox.setText("x".repeat(501));
        // The 501 characters are cut to 500, and the counter then reads zero left.
        assertEquals(500, nps.commentsBox.getText().length());
        assertTrue(StartApp.texts(nps).contains(nps.getString(R.string.nps_comment_chars_left, 0)));
    }
}
