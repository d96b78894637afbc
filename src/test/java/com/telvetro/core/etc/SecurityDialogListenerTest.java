/*
 * Robolectric test of the device-authentication recommendation after a patient signs in. It signs
 * in from the launcher with an access code, fills the profile form and taps sign-in, then presses
 * the dialog's positive button and checks where the app goes and which flags were written.
 */
package com.telvetro.core.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ProfileActivity;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class SecurityDialogListenerTest {

    /**
     * A patient signing in on a device with a screen lock is recommended device authentication;
     * enabling it turns it on and goes on to Home.
     */
    @Test
    public void enablingTheRecommendedDeviceAuthTurnsItOn() throws Exception {
        // A secure keyguard is the condition under which this recommendation is expected.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Activity screen = SignIn.withCode("KNEE2024");
        // This access code leads to the profile sign-in page rather than straight to Home.
        assertEquals(ProfileActivity.class, screen.getClass());
        ProfileActivity profile = (ProfileActivity) screen;
        profile.getUsernameField().setText("dana.rivers@example.org");
        profile.getNewPasswordField().setText("Stretch2024");
        profile.findViewById(R.id.button_sign_in).performClick();
        // Nothing starts while the dialog is up; Home waits for an answer.
        assertEquals(null, StartApp.settle(profile));

        AlertDialog recommend = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(recommend.isShowing());
        assertFalse(ProfileActivity.isDeviceAuthEnabled());
        recommend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = StartApp.settle(profile);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ProfileActivity.isDeviceAuthEnabled());
        // DEVICE_AUTH_PROMPT_AGAIN defaults to true, so reading false shows that accepting wrote
        // it.
        assertFalse(PrefKey.DEVICE_AUTH_PROMPT_AGAIN.getBoolean());
    }
}
