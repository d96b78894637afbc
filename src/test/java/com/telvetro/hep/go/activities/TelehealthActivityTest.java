/*
 * Exercises the video-visit flow under Robolectric against the host-side backend and the OpenTok
 * session classes. A patient signs in to reach Home, joins the meeting and passes the consent
 * screen. The test then connects a second Session as the clinician, which publishes video, sends
 * signals and records what it receives in three lists. Screens are chained by hand: started
 * intents are taken from the shadow activities, built with Robolectric, and their results
 * delivered back with receiveResult. Because the work is polled rather than awaited, waitFor and
 * idle step the main looper clock in 100 ms steps.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.model.TelehealthDisconnectReason;
import com.telvetro.hep.go.support.PatientAccountManager;
import com.telvetro.hep.go.support.TelehealthCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import run.StartApp;
import stubs.host.HostRunner;

/**
 * A video visit of Dana's meeting mtg-6001 (stand-in data), signed in with her patient account. The
 * test plays the clinician: its own Session in the meeting's stand-in session publishes and sends
 * signals.
 */
@RunWith(HostRunner.class)
public class TelehealthActivityTest {
    /**
     * Participant id placed in the state signal of the denied-consent test.
     */
    static final String DANA_ID = "0b6f1c52-4b7e-4d39-9a51-6a1f0c2d7e01";

    /**
     * Static so the static helpers can keep the controller; the refused-consent test uses it to
     * pause and resume the call screen.
     */
    static ActivityController<TelehealthActivity> callScreen;
    Session clinician;
    /**
     * Streams the clinician's session receives, filled by its listener; the patient's published
     * stream shows up here.
     */
    final List<Stream> clinicianSees = new ArrayList<>();
    /**
     * Streams the clinician's session sees dropped, used to confirm the patient's stream leaves
     * after hang-up.
     */
    final List<Stream> clinicianLost = new ArrayList<>();
    /**
     * Signals from connections other than the clinician's own, each stored as type, a space, then
     * data.
     */
    final List<String> clinicianHears = new ArrayList<>();

    @Before
    public void grantCameraAndMic() {
        // Camera and microphone are granted before any screen starts, so every test begins with
        // both held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void leaveTheMeeting() throws Exception {
        // Any active call is shut down and the looper idled, so the static active call does not
        // carry into the next test.
        if (TelehealthCall.getActiveCall() != null) {
            TelehealthCall.getActiveCall().shutdownSession(TelehealthDisconnectReason.USER_DISCONNECT);
            idle(10);
        }
        if (clinician != null) {
            clinician.disconnect();
        }
        // Resets the install state so each test starts from the beginning.
        FreshInstall.next();
    }

    @Test
    public void aMeetingShowsHomesBannerWhoseJoinOpensTheCall() throws Exception {
        HomeActivity home = home();
        // Dismisses the incoming-call dialog so the banner, not the dialog, is the way into the
        // call.
        clickDialog(home, DialogInterface.BUTTON_NEGATIVE); // "Not now"
        View banner = home.getExercisesFragment().telehealthBanner;
        // The banner appears on a later poll, so the looper is stepped until it is visible.
        waitFor(() -> banner.getVisibility() == View.VISIBLE); // the next poll
        assertTrue(StartApp.texts(home).contains(home.getString(R.string.home_telehealth_banner)));

        home.findViewById(R.id.telehealth_banner_join).performClick();
        Intent next = StartApp.settle(home);
        assertEquals(TelehealthActivity.class.getName(), next.getComponent().getClassName());
        // The call screen receives the meeting id as an extra.
        assertEquals("mtg-6001", next.getStringExtra("meeting_id"));
    }

    @Test
    public void consentWithARegionLeadsToTheCallWithTheClinicianAndChat() throws Exception {
        TelehealthActivity call = joinAndConsent(1);
        // Spinner position 1 is sent to the backend as locationId 1.
        assertEquals(1, lastConsent().get("locationId").getAsInt());
        // The waiting-room message stays up until the clinician publishes.
        assertEquals(View.VISIBLE, call.waitingRoomMessage.getVisibility());

        clinicianJoins();
        waitFor(() -> call.telehealthCall.getClinicianSubscriber() != null && call.waitingRoomMessage.getVisibility() == View.GONE);
        // The patient's stream reaches the clinician under the name Patient.
        assertEquals("Patient", clinicianSees.get(0).getName());
        // The clinician subscriber's view is placed as the first child of the subscriber
        // container.
        assertEquals(call.telehealthCall.getClinicianSubscriber().getView(), call.subscriberContainer.getChildAt(0));
        assertEquals(View.VISIBLE, call.telehealthChatButton.getVisibility());

        // A chat message is a msg signal whose JSON carries message and timestamp.
        clinician.sendSignal("msg", "{\"message\":\"How is the knee today?\",\"timestamp\":\"2024-01-09T15:05:00Z\"}");
        // The new-chat indicator shows before chat is opened.
        waitFor(() -> call.newChatIndicator.getVisibility() == View.VISIBLE);
        call.telehealthChatButton.performClick();
        idle(3);
        assertTrue(StartApp.texts(call).contains("How is the knee today?"));

        EditText input = call.findViewById(R.id.telehealthChatInput);
        input.setText("Much better");
        call.findViewById(R.id.telehealthChatSend).performClick();
        waitFor(() -> StartApp.texts(call).contains("Much better"));
        // The reply goes out as a signal that the clinician hears from the patient's connection.
        assertTrue(clinicianHears.get(clinicianHears.size() - 1).contains("Much better"));

        // After closing, the chat container is gone; reopening must still show the earlier
        // message.
        call.findViewById(R.id.telehealthChatClose).performClick(); // closed and opened again
        idle(1);
        assertEquals(View.GONE, call.chatFragmentContainer.getVisibility());
        call.telehealthChatButton.performClick();
        idle(1);
        assertTrue(StartApp.texts(call).contains("How is the knee today?"));
    }

    @Test
    public void aDeniedConsentIsRetriedWithAnotherRegion() throws Exception {
        TelehealthActivity call = joinAndConsent(1);
        clinicianJoins();
        // A state signal for the patient's participant id with state 15 leads the call to start
        // ConsentRetryActivity.
        clinician.sendSignal("state", "[{\"participantId\":\"" + DANA_ID + "\",\"state\":15}]");
        ShadowActivity.IntentForResult retryIntent = waitForStarted(call, ConsentRetryActivity.class);
        ConsentRetryActivity retry = Robolectric.buildActivity(ConsentRetryActivity.class, retryIntent.intent).setup().get();
        // The retry screen's texts are read only after its loading overlay hides.
        waitFor(() -> retry.consentLoadingOverlay.getVisibility() == View.GONE);
        assertEquals("Your provider cannot see you by video without your consent.", retry.deniedReasonText.getText().toString());
        assertEquals("Alex Chen, PT is not licensed to treat patients in Oregon.", retry.deniedSummary.getText().toString());

        clickText(retry, retry.getString(R.string.telehealth_consent_resubmit));
        // Only the result code goes back; no result intent is passed.
        shadowOf(call).receiveResult(retryIntent.intent, shadowOf(retry).getResultCode(), null);
        // The call opens the consent screen again, and this time position 2 is picked.
        consent(call, 2);
        assertEquals(2, lastConsent().get("locationId").getAsInt());
    }

    @Test
    public void refusingConsentEndsTheVisitWithoutASurvey() throws Exception {
        TelehealthActivity call = join();
        ShadowActivity.IntentForResult consentIntent = waitForStarted(call, ConsentActivity.class);
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent.intent).setup().get();
        // Counting leave requests first lets the wait detect the new one.
        int leftBefore = HostRunner.backend.received("leave").size();
        clickText(consent, consent.getString(R.string.label_cancel));
        shadowOf(call).receiveResult(consentIntent.intent, shadowOf(consent).getResultCode(), null);
        waitFor(() -> HostRunner.backend.received("leave").size() > leftBefore);
        assertNull(TelehealthCall.getActiveCall());
        // Drains every intent the call started and checks that none targets the survey screen.
        for (Intent started; (started = shadowOf(call).getNextStartedActivity()) != null; ) {
            assertTrue(!started.getComponent().getClassName().equals(TelehealthSurveyActivity.class.getName()));
        }
        // Pausing and resuming the call screen after the refusal makes it finish.
        callScreen.pause().resume(); // back on the call screen, it closes
        assertTrue(call.isFinishing());
    }

    @Test
    public void aSharedExerciseVideoPlaysInThePlayer() throws Exception {
        TelehealthActivity call = joinAndConsent(1);
        clinicianJoins();
        waitFor(() -> call.telehealthCall.getClinicianSubscriber() != null);
        // The video URL is built on the backend's base URL.
        String url = HostRunner.backend.url() + "media/vid1001.mp4";
        clinician.sendSignal("exercise", "{\"action\":0,\"videoUrl\":\"" + url + "\"}");
        // After the action 0 signal, the test waits for the player fragment and its ExoPlayer to
        // exist.
        waitFor(() -> call.getPlayerFragment() != null && call.getPlayerFragment().getExoPlayer() != null);
        clinician.sendSignal("exercise", "{\"action\":2}");
        // After the action 2 signal, the player is set to play when ready.
        waitFor(() -> call.getPlayerFragment().getExoPlayer().getPlayWhenReady());
        assertEquals(View.VISIBLE, call.sharedVideoLayout.getVisibility());
        assertEquals(url, call.getPlayerFragment().getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // While the video is shown, the clinician's view sits in the thumbnail container.
        assertEquals(call.telehealthCall.getClinicianSubscriber().getView(), call.clinicianThumbnailContainer.getChildAt(0));

        // An unmute for a player that was never muted leaves it audible.
        clinician.sendSignal("exercise", "{\"action\":5,\"isMuted\":false}");
        idle(2);
        // The volume stays at 1.0, full volume.
        assertEquals(1f, call.getPlayerFragment().getExoPlayer().getVolume(), 0f);
    }

    @Test
    public void hangingUpLeavesTheSessionAndTheSurveysStarsAndFeedbackAreSent() throws Exception {
        TelehealthActivity call = joinAndConsent(1);
        clinicianJoins();
        waitFor(() -> clinicianSees.size() == 1);
        ArrayList<View> hangup = new ArrayList<>();
        // The hang-up control is found by its content description, the ada_close string, and the
        // first match is clicked.
        call.getWindow().getDecorView().findViewsWithText(hangup,
                call.getString(R.string.ada_close), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int leftBefore = HostRunner.backend.received("leave").size();
        hangup.get(0).performClick();
        Intent next = StartApp.settle(call);
        assertEquals(TelehealthSurveyActivity.class.getName(), next.getComponent().getClassName());
        // The clinician losing the stream and the leave request both happen asynchronously, so the
        // test waits for both.
        waitFor(() -> clinicianLost.size() == 1 && HostRunner.backend.received("leave").size() > leftBefore);
        // The dropped stream is the same one the clinician saw first.
        assertEquals(clinicianSees.get(0), clinicianLost.get(0));
        assertTrue(call.isFinishing());

        TelehealthSurveyActivity survey = Robolectric.buildActivity(TelehealthSurveyActivity.class, next).setup().get();
        waitFor(() -> StartApp.texts(survey).contains("How would you rate the video quality?"));
        // Picking four stars brings up the feedback field, so the test waits for its id to exist.
        survey.findViewById(R.id.survey_star_4).performClick();
        waitFor(() -> survey.findViewById(R.id.surveyFeedbackEditText) != null);
        assertTrue(StartApp.texts(survey).contains("Anything else to tell us?"));
        ((EditText) survey.findViewById(R.id.surveyFeedbackEditText)).setText("Clear picture and sound");
        clickText(survey, survey.getString(R.string.telehealth_survey_submit));
        assertEquals(TelehealthSurveyDoneActivity.class.getName(), StartApp.settle(survey).getComponent().getClassName());

        waitFor(() -> !HostRunner.backend.received("telehealth_survey").isEmpty());
        JsonObject sent = HostRunner.backend.received("telehealth_survey").get(0).getAsJsonObject();
        // The survey posts as a single request with surveyId 77 and answers keyed by questionId:
        // question 1 holds the star count as the string "4", and question 2 holds the feedback
        // text.
        assertEquals(77, sent.get("surveyId").getAsInt());
        assertEquals("4", answer(sent, 1));
        assertEquals("Clear picture and sound", answer(sent, 2));
    }

    @Test
    public void aRoomLinkWhileSignedInSignsOutAndOpensThatRoomsVisit() throws Exception {
        home();
        roomVisitConnects();
        // Opening a room link while signed in leaves the patient account signed out.
        assertFalse(PatientAccountManager.getInstance().isLoggedIn);
    }

    @Test
    public void onAFreshInstallAnUnknownRoomsLinkShowsTheJoinErrorAndAKnownOneOpensItsVisit() throws Exception {
        // room-0000 matches no meeting, so the join fails with an AlertDialog showing the
        // unknown-join body.
        TelehealthActivity unknown = roomLink("room-0000");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(unknown.getString(R.string.telehealth_unknown_join_error_body), message.getText().toString());
        // The known room then connects on the same install.
        roomVisitConnects();
    }

    // ------------------------------------------------------------------ the user's steps

    /** Room 6001's link opens its meeting's call; after consent the clinician's video comes in. */
    void roomVisitConnects() throws Exception {
        TelehealthActivity call = roomLink("room-6001");
        consent(call, 1);
        // The room link resolves to meeting mtg-6001.
        assertEquals("mtg-6001", call.telehealthCall.getMeetingId());
        clinicianJoins();
        waitFor(() -> call.telehealthCall.getClinicianSubscriber() != null && call.waitingRoomMessage.getVisibility() == View.GONE);
    }

    /** The platform hands a room link to the activity the manifest routes it to; that opens the call screen. */
    static TelehealthActivity roomLink(String roomId) throws Exception {
        // The intent is built the way a browser sends a link, with the BROWSABLE category and the
        // NEW_TASK flag, so manifest resolution matches the link's intent filter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(HostRunner.backend.url() + "m/room/" + roomId))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The first activity the package manager resolves for the link is used, so the manifest
        // decides which class handles it.
        String splash = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name;
        // The resolved activity is built with the link, and settle yields the next intent, which
        // must target the call screen.
        Intent next = StartApp.settle(Robolectric.buildActivity(Class.forName(splash).asSubclass(Activity.class),
                link.setClassName(RuntimeEnvironment.getApplication(), splash)).setup().get());
        assertEquals(TelehealthActivity.class.getName(), next.getComponent().getClassName());
        // Kept in callScreen for later lifecycle calls.
        callScreen = Robolectric.buildActivity(TelehealthActivity.class, next).setup();
        return callScreen.get();
    }

    /** Dana signs in with her patient account and lands on Home, which finds her meeting. */
    static HomeActivity home() throws Exception {
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        // IntroActivity and AccessCodeActivity are each stepped through only when they are the
        // current screen; the access code then leads to the profile screen.
        if (screen instanceof IntroActivity) screen = StartApp.tapOnlyButton(screen);
        if (screen instanceof AccessCodeActivity) screen = StartApp.typeAccessCode(screen, "KNEE2024");
        ProfileActivity profile = (ProfileActivity) screen;
        profile.getUsernameField().setText("dana.rivers@example.org");
        profile.getNewPasswordField().setText("Stretch2024");
        profile.findViewById(R.id.button_sign_in).performClick();
        // settle gives the intent started by signing in, and follow turns it into Home.
        return (HomeActivity) StartApp.follow(StartApp.settle(profile));
    }

    /** Joins from Home's incoming-call dialog and opens the call screen. */
    static TelehealthActivity join() throws Exception {
        HomeActivity home = home();
        // The positive button of the incoming-call dialog joins the meeting.
        clickDialog(home, DialogInterface.BUTTON_POSITIVE);
        Intent intent = StartApp.settle(home);
        callScreen = Robolectric.buildActivity(TelehealthActivity.class, intent).setup();
        return callScreen.get();
    }

    /**
     * Joins from Home, then consents with the given spinner position.
     */
    static TelehealthActivity joinAndConsent(int region) throws Exception {
        TelehealthActivity call = join();
        consent(call, region);
        return call;
    }

    /** On the consent screen the call opens, picks the region at this position and confirms. */
    static void consent(TelehealthActivity call, int position) throws Exception {
        ShadowActivity.IntentForResult consentIntent = waitForStarted(call, ConsentActivity.class);
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent.intent).setup().get();
        // The spinner adapter is set once the regions load; three entries are expected, so
        // positions 0 to 2 are valid.
        waitFor(() -> consent.consentSpinner.getAdapter() != null);
        assertEquals(3, consent.consentSpinner.getAdapter().getCount());
        consent.consentSpinner.setSelection(position);
        idle(1);
        // Picking a region enables the confirm button.
        assertTrue(consent.confirmButton.isEnabled());
        consent.confirmButton.performClick();
        assertTrue(consent.isFinishing());
        // The consent request count is taken before the result is delivered, so the wait below
        // sees the new request.
        int before = HostRunner.backend.received("consent").size();
        shadowOf(call).receiveResult(consentIntent.intent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        waitFor(() -> HostRunner.backend.received("consent").size() > before);
    }

    /** The clinician connects to the meeting's session and publishes. */
    void clinicianJoins() throws Exception {
        // A second Session for the meeting's session id, built on the application context.
        clinician = new Session.Builder(RuntimeEnvironment.getApplication(), "stand-in-key", "stand-in-session-6001").build();
        clinician.setSessionListener(new Session.SessionListener() {
            // As soon as it connects, the session publishes a camera named Clinician, which gives
            // the patient a subscriber.
            public void onConnected(Session session) {
                Publisher camera = new Publisher.Builder(RuntimeEnvironment.getApplication()).build();
                camera.setName("Clinician");
                session.publish(camera);
            }

            public void onDisconnected(Session session) {
            }

            public void onStreamReceived(Session session, Stream stream) {
                clinicianSees.add(stream);
            }

            public void onStreamDropped(Session session, Stream stream) {
                clinicianLost.add(stream);
            }

            public void onError(Session session, OpentokError error) {
            }
        });
        clinician.setSignalListener((Session session, String type, String data, Connection connection) -> {
            // The sender's own signals come back on its own connection; they are skipped so the
            // list holds only the patient's signals.
            if (connection != session.getConnection()) clinicianHears.add(type + " " + data);
        });
        clinician.connect("clinician-token");
        // Two idle steps let the connect and publish callbacks run.
        idle(2);
    }

    // ------------------------------------------------------------------ helpers

    static String answer(JsonObject survey, int questionId) {
        // Returns the response of the answer whose questionId matches, as a string, or null when
        // none does.
        for (JsonElement a : survey.getAsJsonArray("answers")) {
            if (a.getAsJsonObject().get("questionId").getAsInt() == questionId) {
                return a.getAsJsonObject().get("response").getAsString();
            }
        }
        return null;
    }

    static JsonObject lastConsent() {
        // Returns the most recent consent request; get throws if none was received.
        List<JsonElement> all = HostRunner.backend.received("consent");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    static void clickDialog(Activity screen, int button) throws Exception {
        // Waits for a showing AlertDialog, clicks the given button, then runs one idle step.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(1);
    }

    static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Clicks the first view whose text matches; get throws when nothing matches.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static ShadowActivity.IntentForResult waitForStarted(Activity from, Class<?> screen) throws Exception {
        // A one-element array lets the lambda store the match.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each poll takes the next started-for-result intent, and intents for other screens
            // are discarded rather than kept.
            ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper (100 ms of clock per step) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of running due tasks, checking, and then advancing the clock by 100 ms,
        // which gives about 10 s of looper time before giving up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep lets work on other threads post back to the looper.
            Thread.sleep(10);
        }
        // A last check makes a timeout fail with a message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static void idle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // Each step advances 100 ms of looper time and sleeps 10 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
