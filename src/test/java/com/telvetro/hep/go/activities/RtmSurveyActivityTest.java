/*
 * Covers the remote-monitoring check-in survey. signInRtmPatient signs in a patient account and
 * reaches Home. alertTitled idles Home and answers or dismisses each start-up alert until the
 * wanted one shows, and started scans the intents Home launched for a class or action. The tests
 * answer the survey from Home's alert and directly by id, read the last rtm_survey post, and check
 * that a screen without a survey id closes itself. After each test, app state is reset to a fresh
 * install.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class RtmSurveyActivityTest {
    @After
    public void theNextTestStartsAsAFreshInstall() throws Exception {
        FreshInstall.next();
    }

    /**
     * Up to 300 rounds of looper idle plus a 10 ms sleep, then a final assert that fails if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * HIPS2024 is a patient program with remote monitoring, a check-in and a PRO survey due: the
     * code leads to the account sign-in, then Home.
     */
    public static HomeActivity signInRtmPatient() throws Exception {
        Activity screen = SignIn.withCode("HIPS2024");
        assertEquals(ProfileActivity.class, screen.getClass());
        ((TextView) screen.findViewById(R.id.profile_username_field)).setText("jo.lane@example.org");
        ((TextView) screen.findViewById(R.id.profile_password_field)).setText("Stretch2025");
        screen.findViewById(R.id.button_sign_in).performClick();
        // settle yields the intent the sign-in started and follow opens it; a good account must
        // land on Home.
        Activity home = StartApp.follow(StartApp.settle(screen));
        assertEquals(HomeActivity.class, home.getClass());
        return (HomeActivity) home;
    }

    /**
     * Goes through Home's start-up alerts as a user who answers "later" to each dialog and taps
     * away each tooltip, until the alert with the given title shows; returns it.
     */
    public static AlertDialog alertTitled(HomeActivity home, int title) throws Exception {
        String wanted = home.getString(title);
        int quiet = 0;
        // Up to 2000 rounds, each idling 10 ms of looper time and sleeping 5 ms of real time, so a
        // missing alert fails only after at least 10 seconds.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
            // Only the latest dialog is examined; an older one still open behind it is ignored.
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                // quiet counts rounds with no alert showing, and any showing alert resets it.
                quiet = 0;
                AlertDialog alert = (AlertDialog) d;
                TextView t = alert.findViewById(androidx.appcompat.R.id.alertTitle);
                if (t != null && wanted.contentEquals(t.getText())) return alert;
                // A visible negative button is the "later" answer. A dialog without one is
                // dismissed, and Home is asked for its next alert by hand.
                Button later = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (later != null && later.getVisibility() == View.VISIBLE) {
                    later.performClick();
                } else {
                    alert.dismiss();
                    home.showNextAlert();
                }
            } else if (++quiet == 150) {
                // nothing new on screen for a while: a tooltip waits for a tap
                quiet = 0;
                // After 150 quiet rounds, about 1.5 s of looper time, the loop assumes a tooltip
                // is waiting and advances Home's alert chain.
                home.showNextAlert();
            }
        }
        throw new AssertionError("no alert titled " + wanted);
    }

    /** The next screen Home started that matches, passing over others (e.g. onboarding). */
    public static Intent started(Activity from, String classOrAction) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity pops each started intent in order, so intents passed over here
        // are consumed and later calls will not see them.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            // A match is either the intent's action or, for explicit intents, its component class
            // name; the null check keeps implicit intents from throwing.
            if (classOrAction.equals(next.getAction())
                    || next.getComponent() != null && classOrAction.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("nothing started: " + classOrAction);
    }

    static JsonObject lastSent() {
        // get throws if nothing was received, so callers first wait for a new post.
        List<com.google.gson.JsonElement> sent = HostRunner.backend.received("rtm_survey");
        return sent.get(sent.size() - 1).getAsJsonObject();
    }

    @Test
    public void aCheckInFromHomesAlertWithProgressReachesTheServer() throws Exception {
        HomeActivity home = signInRtmPatient();
        AlertDialog alert = alertTitled(home, R.string.rtm_survey_title);
        // The positive button opens the survey for the due instance, which carries id 7015 for
        // this account.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = started(home, RtmSurveyActivity.class.getName());
        assertEquals(7015L, next.getLongExtra("RtmSurveyActivity.surveyId", 0));

        RtmSurveyActivity survey = Robolectric.buildActivity(RtmSurveyActivity.class, next).setup().get();
        // Picking "progress" alone leaves Submit off, because a star rating is also needed.
        survey.findViewById(R.id.rtm_survey_question_one_progress).performClick();
        assertFalse(survey.surveySubmit.isEnabled());
        survey.findViewById(R.id.survey_star_4).performClick();
        assertTrue(survey.surveySubmit.isEnabled());
        int before = HostRunner.backend.received("rtm_survey").size();
        survey.surveySubmit.performClick();
        assertTrue(survey.isFinishing());
        waitFor(() -> HostRunner.backend.received("rtm_survey").size() > before);
        JsonObject sent = lastSent();
        assertEquals(7015, sent.get("survey_instance_id").getAsLong());
        // Answer codes: "progress" is sent as q_1 = 2 and "no progress" as 1, and the star count
        // goes out as q_2.
        assertEquals(2, sent.get("q_1").getAsInt());
        assertEquals(4, sent.get("q_2").getAsInt());
        // q_3 carries the no-progress reason, so after a progress answer it must be absent or JSON
        // null.
        assertFalse(sent.has("q_3") && !sent.get("q_3").isJsonNull());
        // Once the answers are sent, the program manager's due survey is cleared to -1.
        assertEquals(-1L, home.getProgramManager().getRtmSurveyDue());
    }

    @Test
    public void noProgressNeedsAReasonAndSendsIt() throws Exception {
        SignIn.withCode("LITE0002");
        // Here the survey is opened straight by id, without Home's alert.
        RtmSurveyActivity survey = Robolectric.buildActivity(RtmSurveyActivity.class,
                new Intent().putExtra("RtmSurveyActivity.surveyId", 7001L)).setup().get();
        survey.findViewById(R.id.rtm_survey_question_one_no_progress).performClick();
        survey.findViewById(R.id.survey_star_2).performClick();
        // With "no progress" chosen, Submit waits for a reason as well as stars.
        assertFalse(survey.surveySubmit.isEnabled());
        ((ViewGroup) survey.findViewById(R.id.rtm_survey_no_progress_group)).getChildAt(2).performClick();
        // The third reason button (child index 2) enables Submit and is sent as q_3 = 3.
        assertTrue(survey.surveySubmit.isEnabled());
        int before = HostRunner.backend.received("rtm_survey").size();
        survey.surveySubmit.performClick();
        waitFor(() -> HostRunner.backend.received("rtm_survey").size() > before);
        JsonObject sent = lastSent();
        assertEquals(7001, sent.get("survey_instance_id").getAsLong());
        assertEquals(1, sent.get("q_1").getAsInt());
        assertEquals(2, sent.get("q_2").getAsInt());
        assertEquals(3, sent.get("q_3").getAsInt());
    }

    @Test
    public void withoutASurveyIdTheScreenCloses() {
        // There is no surveyId extra, so the screen finishes during setup.
        RtmSurveyActivity survey = Robolectric.buildActivity(RtmSurveyActivity.class).setup().get();
        assertTrue(survey.isFinishing());
    }
}
