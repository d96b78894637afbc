package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import run.StartApp;
import stubs.host.HostRunner;

/**
 * A patient account signs in from the access-code screen's patient code (KNEE2024). The app keeps
 * a signed-in program in memory, so the sign-in that reaches Home runs last.
 */
@RunWith(HostRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileActivityTest {

    /** KNEE2024 is a patient-version code: the app asks for the account, then signs it in. */
    static Activity signIn(String username, String password) throws Exception {
        Activity screen = SignIn.withCode("KNEE2024");
        assertEquals(ProfileActivity.class, screen.getClass());
        ProfileActivity profile = (ProfileActivity) screen;
        profile.getUsernameField().setText(username);
        profile.getNewPasswordField().setText(password);
        profile.findViewById(R.id.button_sign_in).performClick();
        Intent next = StartApp.settle(profile);
        return next == null ? profile : StartApp.follow(next);
    }

    /** Signing out (as the idle timeout does) brings the patient back to the sign-in page. */
    @Test
    public void zPatientAccountSignsInToHomeAndSignsOutToTheSignInPage() throws Exception {
        Activity screen = signIn("dana.rivers@example.org", "Stretch2024");
        assertEquals(HomeActivity.class, screen.getClass());
        assertEquals("KNEE2024", PrefKey.CURRENT_ACCESS_CODE.getString());
        assertEquals("dana.rivers@example.org", PrefKey.PATIENT_USERNAME.getString());
        assertTrue(PrefKey.HAS_ACCOUNT.getBoolean());

        ((HomeActivity) screen).logout();
        assertTrue(screen.isFinishing());
        Intent next = StartApp.settle(screen);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        Activity screen = signIn("dana.rivers@example.org", "Wrong2024");
        assertEquals(ProfileActivity.class, screen.getClass());
        assertEquals(ProfilePage.LOGIN, ((ProfileActivity) screen).getCurrentPage());
        assertTrue(StartApp.texts(screen).contains(screen.getString(R.string.login_credentials_invalid)));
        assertTrue(screen.findViewById(R.id.button_sign_in).isEnabled());
    }

    @Test
    public void anExpiredPasswordOpensTheVerifyPage() throws Exception {
        Activity screen = signIn("morgan.hale@example.org", "Winter2023");
        assertEquals(ProfileActivity.class, screen.getClass());
        assertEquals(ProfilePage.PASSWORD_EXPIRED, ((ProfileActivity) screen).getCurrentPage());
        assertTrue(StartApp.texts(screen).contains(screen.getString(R.string.profile_password_expired)));
        assertEquals("", PrefKey.CURRENT_ACCESS_CODE.getString());
    }
}
