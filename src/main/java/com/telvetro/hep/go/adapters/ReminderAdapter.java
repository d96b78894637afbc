/*
 * RecyclerView adapter that shows each reminder as a row with its days, its time and an on/off
 * switch. onCreateViewHolder builds a ReminderViewHolder. onBindViewHolder fills the row and
 * attaches a ReminderToggleListener, which saves the change and calls updateSwitchColors, plus a
 * ResourceClickListener that forwards delete taps to onDeleteClickListener. All state is in public
 * fields with no constructor, so the owner must set them before binding.
 */
package com.telvetro.hep.go.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.AdapterItemClickListener;
import com.telvetro.hep.go.activities.SettingActivity;
import com.telvetro.hep.go.data.table.Reminder;
import com.telvetro.hep.go.util.DayUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter for showing reminder details in the setting activity
 */
public final class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  public AdapterItemClickListener onDeleteClickListener;
  public AdapterItemClickListener onItemClickListener;
  public List<Reminder> reminders;
  public SettingActivity activity;
  /**
   * Paired index by index with thumbColors and trackColors to build the switch tint lists, so all
   * three arrays must have the same length.
   */
  public int[][] colorStates;
  public int[] thumbColors;
  public int[] trackColors;

  @Override
  public final int getItemCount()
  {
    return reminders.size();
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position)
  {
    ReminderViewHolder holder = (ReminderViewHolder) rawHolder;
    TextView daysText = holder.daysText;
    Context context = activity;
    String days;
    String contentDescription;
    Reminder reminder = reminders.get(position);
    // Whole week, weekdays and weekends each get a single label; the checks run in that order, so
    // the first match wins.
    if (reminder.isWeek())
    {
      days = HepApplication.getResourceString(R.string.reminder_all_days);
      contentDescription = days;
    }
    else if (reminder.isWeekdays())
    {
      days = HepApplication.getResourceString(R.string.reminder_weekdays);
      contentDescription = days;
    }
    else if (reminder.isWeekends())
    {
      days = HepApplication.getResourceString(R.string.reminder_weekends);
      contentDescription = days;
    }
    else
    {
      StringBuilder name = new StringBuilder();
      StringBuilder desc = new StringBuilder();
      // Otherwise the active days of the seven are joined with commas. Example: active days 1 and
      // 3 give short name 1, a comma and short name 3, with a matching spoken description. No
      // active days gives empty text.
      for (int i = 0; i < 7; ++i)
      {
        if (reminder.isActiveDay(i))
        {
          if (name.length() != 0)
          {
            name.append(", ");
            desc.append(", ");
          }
          name.append(DayUtils.getShortDayName(i, activity));
          desc.append(DayUtils.getDayDescription(i, activity));
        }
      }
      days = name.toString();
      contentDescription = desc.toString();
    }

    SwitchCompat toggle = holder.toggle;
    daysText.setText(days);
    daysText.setContentDescription(contentDescription);
    // Only the hour and minute are set, so the date stays today and only the formatted time is
    // shown.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, reminder.hours);
    calendar.set(Calendar.MINUTE, reminder.minutes);

    // Follows the device's 24-hour setting, so 14:05 prints as 14:05 or as 2:05 PM.
    DateFormat formatter = new SimpleDateFormat("H:mm");
    if(!android.text.format.DateFormat.is24HourFormat(HepApplication.instance))
    {
      formatter = new SimpleDateFormat("h:mm a");
    }
    holder.timeText.setText(formatter.format(calendar.getTime()));

    boolean isActive = reminder.isActive;
    toggle.setChecked(isActive);
    updateSwitchColors(holder, isActive);
    // Listeners are set on every bind because recycled holders still carry the ones from their
    // previous row. They receive the holder, not the position, so they read the current position
    // when fired.
    toggle.setOnCheckedChangeListener(new ReminderToggleListener(this, holder));
    holder.deleteButton.setOnClickListener(new ResourceClickListener(this, holder, 0));
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reminder_item, null);
    return new ReminderViewHolder(this, view);
  }

  /**
   * Sets both text views to the dark-87 or dark-26 color depending on isActive. It then retints
   * thumb and track from the shared arrays; the tint lists do not depend on isActive, because the
   * switch's own state selects the color.
   */
  public final void updateSwitchColors(ReminderViewHolder holder, boolean isActive)
  {
    SwitchCompat toggle = holder.toggle;
    TextView daysText = holder.daysText;
    TextView timeText = holder.timeText;
    int[][] colorStates = this.colorStates;

    Context context = activity;
    if (isActive)
    {
      timeText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorTextDark87));
      daysText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorTextDark87));
    }

    else
    {
      timeText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorTextDark26));
      daysText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorTextDark26));
    }
    androidx.core.graphics.drawable.DrawableCompat.setTintList(toggle.getThumbDrawable(), new ColorStateList(colorStates, thumbColors));
    androidx.core.graphics.drawable.DrawableCompat.setTintList(toggle.getTrackDrawable(), new ColorStateList(colorStates, trackColors));
  }
}
