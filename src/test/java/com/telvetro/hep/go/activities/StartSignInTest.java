/*
 * Covers the start of the app against the host-side backend: a valid and an invalid access code
 * entered through SignIn.withCode, and a version check that reports a hard upgrade. The backend's
 * version status is shared static state, so the @After method sets it back to "good" after every
 * test.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.support.AppStoreLauncher;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class StartSignInTest {
    @After
    public void versionBackToGood() {
        HostRunner.backend.setVersionStatus("good");
    }

    @Test
    public void aValidCodeSignsInAndHomeStartsWithItStored() throws Exception {
        Activity screen = SignIn.withCode("LITE0002");
        assertEquals(HomeActivity.class, screen.getClass());
        assertEquals("LITE0002", PrefKey.CURRENT_ACCESS_CODE.getString());
    }

    @Test
    public void aWrongCodeShowsTheError() throws Exception {
        Activity screen = SignIn.withCode("WRONG123");
        assertEquals(AccessCodeActivity.class, screen.getClass());
        assertTrue(StartApp.texts(screen).contains(screen.getString(com.telvetro.hep.go.R.string.label_access_code_invalid)));
        // A rejected code leaves the stored current code empty.
        assertEquals("", PrefKey.CURRENT_ACCESS_CODE.getString());
    }

    @Test
    public void aHardUpgradeStopsAtTheUpdateDialog() throws Exception {
        HostRunner.backend.setVersionStatus("hard_upgrade");
        // The flag is static, so it is cleared before the launch.
        AppStoreLauncher.storeOpened = false;
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        assertEquals(SplashActivity.class, screen.getClass());
        // The app stays on SplashActivity, and the most recent dialog Robolectric tracked must be
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(StartApp.texts(screen).isEmpty() || !screen.isFinishing());
    }
}
