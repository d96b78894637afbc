/*
 * Drives the push-message service directly: a message of notification type 3 carrying an episode
 * id goes to onMessageReceived, and the test then inspects the latest dialog and the push data the
 * application holds. A message for episode 105 must show the switch-episode prompt and keep that
 * id. One for 104 must show no such prompt and leave the id at -1. A new token must be stored and
 * the saved registration id cleared. Screens from earlier tests are first removed from the
 * listeners, so only this test's Home reacts.
 */
package com.telvetro.hep.go.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.data.PushNotificationData;
import com.telvetro.hep.go.support.EventDispatcher;
import com.telvetro.hep.go.support.NotificationManager2;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import run.StartApp;
import stubs.host.HostRunner;

/** Pushes: a clinician message for another episode prompts to switch; the token is kept. */
@RunWith(HostRunner.class)
public class MbFirebaseMessagingServiceTest {

    /** Signs in with LITE0002; a later test of this JVM relaunches straight into Home. */
    static HomeActivity home() throws Exception {
        // Following the launcher intent yields either the first screen of the access-code flow or,
        // when an earlier test left a session, Home directly.
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        if (!(screen instanceof HomeActivity)) {
            screen = StartApp.typeAccessCode(StartApp.tapOnlyButton(screen), "LITE0002");
        }
        assertEquals(HomeActivity.class, screen.getClass());
        return (HomeActivity) screen;
    }

    /**
     * The screens of an earlier test of this JVM were never paused, so they still listen for
     * pushes (a device has one resumed screen listening); only this test's screens should.
     */
    @Before
    public void forgetScreensOfEarlierTests() {
        // Changes to the shared listener list are made under its own lock; every dispatcher whose
        // listener is an Activity is dropped and all other listeners stay.
        synchronized (NotificationManager2.listeners) {
            NotificationManager2.listeners.removeIf(d -> ((EventDispatcher) d).listener instanceof Activity);
        }
    }

    /**
     * The episode sits in a JSON string under the data key; idling the main looper lets the
     * listener show its dialog before the test reads it.
     */
    private static void push(long episodeId) {
        RemoteMessage message = new RemoteMessage.Builder("stand-in@fcm")
                .addData("notificationType", "3")
                .addData("data", "{\"episodeDetails\":{\"episodeId\":" + episodeId + "}}")
                .build();
        Robolectric.buildService(MbFirebaseMessagingService.class).get().onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushForAnotherEpisodeShowsTheSwitchPrompt() throws Exception {
        HomeActivity home = home();
        push(105);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.push_notification_new_message_different_episode),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertEquals(105L, HepApplication.Companion.getPushNotificationData().getEpisodeId());
    }

    @Test
    public void aPushForTheCurrentEpisodeIsDroppedWithoutAPrompt() throws Exception {
        // a prompt left pending by an earlier test of this JVM would show on the relaunch
        HepApplication.setPushNotificationForPromptToChangeEpisode(new PushNotificationData());
        HomeActivity home = home();
        push(104);
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView message = latest == null ? null : latest.findViewById(android.R.id.message);
        String prompt = home.getString(R.string.push_notification_new_message_different_episode);
        // The latest dialog may come from elsewhere, so the check only requires that no message
        // view carries the switch prompt's text.
        assertTrue(message == null || !prompt.contentEquals(message.getText()));
        assertEquals(-1L, HepApplication.Companion.getPushNotificationData().getEpisodeId());
    }

    @Test
    public void aNewTokenIsStoredAndTheOldRegistrationForgotten() {
        PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.setString("pn-old");
        Robolectric.buildService(MbFirebaseMessagingService.class).get().onNewToken("token-2");
        assertEquals("token-2", PrefKey.PUSH_NOTIFICATION_TOKEN.getString());
        assertEquals("", PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.getString());
    }
}
