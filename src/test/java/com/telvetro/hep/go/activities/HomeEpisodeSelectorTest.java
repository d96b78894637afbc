/*
 * Tests patient programs that sign in through the account screen: switching to an archived episode
 * and the one-time tooltip at the episode button. signInPatient performs that sign-in, and
 * HomeRtmTabsTest uses it too. Each test ends by making the next one a fresh install, so the
 * second launch inside a single test is what checks the tooltip does not return.
 */
package com.telvetro.hep.go.activities;

import static com.telvetro.hep.go.activities.HomeActivityTest.exerciseNames;
import static com.telvetro.hep.go.activities.HomeActivityTest.idle;
import static com.telvetro.hep.go.activities.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.core.fragments.OnboardingTooltip;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.SignIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import run.StartApp;
import stubs.host.HostRunner;

/** KNEE2024's patient has an active episode (101) and an archived one (102). */
@RunWith(HostRunner.class)
public class HomeEpisodeSelectorTest {
    @After
    public void theNextTestStartsAsAFreshInstall() throws Exception {
        FreshInstall.next();
    }

    @Test
    public void theEpisodeSelectorSwitchesEpisodes() throws Exception {
        HomeActivity home = signInPatient();
        // Waits for the active episode's exercises, so that the switch below starts from a loaded
        // list.
        waitFor(() -> exerciseNames(home).contains("Quad sets"));
        View selectEpisode = home.findViewById(R.id.selectEpisodeButton);
        assertEquals(View.VISIBLE, selectEpisode.getVisibility());
        selectEpisode.performClick();
        idle();
        assertEquals(View.VISIBLE, home.getSelectEpisodeContainer().getVisibility());
        RecyclerView archived = home.findViewById(R.id.mecArchivedListView);
        // A list that has not been measured and laid out has no children, so it is laid out by
        // hand before its first row is clicked.
        archived.measure(0, 0);
        archived.layout(0, 0, 1000, 1000);
        archived.getChildAt(0).performClick();
        // The current episode is checked right after the click, before any idle, so the switch
        // takes effect during the click.
        assertEquals(102L, home.getProgramManager().getCurrentEpisode());
        // The list then reloads with the archived episode's only exercise, and the selector
        // closes.
        waitFor(() -> exerciseNames(home).equals(Arrays.asList("Pelvic tilt")));
        assertEquals(View.GONE, home.getSelectEpisodeContainer().getVisibility());
        waitFor(() -> StartApp.texts(home).stream().anyMatch(t -> t.startsWith("Lower back")));
    }

    /**
     * ANKL2025's patient has an active and an archived episode and no video visit waiting (which
     * would stop the start-up alerts): after the GO tooltip comes the one at the episode button,
     * once; a relaunch goes past it.
     */
    @Test
    public void theEpisodesTooltipShowsOnce() throws Exception {
        HomeActivity home = signInPatient("ANKL2025", "noor.ellis@example.org", "Stretch2026");
        waitFor(() -> home.getGoButtonTooltip() != null && home.getGoButtonTooltip().isVisible());
        // The episode tooltip comes after the Go tooltip, so the Go tooltip is tapped away first.
        home.getGoButtonTooltip().requireView().performClick();
        OnboardingTooltip tooltip = waitFor(() -> home.getOnboardingTooltip() != null
                && home.getOnboardingTooltip().isVisible() ? home.getOnboardingTooltip() : null);
        assertEquals(home.getString(R.string.mec_tooltip), tooltip.dialogText());
        tooltip.requireView().performClick();
        waitFor(() -> !tooltip.isAdded());
        // The session is still in memory, so launching again goes straight to a new Home.
        HomeActivity again = (HomeActivity) StartApp.follow(StartApp.launcherIntent());
        // Once Home has finished loading and the alert queue has no current alert, every alert has
        // had its turn, and the episode tooltip was not among them.
        waitFor(() -> again.finishedLoading && again.getInitAlertManager().current == null); // all had their turn
        assertNull(again.getOnboardingTooltip());
    }

    static HomeActivity signInPatient() throws Exception {
        return signInPatient("KNEE2024", "dana.rivers@example.org", "Stretch2024");
    }

    /** A patient program: the code leads to the account sign-in, then Home. */
    static HomeActivity signInPatient(String code, String user, String password) throws Exception {
        Activity screen = SignIn.withCode(code);
        // A patient code does not lead straight to Home; it first opens the profile screen for an
        // account sign-in.
        assertEquals(ProfileActivity.class, screen.getClass());
        ((TextView) screen.findViewById(R.id.profile_username_field)).setText(user);
        ((TextView) screen.findViewById(R.id.profile_password_field)).setText(password);
        screen.findViewById(R.id.button_sign_in).performClick();
        // settle returns the intent the sign-in starts, and follow opens that screen.
        Intent next = StartApp.settle(screen);
        assertNotNull(next);
        Activity home = StartApp.follow(next);
        assertEquals(HomeActivity.class, home.getClass());
        return (HomeActivity) home;
    }
}
