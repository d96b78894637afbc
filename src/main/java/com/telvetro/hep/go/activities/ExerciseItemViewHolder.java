/*
 * RecyclerView row holder for an exercise item; the constructor only passes the row to the
 * superclass, so all view fields start null until a caller assigns them.
 */
package com.telvetro.hep.go.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ExerciseItemViewHolder extends RecyclerView.ViewHolder
{
  public TextView nameView;
  public TextView descriptionView;
  public ImageView thumbnailView;
  public ImageView arrowView;
  public ImageView deleteView;

  public ExerciseItemViewHolder(View itemView)
  {
    super(itemView);
  }
}
