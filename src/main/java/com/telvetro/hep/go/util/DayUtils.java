/*
 * Static helpers for day-related UI, none of which hold state. They map a day index to a short
 * label or a longer day string from resources, and format a millisecond timestamp as a local
 * ISO-style string. They also toggle a day circle in a seven-day picker while keeping at least one
 * day chosen, and set a trophy icon and a plus-count badge from a session count.
 */
package com.telvetro.hep.go.util;

import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HepGoObserverActivity;
import com.telvetro.hep.go.data.StatsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DayUtils {

    /**
     * Index of Sunday; the other days follow in order, with Monday as 1 through Saturday as 6.
     */
    public static final int SUNDAY = 0;

    public static String getShortDayName(int dayOfWeek, ContextWrapper contextWrapper) {
        // Starts empty, so an index outside 0 to 6 falls through the switch and the method returns
        // an empty string.
        String dayName = "";
        switch (dayOfWeek) {
            case SUNDAY:
                dayName = contextWrapper.getString(R.string.label_sunday_short);
                break;
            case 1:
                dayName = contextWrapper.getString(R.string.label_monday_short);
                break;
            case 2:
                dayName = contextWrapper.getString(R.string.label_tuesday_short);
                break;
            case 3:
                dayName = contextWrapper.getString(R.string.label_wednesday_short);
                break;
            case 4:
                dayName = contextWrapper.getString(R.string.label_thursday_short);
                break;
            case 5:
                dayName = contextWrapper.getString(R.string.label_friday_short);
                break;
            case 6:
                dayName = contextWrapper.getString(R.string.label_saturday_short);
                break;
        }

        return dayName;
    }

    public static String getDayDescription(int dayOfWeek, ContextWrapper contextWrapper) {
        // Uses the same 0-to-6 mapping as getShortDayName but with the ada_day_of_week strings,
        // and also returns an empty string for out-of-range indexes.
        String dayDescription = "";
        switch (dayOfWeek) {
            case SUNDAY:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_sunday);
                break;
            case 1:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_monday);
                break;
            case 2:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_tuesday);
                break;
            case 3:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_wednesday);
                break;
            case 4:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_thursday);
                break;
            case 5:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_friday);
                break;
            case 6:
                dayDescription = contextWrapper.getString(R.string.ada_day_of_week_saturday);
                break;
        }

        return dayDescription;
    }

    public static String formatIsoTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        // A new formatter is built on each call, so no formatter is shared between threads. It
        // uses the device's default time zone and appends no offset, so the same timestamp prints
        // differently on devices in different zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return format.format(date);
    }

    public static void toggleDaySelected(TextView currentDay, AlertDialog textDays,
                                         HepGoObserverActivity activity, int actionbarBackgroundColor) {
        TextView day;
        boolean isLastSelected;
        if (currentDay.isSelected()) {
            int selectedDay = 0;
            // Counts the selected days among the seven views whose ids are looked up by the
            // resource names days_letter_1 to days_letter_7. It searches the dialog when one is
            // given and the activity otherwise.
            for (int i = 0; i < 7; i++) {
                int dayId = activity.getResources().getIdentifier("days_letter_" + (i + 1), "id", activity.getPackageName());
                if (textDays != null) {
                    day = (TextView) textDays.findViewById(dayId);
                } else {
                    day = activity.findViewById(dayId);
                }
                if (day.isSelected()) {
                    selectedDay += 1;
                }
            }
            // at least one day has to stay selected
            isLastSelected = selectedDay > 1;
            // Example: if this day and one other are selected, the count is 2 and this day is
            // cleared; if this is the only selected day, the count is 1 and nothing changes.
            if (isLastSelected) {
                currentDay.setSelected(false);
                Drawable dayCircle = currentDay.getBackground();
                // mutate gives this view its own drawable state, so tinting one circle does not
                // recolor others loaded from the same resource. A tint of 0 is fully transparent
                // and clears the fill.
                dayCircle = dayCircle.mutate();
                DrawableCompat.setTint(dayCircle, 0);
            }
        } else {
            Drawable dayCircle = currentDay.getBackground();
            dayCircle = dayCircle.mutate();
            DrawableCompat.setTint(dayCircle, actionbarBackgroundColor);
            currentDay.setSelected(true);
        }
    }
    public static void updateSessionTrophy(ViewGroup viewGroup, int sessionCount, int actionBarColor,
                                           String trophyDescription, String trophyAdaIncomplete) {
        TextView sessionPlusValue = viewGroup.findViewById(R.id.session_plus_value);
        ImageView trophy = viewGroup.findViewById(R.id.trophy);

        // The trophy is hidden only for the StatsManager OFFLINE value; every other count shows
        // it.
        if(sessionCount == StatsManager.Companion.getOFFLINE()) {
            trophy.setVisibility(View.GONE);
        } else {
            trophy.setVisibility(View.VISIBLE);
        }

        // One or more sessions gets the filled trophy and trophyDescription, and any lower count
        // gets the white trophy and trophyAdaIncomplete.
        if (sessionCount >= 1) {
            trophy.setImageResource(R.drawable.ic_trophy_40x40);
            trophy.setContentDescription(trophyDescription);
        } else {
            trophy.setImageResource(R.drawable.ic_trophy_40x40_white);
            trophy.setContentDescription(trophyAdaIncomplete);
        }

        // The badge counts sessions beyond the first: 3 sessions passes 2 to session_plus, and 1
        // or fewer hides the badge. Its background is mutated before tinting for the same reason
        // as the day circles.
        if (sessionCount > 1) {
            sessionPlusValue.setVisibility(View.VISIBLE);
            sessionPlusValue.setText(HepApplication.getFormattedResourceString(R.string.session_plus, sessionCount - 1));
            Drawable background = sessionPlusValue.getBackground();
            background = background.mutate();
            DrawableCompat.setTint(background, actionBarColor);
        } else {
            sessionPlusValue.setVisibility(View.GONE);
        }
    }
}
