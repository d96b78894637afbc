/*
 * Signs in with EMPTY061, whose current episode 161 is active but has no program, and checks that
 * Home treats it as empty rather than archived. The program manager reports empty, active and not
 * archived. The screen shows the empty-program text but not the archived-episode label for "Hip".
 */
package com.telvetro.hep.go.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class EmptyProgramTest {
    @Test
    public void anActiveEpisodeWithoutAProgramIsShownAsEmptyNotArchived() throws Exception {
        Activity home = SignIn.withCode("EMPTY061");
        assertEquals(HomeActivity.class, home.getClass());
        ProgramManager pm = ProgramManager.getInstance(home);
        // Waits until the manager is online with no update running, so the episode state read
        // below is final.
        ProgramEpisodeTest.await(() -> pm.online() && !pm.isUpdateInProgress());
        StartApp.settle(home);
        assertEquals(161L, pm.getCurrentEpisode());
        assertTrue(pm.isEmpty());
        assertTrue(pm.isEpisodeActive());
        assertFalse(pm.isEpisodeArchived());
        assertTrue(StartApp.texts(home).toString(), StartApp.texts(home).contains(home.getString(R.string.login_empty_program)));
        assertFalse(StartApp.texts(home).contains(home.getString(R.string.mec_archive_episode_name, "Hip")));
    }
}
