/*
 * Drives sign-in through a clinic's web sign-in page end to end under Robolectric. An access code
 * typed on the access-code screen routes to SsoWebViewActivity, whose WebViewClient is fed URLs by
 * hand. The result it finishes with is passed back to the access-code screen, which then moves on
 * to Home. Along the way the test checks the page path in the intent extra, the URL the WebView
 * loads, that an intermediate URL leaves the screen open, and what is stored in preferences at the
 * end.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class SsoWebViewActivityTest {

    /**
     * SSOCARE1 belongs to an SSO clinic: the app opens the clinic's sign-in page; when it
     * redirects (past the pages without one) to a URL with the patient's sso_uuid the app signs in
     * with it and lands on Home.
     */
    @Test
    public void anSsoUuidSignsIn() throws Exception {
        // Follows the launcher intent through the start screens and taps the single button; the
        // cast below relies on this landing on AccessCodeActivity.
        Activity access = StartApp.tapOnlyButton(StartApp.follow(StartApp.launcherIntent()));
        ViewGroup tokens = access.findViewById(R.id.tokens);
        // Fills the first eight token fields with one character each, so the code must be exactly
        // eight characters or charAt throws.
        for (int i = 0; i < 8; i++) ((TextView) tokens.getChildAt(i)).setText(String.valueOf("SSOCARE1".charAt(i)));
        ((AccessCodeActivity) access).onVerifyAccessCode(tokens);
        // The intent settle returns is the one the access-code screen started, and it is expected
        // to target the web sign-in screen.
        Intent web = StartApp.settle(access);
        assertEquals(SsoWebViewActivity.class.getName(), web.getComponent().getClassName());
        String page = web.getStringExtra("com.telvetro.hep.go.activities.SsoWebViewActivity.webview_path");
        assertTrue(page, page.endsWith("sso/login?source=android_sso"));

        SsoWebViewActivity sso = Robolectric.buildActivity(SsoWebViewActivity.class, web).setup().get();
        WebView view = sso.webView;
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // A URL on the idp path is not overridden and does not finish the screen, so pages without
        // an sso_uuid keep the sign-in open.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.replace("sso/login", "sso/idp")));
        assertFalse(sso.isFinishing());
        // The done URL carries the uuid as its last path segment; after it the activity is
        // finishing.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.replace("sso/login?source=android_sso", "sso/done/sso_uuid/sso-2b9e5f10"));
        assertTrue(sso.isFinishing());

        // The result code and intent the web screen set are handed to the access-code screen by
        // hand, as if its started activity had returned.
        shadowOf(access).receiveResult(web, shadowOf(sso).getResultCode(), shadowOf(sso).getResultIntent());
        Intent home = StartApp.settle(access);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Both the uuid taken from the URL and the typed code end up in preferences.
        assertEquals("sso-2b9e5f10", PrefKey.SSO_UUID.getString());
        assertEquals("SSOCARE1", PrefKey.CURRENT_ACCESS_CODE.getString());
    }
}
