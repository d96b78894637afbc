/*
 * Screen for setting a reminder. onCreate shows a time picker in the device's 12 or 24 hour style
 * and seven day views, all preselected and tinted with the brand color. Day taps toggle through
 * tintDayView. onSetReminder either asks for notifications to be enabled, or saves a Reminder for
 * the chosen time and days, announces REMINDERS_CHANGED and closes. Closing goes through the
 * overridden finish, which records that the first reminder screen was shown.
 */
package com.telvetro.hep.go.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.data.table.Reminder;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;
import com.telvetro.hep.go.support.PrefKey;
import com.telvetro.hep.go.util.DayUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public class ReminderActivity extends HepGoObserverActivity {

    public TimePicker timePicker;
    public ProgramManager programManager;

    @Override
    public final void finish() {
        // Both Not now and a saved reminder end here, so the flag is set whichever the user chose.
        PrefKey.IS_SHOWN_FIRST_REMINDER.setBoolean(true);
        super.finish();
    }

    @Override
    public final void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.activity_reminder);
        setEdgeToEdgePadding(findViewById(R.id.content_root));

        // Set the status bar color
        int color = androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary);
        Window window = getWindow();

        // First must clear FLAG_TRANSLUCENT_STATUS flags, then we can change the color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        // Set to 24hour format if it is configured on the device.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        // Loaded before the tint loop below, which reads its brand color.
        programManager = ProgramManager.getInstance(this);

        // Tint the days of the week
        for(int i = 1; i < 8; i++) {
            String idName = "days_letter_" + i;
            TextView view = (TextView) findViewById(getResources().getIdentifier(idName, "id", getPackageName()));
            view.setSelected(true);
            Drawable drawable = view.getBackground();
            drawable = drawable.mutate();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, programManager.getBrandPrimaryColor());
        }
    }

    /**
     * All seven day handlers behave the same and defer to tintDayView.
     */
    public void onClickSunday(View pView) {
        tintDayView(pView);
    }

    public void onClickMonday(View pView) {
        tintDayView(pView);
    }

    public void onClickTuesday(View pView) {
        tintDayView(pView);
    }

    public void onClickWednesday(View pView) {
        tintDayView(pView);
    }

    public void onClickThursday(View pView) {
        tintDayView(pView);
    }

    public void onClickFriday(View pView) {
        tintDayView(pView);
    }

    public void onClickSaturday(View pView) {
        tintDayView(pView);
    }

    public final void tintDayView(View pView) {
        DayUtils.toggleDaySelected((TextView) pView, null, this, programManager.getBrandPrimaryColor());
    }

    public void onNotNow(View pView) {
        LogInstrumentation.d(tag, "Click on not now button");
        finish();
    }

    public void onSetReminder(View pView) {
        LogInstrumentation.d(tag, "Click on set reminder button");
        // If notifications are off for the app or for the checked channel, nothing is saved and a
        // dialog is shown instead.
        if (!androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled()
                || !HepGoActivity.isNotificationChannelEnabled(this, "ReminderManager.CHANNEL_ID")) {
            showNotificationsReminderDialog();
        } else {
            // Save the reminder
            int minutes = timePicker.getMinute();
            int hours = timePicker.getHour();
            // The reminder returned for this hour and minute is then overwritten with active
            // state, the time and an empty day set.
            Reminder reminder = new Reminder().getReminderByTime(hours, minutes);
            reminder.isActive = true;
            reminder.minutes = minutes;
            reminder.hours = hours;
            // Days start at zero and only selected views add their day, so the saved set matches
            // the screen; i 0 reads days_letter_1 and i 6 reads days_letter_7.
            reminder.days = 0;
            for (int i = 0; i < 7; i++) {
                String idName = "days_letter_" + (i + 1);
                int resID = getResources().getIdentifier(idName, "id", getPackageName());
                TextView textViewDay = (TextView) findViewById(resID);
                if (textViewDay.isSelected()) {
                    Drawable drawable = textViewDay.getBackground();
                    drawable = drawable.mutate();
                    androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, programManager.getBrandPrimaryColor());
                    reminder.setActiveDay(i);
                }
            }
            reminder.save();
            // Listeners hear of the change only after the reminder is saved.
            NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED);
            finish();
        }
    }

}
