/*
 * Holds the state of an inactivity session: timing constants, last interaction and refresh times,
 * dialog texts and the warning dialog. startTimer creates a main-thread Handler and its runnable
 * on first use, records now as the last interaction, and re-posts the runnable to run at once.
 * stopTimer removes any pending run. Both methods and SessionDialogListener change this state
 * while holding the instance's lock.
 */
package com.telvetro.core.views;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.k0;

import com.google.android.gms.dynamite.g;
import com.telvetro.hep.go.activities.HepGoActivity;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class SessionTimer {
    // Time in MS
    public static final long SESSION_LENGTH_MS = 1000 * 60 * 30;

    public String sessionToken;
    public String dialogTitle;
    public String dialogMessage;
    public String positiveLabel;
    public String negativeLabel;

    // Time in MS
    public static final long WARNING_LEAD_MS = 1000 * 60 * 15;

    // Time in MS
    public static final long CHECK_INTERVAL_MS = 1000 * 10;

    // Time in MS
    public static final long IDLE_LIMIT_MS = 1000 * 60 * 5;

    public static final String logTag;

    public HepGoActivity activity;
    public Handler handler;
    public k0 timeoutRunnable;

    public String warningMessage;
    public AlertDialog warningDialog;

    public String logoutMessage;

    // Timings
    public long timerStart;
    public long lastRefreshTime;
    /**
     * Both times come from SystemClock.elapsedRealtime, which keeps counting during deep sleep and
     * ignores wall-clock changes.
     */
    public long lastInteractionTime;

    public int dialogState;

    public final void stopTimer() {
        synchronized (this) {
            LogInstrumentation.d(logTag, "STOPPED");
            // Null until the first startTimer, so a stop before any start only logs.
            if (this.handler != null) {
                this.handler.removeCallbacks(this.timeoutRunnable);
            }
        }
    }

    public final void startTimer() {
        synchronized (this) {
            this.lastInteractionTime = SystemClock.elapsedRealtime();
            if (this.handler == null) {
                LogInstrumentation.d(logTag, "START one time INIT");
                this.handler = new Handler(Looper.getMainLooper());
                this.timeoutRunnable = new k0(this, 24);
            } else {
                LogInstrumentation.d(logTag, "RE-START: " + this.lastInteractionTime);
            }

            // Removing first keeps at most one pending run of the runnable, however often
            // startTimer is called.
            this.handler.removeCallbacks(this.timeoutRunnable);
            this.handler.postDelayed(this.timeoutRunnable, 0);
        }
    }

    static {
        logTag = g.i0(SessionTimer.class.getSimpleName());
    }
}
