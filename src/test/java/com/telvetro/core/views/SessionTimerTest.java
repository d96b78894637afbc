/*
 * Robolectric test of the idle-session timeout, run on virtual time by advancing the paused main
 * looper. It starts after an access-code sign-in that lands on Home and tells dialogs apart by
 * checking which one was shown last.
 */
package com.telvetro.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.activities.AccessCodeActivity;
import com.telvetro.hep.go.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class SessionTimerTest {

    /**
     * Signed in and left alone, the app warns 5 minutes before the 30-minute idle limit; staying
     * signed in starts the idle time over, and a second warning left unanswered signs out to the
     * access-code screen.
     */
    @Test
    public void anIdleSessionWarnsAndThenLogsOut() throws Exception {
        Activity home = SignIn.withCode("LITE0002");
        assertEquals(HomeActivity.class, home.getClass());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // This is the latest dialog before the idle wait, so a new warning can be told apart from
        // it.
        Dialog before = ShadowDialog.getLatestDialog();

        // 24 minutes is just under the 25-minute warning point (30 minus 5), so any dialog now
        // must still be the earlier one or be closed.
        main.idleFor(Duration.ofMinutes(24));
        assertTrue(before == ShadowDialog.getLatestDialog() || !ShadowDialog.getLatestDialog().isShowing());
        main.idleFor(Duration.ofMinutes(1));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, warning);
        assertTrue(warning.isShowing());
        // The title view is looked up by its framework id name through getIdentifier.
        TextView title = warning.findViewById(home.getResources().getIdentifier("alertTitle", "id", home.getPackageName()));
        assertEquals(home.getString(R.string.timeout_dialog_title), title.getText().toString());

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.idle();
        assertFalse(warning.isShowing());
        // Counting from the restart, 24 minutes is again before the warning.
        main.idleFor(Duration.ofMinutes(24));
        assertFalse(home.isFinishing());

        // Two more minutes make 26 since the restart, past the 25-minute warning.
        main.idleFor(Duration.ofMinutes(2));
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(warning, second);
        assertTrue(second.isShowing());
        // Five unanswered minutes bring it to 31, past the 30-minute limit: the dialog closes and
        // Home finishes.
        main.idleFor(Duration.ofMinutes(5));
        assertFalse(second.isShowing());
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AccessCodeActivity.class.getName(), next.getComponent().getClassName());
    }
}
