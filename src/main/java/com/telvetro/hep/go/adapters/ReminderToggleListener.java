package com.telvetro.hep.go.adapters;

import android.widget.CompoundButton;

import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;

/**
 * Switch listener for editing reminders
 */
public final class ReminderToggleListener implements CompoundButton.OnCheckedChangeListener
{
  public final ReminderAdapter adapter;
  public final ReminderViewHolder holder;

  public ReminderToggleListener(ReminderAdapter adapter, ReminderViewHolder holder)
  {
    this.adapter = adapter;
    this.holder = holder;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
  {
    // The reminder is looked up by adapter position when the switch changes, not when it was bound.
    // It is saved before REMINDERS_CHANGED goes out, so listeners read the new state.
    adapter.reminders.get(holder.getAdapterPosition()).isActive = isChecked;
    adapter.reminders.get(holder.getAdapterPosition()).save();
    adapter.updateSwitchColors(holder, isChecked);
    NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED);
  }
}
