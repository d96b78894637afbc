/*
 * Exercises reminders end to end through Robolectric's alarm and notification shadows. The
 * reminder screen is filled in and saved, and the last scheduled alarm is checked for type, time
 * and category. Firing its PendingIntent must reach AlarmReceiver and post notification 1 on the
 * reminder channel. The inactivity reminder is scheduled by writing its preference and announcing
 * REMINDERS_CHANGED. Its notification's single action must start the splash screen with the
 * quick-log action, and following each screen's next intent must end at QuickLogActivity.
 */
package com.telvetro.hep.go.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.QuickLogActivity;
import com.telvetro.hep.go.activities.ReminderActivity;
import com.telvetro.hep.go.activities.SplashActivity;
import com.telvetro.hep.go.receivers.AlarmReceiver;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import run.StartApp;
import stubs.host.HostRunner;

/** Reminders: saving schedules the alarm, the alarm posts the notification; the inactivity reminder. */
@RunWith(HostRunner.class)
public class ReminderManagerTest {

    /** Signs in with LITE0002; a later test of this JVM relaunches straight into Home. */
    static HomeActivity home() throws Exception {
        // The launcher intent leads either to the first access-code screen or, when a session
        // survives from an earlier test, straight to Home.
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        if (!(screen instanceof HomeActivity)) {
            screen = StartApp.typeAccessCode(StartApp.tapOnlyButton(screen), "LITE0002");
        }
        assertEquals(HomeActivity.class, screen.getClass());
        return (HomeActivity) screen;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The latest alarm set, after any cancels. */
    private static ShadowAlarmManager.ScheduledAlarm lastAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertTrue("no alarm scheduled", !scheduled.isEmpty());
        return scheduled.get(scheduled.size() - 1);
    }

    private static Intent broadcastOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The saved intent is the broadcast the alarm would send; every caller relies on its
        // target being AlarmReceiver.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The alarm fires as the system would: its broadcast reaches AlarmReceiver. */
    private static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers the broadcast, and idling the main looper lets the
        // receiver post its notification before it is looked up by id 1.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertNotNull("no notification posted", notification);
        assertEquals("ReminderManager.CHANNEL_ID", notification.getChannelId());
        return notification;
    }

    /**
     * On the first-reminder screen (nothing in the app starts it yet): a time an hour ago, today's
     * weekday and the one two days on kept (the other days tapped off), then Set reminder. The
     * reminder table outlives a test in this JVM, so every test saves this same reminder. Returns
     * when it is next due: today's time has passed, so in two days.
     */
    private static long saveReminderAnHourAgoTodayAndInTwoDays() {
        Calendar now = Calendar.getInstance();
        Calendar due = (Calendar) now.clone();
        // add rolls the date back when the hour crosses midnight; only the resulting hour and
        // minute are used for the picker.
        due.add(Calendar.HOUR_OF_DAY, -1);
        int hour = due.get(Calendar.HOUR_OF_DAY);
        int minute = due.get(Calendar.MINUTE);
        // Calendar numbers the week from 1 for Sunday to 7 for Saturday, so today runs from 0 to 6
        // and matches the view days_letter_(today + 1).
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;

        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        TimePicker picker = screen.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        for (int day = 0; day < 7; day++) {
            // Every day except today and the one two days later is tapped off; the modulo wraps
            // the week, so for Friday (5) the kept second day is Sunday (0).
            if (day != today && day != (today + 2) % 7) {
                screen.findViewById(screen.getResources().getIdentifier("days_letter_" + (day + 1), "id", screen.getPackageName()))
                        .performClick();
            }
        }
        ArrayList<View> set = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(set, screen.getString(R.string.settings_set_reminder), View.FIND_VIEWS_WITH_TEXT);
        set.get(0).performClick();
        assertTrue(screen.isFinishing());

        // The expected time is rebuilt from now with the picked hour and minute and zero seconds;
        // when that time has already passed, two days are added, landing on the second weekday
        // kept.
        due = (Calendar) now.clone();
        due.set(Calendar.HOUR_OF_DAY, hour);
        due.set(Calendar.MINUTE, minute);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        due.add(Calendar.DATE, due.before(now) ? 2 : 0);
        return due.getTimeInMillis();
    }

    @Test
    public void savingAReminderSchedulesTheNextMatchingDayAndTime() throws Exception {
        home();
        long due = saveReminderAnHourAgoTodayAndInTwoDays();
        ShadowAlarmManager.ScheduledAlarm alarm = lastAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(due, alarm.getTriggerAtMs(), 50);
        assertTrue(broadcastOf(alarm).hasCategory(ReminderManager.USUAL_CATEGORY));
        assertTrue(PrefKey.IS_SHOWN_FIRST_REMINDER.getBoolean());
    }

    @Test
    public void theAlarmPostsTheReminderThatOpensHome() throws Exception {
        home();
        saveReminderAnHourAgoTodayAndInTwoDays();
        Notification notification = fire(lastAlarm());
        assertEquals(app().getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(R.string.reminder_body), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theInactivityAlarmPostsTheQuickLogNotificationWhoseActionStartsAQuickLog() throws Exception {
        home();
        // what the settings switch "remind me if inactive" does
        long due = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        // The due time is one day ahead, 24 × 60 × 60 × 1000 = 86,400,000 ms from now; it is
        // stored before REMINDERS_CHANGED so the listeners find it when they reschedule.
        PrefKey.INACTIVE_REMINDERS.setLong(due);
        NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED);
        ShadowAlarmManager.ScheduledAlarm alarm = lastAlarm();
        assertEquals(due, alarm.getTriggerAtMs(), 1000);
        assertTrue(broadcastOf(alarm).hasCategory(ReminderManager.INACTIVE_CATEGORY));

        Notification notification = fire(alarm);
        assertEquals(app().getString(R.string.quick_log_notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Exactly one action is expected, and it is the quick-log action inspected below.
        assertEquals(1, notification.actions.length);
        assertEquals(app().getString(R.string.quick_log_notification_action), notification.actions[0].title.toString());
        // the next inactivity reminder is a day on
        assertEquals(System.currentTimeMillis() + 24L * 60 * 60 * 1000, PrefKey.INACTIVE_REMINDERS.getLong(), 5000);

        PendingIntent action = notification.actions[0].actionIntent;
        Intent quickLog = shadowOf(action).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), quickLog.getComponent().getClassName());
        assertEquals("QuickLogFromNotification", quickLog.getAction());
        // the launch it makes signs in again and goes on to the quick log
        Intent next = quickLog;
        // Each pass builds the screen the previous intent names, sets it up and takes whatever it
        // starts next; at most eight hops are tried before the final assertion decides.
        for (int i = 0; i < 8 && !next.getComponent().getClassName().equals(QuickLogActivity.class.getName()); i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(screen, next).setup().get();
            next = StartApp.settle(shown);
            // A screen that starts nothing would leave the chain stuck, so the run fails here and
            // names that screen.
            assertNotNull("nothing started after " + screen.getSimpleName(), next);
        }
        assertEquals(QuickLogActivity.class.getName(), next.getComponent().getClassName());
    }
}
