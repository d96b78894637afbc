/*
 * A RecyclerView holder for a dialog row; its constructor only passes the row view to the base
 * class, leaving the title, subtitle and photo fields null until assigned.
 */
package com.telvetro.hep.go.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DialogViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView subtitleText;
    public ImageView photoImage;

    public DialogViewHolder(View view) {
        super(view);
    }
}
