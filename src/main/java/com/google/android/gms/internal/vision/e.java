package com.google.android.gms.internal.vision;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.activities.ActivityResponseCallback;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.support.DialogHandle;
import com.telvetro.hep.go.support.ReminderSurveyAlert;
import com.telvetro.hep.go.support.Syncable;
import com.telvetro.hep.go.support.TooltipAlert;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * App code kept under a library name. It has two roles, chosen by the constructor:
 * <ul>
 * <li>{@code e()} with {@link #host} set to the HomeActivity: the start-up alert queue. The alerts
 * run in the order of their ids (the incoming telehealth check, id 0, first). {@link #current} holds the
 * alert now shown; {@link #next()} dismisses it (unless it skipped itself) and hands out the next
 * one, or null at the end.</li>
 * <li>{@code e(host)}: the interactions worker. {@link #loadMonth(Calendar)} asks for the activity of the
 * host's episode in the calendar's month and hands the days to {@link Syncable#setItems}
 * (ActivityResponseCallback type 12).</li>
 * </ul>
 */
public class e {
    private static final String TAG = com.google.android.gms.dynamite.g.i0("AlertQueue");

    /**
     * The HomeActivity (alert queue) or the Syncable host (interactions worker).
     */
    public Object host;

    /**
     * The DialogHandle shown now, or null when the queue has not started (or was reset by
     * onPause/onConfigurationChanged, which makes the next call start over).
     */
    public Object current;

    private final List<DialogHandle> alerts = new ArrayList<>();

    public e() {
    }

    public e(Syncable host) {
        this.host = host;
    }

    /**
     * The alert after the one now shown, which is dismissed first unless it skipped itself; the
     * first alert when none is shown. Null once every alert has had its turn.
     */
    public DialogHandle next() {
        if (alerts.isEmpty()) {
            HomeActivity activity = (HomeActivity) host;
            alerts.add(new TooltipAlert(activity, 1));
            alerts.add(new androidx.media3.common.util.c(activity));
            alerts.add(new androidx.constraintlayout.core.motion.utils.f(activity));
            alerts.add(new TooltipAlert(activity, 0));
            alerts.add(new TooltipAlert(activity, 2));
            alerts.add(new ReminderSurveyAlert(activity, 1));
            alerts.add(new ReminderSurveyAlert(activity, 2));
            alerts.add(new TooltipAlert(activity, 3));
            alerts.add(new ReminderSurveyAlert(activity, 0));
            Collections.sort(alerts, new Comparator<DialogHandle>() {
                @Override
                public int compare(DialogHandle a, DialogHandle b) {
                    return Integer.compare(a.getId(), b.getId());
                }
            });
        }
        DialogHandle shown = (DialogHandle) current;
        int next = 0;
        if (shown != null) {
            // An alert that skips itself asks for the next one from within its own show(): it has
            // nothing on screen to dismiss.
            if (!java.util.Arrays.toString(new Throwable().getStackTrace()).contains(shown.getClass().getName() + ".show(")) {
                shown.dismiss();
            }
            next = alerts.indexOf(shown) + 1;
        }
        if (next >= alerts.size()) {
            LogInstrumentation.d(TAG, "no more alerts");
            current = null;
            return null;
        }
        DialogHandle handle = alerts.get(next);
        LogInstrumentation.d(TAG, "next alert: " + handle.getId());
        current = handle;
        return handle;
    }

    /**
     * Loads the host's interactions for the whole month the calendar shows.
     */
    public void loadMonth(Calendar month) {
        Calendar start = (Calendar) month.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        long episodeId = ((Syncable) host).getLastSyncTime();
        LogInstrumentation.d("IxWorker", "get interactions for episode " + episodeId);
        HepApplication.networkManager.getInteractionsByEpisodeId(episodeId, start.getTime(), end.getTime(),
                new ActivityResponseCallback(this, 12));
    }
}
