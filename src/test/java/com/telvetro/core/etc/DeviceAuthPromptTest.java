/*
 * Robolectric tests of the device-authentication prompt at app start. The @Before step makes the
 * keyguard report a screen lock, lets the biometric manager authenticate, and stores a patient's
 * access code, account flags and encrypted credentials through PrefKey. Each test then launches
 * ProfileActivity in a new, cleared task. It uses StartApp.settle, which returns the next started
 * activity's intent or null, to see where the screen goes.
 */
package com.telvetro.core.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ProfileActivity;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import run.StartApp;
import stubs.host.HostRunner;

/**
 * A patient's start screen (the sign-in page the app returns patients to) on a device with a
 * screen lock and a biometric, with what an earlier sign-in left stored.
 */
@RunWith(HostRunner.class)
public class DeviceAuthPromptTest {

    @Before
    public void aSecureDeviceAndAStoredAccount() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        PrefKey.CURRENT_ACCESS_CODE.setString("KNEE2024");
        PrefKey.IS_PATIENT.setBoolean(true);
        PrefKey.HAS_ACCOUNT.setBoolean(true);
        // Both credentials are encrypted keys, so they go through the key store rather than the
        // plain preferences.
        PrefKey.PATIENT_USERNAME.setString("dana.rivers@example.org");
        PrefKey.PATIENT_PASSWORD.setString("Stretch2024");
    }

    static ProfileActivity startScreen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setup() takes the activity through create, start, resume and visible, so any prompt is
        // already up when it returns.
        return Robolectric.buildActivity(ProfileActivity.class, start).setup().get();
    }

    @Test
    public void deviceAuthGatesTheStartWhenEnabled() throws Exception {
        // The flag is stored as an int equal to ProfileActivity.DEVICE_AUTH_USER_TYPE, not through
        // setBoolean.
        PrefKey.DEVICE_AUTH_ENABLED.setInt(ProfileActivity.DEVICE_AUTH_USER_TYPE);
        ProfileActivity screen = startScreen();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // While the prompt waits, the screen starts no activity.
        assertNull(StartApp.settle(screen));

        // An unrecognised fingerprint leaves the prompt up for another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertNull(StartApp.settle(screen));
        assertTrue(screen.getShowingDeviceAuth());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent next = StartApp.settle(screen);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Passing the prompt leaves the stored access code unchanged.
        assertEquals("KNEE2024", PrefKey.CURRENT_ACCESS_CODE.getString());
    }

    @Test
    public void withoutDeviceAuthTheSignInPageWaitsForThePatient() throws Exception {
        ProfileActivity screen = startScreen();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(StartApp.settle(screen));
        // The username field is filled in from the stored, encrypted username.
        assertEquals("dana.rivers@example.org", screen.getUsernameField().getText().toString());
    }
}
