/*
 * Handles clicks on the session warning dialog for a SessionTimer. Action 0 keeps the session
 * alive, and any other action ends it. Keeping it dismisses the dialog and resets the idle clock
 * under the timer's lock. When an activity is attached and the app is in the foreground, it also
 * asks the network manager to verify the session. Ending it dismisses the dialog, stops the timer
 * and logs out through the attached activity.
 */
package com.telvetro.core.views;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.activities.HepGoActivity;
import com.telvetro.hep.go.support.SessionVerifyCallback;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class SessionDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SessionTimer timer;

    public SessionDialogListener(SessionTimer timer, int action) {
        this.action = action;
        this.timer = timer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int resultCode) {
        switch (this.action) {
            case 0: {
                // Continue the session
                SessionTimer timer = this.timer;
                timer.warningDialog.dismiss();
                // Locks on the timer, the same monitor that startTimer and stopTimer hold.
                synchronized (timer) {
                    timer.lastInteractionTime = SystemClock.elapsedRealtime();
                }
                if (timer.activity != null) {
                    // Set even when the app is in the background and no verify call is made.
                    timer.lastRefreshTime = SystemClock.elapsedRealtime();
                    if (HepGoActivity.inForeground) {
                        HepApplication.networkManager.verifySession(new SessionVerifyCallback());
                    }
                }
                return;
            }

            default: {
                SessionTimer timer = this.timer;
                timer.warningDialog.dismiss();
                LogInstrumentation.d(SessionTimer.logTag, "stopAndLogout called");
                timer.stopTimer();
                // Unlike action 0, this path does not check activity for null before using it.
                timer.activity.logout();
            }
        }
    }
}
