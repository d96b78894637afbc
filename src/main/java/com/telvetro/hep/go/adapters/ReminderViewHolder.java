/*
 * Row holder for a reminder that finds the time, days, switch and delete views once and reports
 * taps on the whole row to the adapter's onItemClickListener.
 */
package com.telvetro.hep.go.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;

public final class ReminderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
  public final ReminderAdapter adapter;
  public final SwitchCompat toggle;
  public final TextView timeText;
  public final TextView daysText;
  public final TextView deleteButton;

  public ReminderViewHolder(ReminderAdapter adapter, View itemView)
  {
    super(itemView);
    this.adapter = adapter;
    timeText = itemView.findViewById(R.id.reminder_time);
    deleteButton = itemView.findViewById(R.id.delete);
    daysText = itemView.findViewById(R.id.reminder_days);
    toggle = itemView.findViewById(R.id.reminder_toggle_button);
    itemView.setOnClickListener(this);
  }

  @Override
  public final void onClick(View v)
  {
    // Passes the holder's current adapter position, so a tap maps to the right reminder after rows
    // shift; the parent argument is always null.
    adapter.onItemClickListener.onItemClick(null, v,
      getAdapterPosition(), v.getId());
  }
}
