package com.telvetro.hep.go.activities;

import static com.telvetro.hep.go.activities.HomeActivityTest.exerciseNames;
import static com.telvetro.hep.go.activities.HomeActivityTest.idle;
import static com.telvetro.hep.go.activities.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import run.StartApp;
import stubs.host.HostRunner;

/** KNEE2024's patient has an active episode (101) and an archived one (102). */
@RunWith(HostRunner.class)
public class HomeEpisodeSelectorTest {
    @Test
    public void theEpisodeSelectorSwitchesEpisodes() throws Exception {
        HomeActivity home = signInPatient();
        waitFor(() -> exerciseNames(home).contains("Quad sets"));
        View selectEpisode = home.findViewById(R.id.selectEpisodeButton);
        assertEquals(View.VISIBLE, selectEpisode.getVisibility());
        selectEpisode.performClick();
        idle();
        assertEquals(View.VISIBLE, home.getSelectEpisodeContainer().getVisibility());
        RecyclerView archived = home.findViewById(R.id.mecArchivedListView);
        archived.measure(0, 0);
        archived.layout(0, 0, 1000, 1000);
        archived.getChildAt(0).performClick();
        assertEquals(102L, home.getProgramManager().getCurrentEpisode());
        waitFor(() -> exerciseNames(home).equals(Arrays.asList("Pelvic tilt")));
        assertEquals(View.GONE, home.getSelectEpisodeContainer().getVisibility());
        waitFor(() -> StartApp.texts(home).stream().anyMatch(t -> t.startsWith("Lower back")));
    }

    /** KNEE2024 is a patient program: the code leads to the account sign-in, then Home. */
    static HomeActivity signInPatient() throws Exception {
        Activity screen = SignIn.withCode("KNEE2024");
        assertEquals(ProfileActivity.class, screen.getClass());
        ((TextView) screen.findViewById(R.id.profile_username_field)).setText("dana.rivers@example.org");
        ((TextView) screen.findViewById(R.id.profile_password_field)).setText("Stretch2024");
        screen.findViewById(R.id.button_sign_in).performClick();
        Intent next = StartApp.settle(screen);
        assertNotNull(next);
        Activity home = StartApp.follow(next);
        assertEquals(HomeActivity.class, home.getClass());
        return (HomeActivity) home;
    }
}
