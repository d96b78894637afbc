/*
 * Receives the broadcast that ReminderManager schedules with AlarmManager and turns the alarm's
 * intent category into an app event. The inactivity category raises SHOW_INACTIVITY_REMINDER, the
 * usual category raises SHOW_SCHEDULED_REMINDER, and any other intent raises nothing.
 */
package com.telvetro.hep.go.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;
import com.telvetro.hep.go.util.ReminderManager;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU awake while the event is dispatched, and it is
        // released once the dispatch returns.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "examplecare:alarm_tag");
        wakeLock.acquire();

        if (intent != null && intent.hasCategory(ReminderManager.INACTIVE_CATEGORY)) {
          NotificationManager2.notifyListeners(AppEvent.SHOW_INACTIVITY_REMINDER);
        } else if (intent != null && intent.hasCategory(ReminderManager.USUAL_CATEGORY)) {
          NotificationManager2.notifyListeners(AppEvent.SHOW_SCHEDULED_REMINDER);
        }
        wakeLock.release();

    }

}
