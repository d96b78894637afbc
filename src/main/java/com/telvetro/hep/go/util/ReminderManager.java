/*
 * Picks the next reminder to fire, schedules a single AlarmManager alarm for it, and shows the
 * matching notification when that alarm comes back as an app event. scheduleClosestReminder
 * compares the weekly exercise reminders from the active Reminder entries with the inactivity time
 * stored under PrefKey.INACTIVE_REMINDERS, then hands the sooner one to scheduleAlarm.
 * scheduleAlarm targets AlarmReceiver with a category that names the kind of alarm, and
 * AlarmReceiver turns that category into SHOW_SCHEDULED_REMINDER or SHOW_INACTIVITY_REMINDER.
 * onEvent then cancels the stored alarm, posts the notification and schedules again. The context
 * and alarmManager fields are read by these methods and must be assigned before they run.
 */
package com.telvetro.hep.go.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.dynamite.g;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.SplashActivity;
import com.telvetro.hep.go.data.table.Reminder;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.AppEventListener;
import com.telvetro.hep.go.support.PrefKey;
import com.telvetro.hep.go.receivers.AlarmReceiver;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ReminderManager implements AppEventListener {

    public static final String LOG_TAG = g.i0(ReminderManager.class.getSimpleName());

    /**
     * AlarmReceiver matches these category strings to tell the two alarm kinds apart. Categories
     * also take part in intent matching, so the two kinds get distinct PendingIntents.
     */
    public static final String USUAL_CATEGORY = ReminderManager.class.getName() + ".CATEGORY_SHOW_USUAL_NOTIFICATION";
    public static final String INACTIVE_CATEGORY = ReminderManager.class.getName() + ".CATEGORY_SHOW_IN_ACTIVE_NOTIFICATION";

    /**
     * Splits a millisecond count into whole days, hours, minutes and seconds and drops the
     * leftover milliseconds: 90061000 gives "1 days, 1 hours, 1 minutes, 1 seconds".
     */
    public static String formatDuration(long ms) {
        StringBuilder text = new StringBuilder();
        long days = ms / (24 * 60 * 60 * 1000);
        long daysms = ms % (24 * 60 * 60 * 1000);

        long hours = daysms / (60 * 60 * 1000);
        long hoursms = daysms % (60 * 60 * 1000);

        long minutes = hoursms / (60 * 1000);
        long minutesms = hoursms % (60 * 1000);

        long seconds = minutesms / (1000);

        text.append(days).append(" days, ");
        text.append(hours).append(" hours, ");
        text.append(minutes).append(" minutes, ");
        text.append(seconds).append(" seconds");
        return text.toString();
    }

    public Context context;
    public AlarmManager alarmManager;
    public PendingIntent pendingIntent;

    /**
     * Android 12 and later can deny exact alarms, so on those versions the answer comes from
     * canScheduleExactAlarms; older versions always allow them.
     */
    public final boolean isExactAlarmAllowed() {
        boolean alarmPermissionsAllowed;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmPermissionsAllowed = alarmManager.canScheduleExactAlarms();
        } else {
            alarmPermissionsAllowed = true;
        }
        LogInstrumentation.d(LOG_TAG, "alarmPermissionsAllowed: " + alarmPermissionsAllowed);

        return alarmPermissionsAllowed;
    }

    public final void scheduleAlarm(Context context, long reminderOffSetMillis, String category) {
        AlarmManager alarmManager = this.alarmManager;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(category);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for an equal intent, so
        // scheduling the same category again replaces its earlier alarm. The result is kept in the
        // field so onEvent can cancel it.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Both branches fire at now plus the offset on the wall clock and wake the device. Without
        // exact-alarm permission, the system may deliver the plain set alarm later than requested.
        if(isExactAlarmAllowed()) {
            LogInstrumentation.d(LOG_TAG, "prepareReminder: call setExact to set exact time alarm");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reminderOffSetMillis, pendingIntent);
        } else {
            LogInstrumentation.d(LOG_TAG, "prepareReminder: exact time alarm not allowed, just set alarm");
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reminderOffSetMillis, pendingIntent);
        }
    }

    public final void scheduleClosestReminder() {
        long offset = 0;
        Context context = this.context;
        LogInstrumentation.d(LOG_TAG, "Set closest reminder");
        long currentTimeMillis = System.currentTimeMillis();
        // The preference holds an absolute time in milliseconds for the next inactivity reminder,
        // with 0 meaning none is set.
        PrefKey reminderKey = PrefKey.INACTIVE_REMINDERS;
        if(reminderKey.getLong() != 0) {
            offset = reminderKey.getLong() - currentTimeMillis;
            LogInstrumentation.d(LOG_TAG, "inactivityReminder is Active: offset millis=" + offset);
            // If the inactivity time has already passed, the alarm fires at once and the weekly
            // search is skipped.
            if( offset < 0 ) {
                LogInstrumentation.d(LOG_TAG, "prepare Inactivity reminder for NOW");
                scheduleAlarm(context, 0, INACTIVE_CATEGORY);
                return;
            }
        }

        LogInstrumentation.d(LOG_TAG, "Looking for closest reminder");

        // Integer.MAX_VALUE milliseconds, about 24.8 days, is larger than any weekly offset (at
        // most 7 days), so the first positive candidate replaces it.
        long closestOffset = Integer.MAX_VALUE;
        long instant = currentTimeMillis;

        Reminder reminder = new Reminder();
        List<Reminder> reminders = reminder.getAllActiveReminder();
        // The search runs when either source exists; with no inactivity time and no active
        // reminders, nothing is scheduled.
        if(reminderKey.getLong() != 0 || reminders.size() != 0) {
            for (Reminder i : reminders) {
                for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
                    if (i.isActiveDay(dayOfWeek)) {

                        int hours = i.hours;
                        int minutes = i.minutes;

                        Calendar calendar = Calendar.getInstance();
                        instant = currentTimeMillis;
                        calendar.setTimeInMillis(instant);
                        calendar.setTimeZone(TimeZone.getDefault());
                        // Moves the calendar to this dayOfWeek within the current week at the
                        // reminder's hour and minute. Calendar numbers Sunday as 1, hence
                        // dayOfWeek + 1.
                        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
                        calendar.set(Calendar.HOUR_OF_DAY, hours);
                        calendar.set(Calendar.MINUTE, minutes);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        long instant2 = calendar.getTimeInMillis();
                        // a time already passed this week fires next week
                        long reminderMillis = instant2 < instant ? instant2 + (7L * 24 * 60 * 60 * 1000) : instant2;

                        // Example: if it is now Wednesday 10:00, a Monday 09:00 reminder falls
                        // earlier this week, moves to next Monday and gives an offset of 4 days 23
                        // hours. A time equal to now gives an offset of 0, which the check below
                        // skips.
                        long reminderOffset = reminderMillis - instant;
                        if (reminderOffset > 0 && reminderOffset < closestOffset) {
                            closestOffset = reminderOffset;

                            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            LogInstrumentation.d(LOG_TAG, "reminderTime = " + outputFormat.format(new Date(reminderMillis)) + " Now = " + outputFormat.format(new Date(instant)));
                            LogInstrumentation.d(LOG_TAG, "reminderTime = " + reminderMillis + " currentTimeMillis = " + System.currentTimeMillis());
                        }
                    }
                }
            }

            // offset still holds the inactivity time minus now from the start of the method. The
            // inactivity alarm wins only when it is set and strictly sooner; on a tie, the
            // exercise reminder is scheduled, and only this one alarm is requested per call.
            if (PrefKey.INACTIVE_REMINDERS.getLong() != 0 && offset < closestOffset) {
                LogInstrumentation.d(LOG_TAG, "prepare Inactivity reminder for offset:" + formatDuration(offset));
                scheduleAlarm(context, offset, INACTIVE_CATEGORY);
            } else {
                LogInstrumentation.d(LOG_TAG, "prepare Exercise reminder for:" + formatDuration(closestOffset));
                scheduleAlarm(context, closestOffset, USUAL_CATEGORY);
            }
        } else {
            LogInstrumentation.d(LOG_TAG, "no reminders and inactivity disabled");
        }
    }

    @Override
    public final void onEvent(AppEvent appEvent) {
        Context context = this.context;
        AlarmManager alarmManager = this.alarmManager;
        // Only these three events are handled; REMINDERS_CHANGED skips the notifications and just
        // cancels and reschedules.
        if (appEvent.equals(AppEvent.SHOW_SCHEDULED_REMINDER) || appEvent.equals(AppEvent.SHOW_INACTIVITY_REMINDER) || appEvent.equals(AppEvent.REMINDERS_CHANGED)) {
            LogInstrumentation.d(LOG_TAG, "notify: this is for us=" + appEvent.name());
            // Cancels the alarm tied to the stored PendingIntent before a new one is scheduled.
            // Both fields may be null before the first schedule, which is why they are checked.
            if (alarmManager != null && pendingIntent != null) {
                LogInstrumentation.d(LOG_TAG, "Cancel the last reminder");
                alarmManager.cancel(pendingIntent);
            }

            if (appEvent.equals(AppEvent.SHOW_INACTIVITY_REMINDER)) {
                // Pushes the next inactivity time 24 hours ahead before rescheduling. Without
                // this, the stored time, now in the past, would make scheduleClosestReminder fire
                // the inactivity alarm again at once.
                long deferTime = 24 * 60 * 60 * 1000;
                long nextReminder = System.currentTimeMillis() + deferTime;
                PrefKey.INACTIVE_REMINDERS.setLong(nextReminder);
                LogInstrumentation.d(LOG_TAG, "notify: do inactivity reminder");
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The quick-log action opens SplashActivity in a fresh task with the
                // QuickLogFromNotification action.
                Intent quickLogIntent = new Intent(context, SplashActivity.class);
                quickLogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK );
                quickLogIntent.setAction("QuickLogFromNotification");
                PendingIntent pendingQuickLogIntent = PendingIntent.getActivity(context, 0, quickLogIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_pencil, context.getString(R.string.quick_log_notification_action), pendingQuickLogIntent);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ReminderManager.CHANNEL_ID");

                builder.setSmallIcon(R.drawable.ic_2x_alarm_white100);

                builder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.ic_launcher));


                builder.setContentTitle(context.getString(R.string.quick_log_notification_title));

                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);


                builder.setContentText(context.getString(R.string.quick_log_notification_body));

                builder.addAction(action);

                Intent actionIntent = new Intent(context, HomeActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // This reassigns the pendingIntent field to the activity intent;
                // scheduleClosestReminder at the end overwrites it again whenever it schedules an
                // alarm.
                pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                // Both kinds of reminder use notification id 1, so a new reminder replaces any one
                // still shown.
                manager.notify(1, builder.build());

            } else if (appEvent.equals(AppEvent.SHOW_SCHEDULED_REMINDER)) {
                LogInstrumentation.d(LOG_TAG, "notify: do exercise reminder");
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ReminderManager.CHANNEL_ID");


                builder.setSmallIcon(R.drawable.ic_2x_alarm_white100);
                builder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);

                builder.setContentText(context.getString(R.string.reminder_body));

                Intent actionIntent = new Intent(context, HomeActivity.class);
                //***FLAG_ACTIVITY_CLEAR_TOP Ensure only 1 instance of the activity (root of the task) remains
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);

                manager.notify(1, builder.build());
            }

            // Runs for all three handled events and picks the next alarm after the cancel above.
            scheduleClosestReminder();
        } else {
            LogInstrumentation.d(LOG_TAG, "notify: ignore=" + appEvent.name());
        }


    }

}
