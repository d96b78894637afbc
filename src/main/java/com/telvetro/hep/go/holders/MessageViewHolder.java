/*
 * A RecyclerView holder for a message row; its constructor only passes the view to the base class,
 * so the title, photo, divider, status and unread-indicator fields start null.
 */
package com.telvetro.hep.go.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public ImageView photoImage;
    public View divider;
    public ImageView statusImage;
    public View unreadIndicator;

    public MessageViewHolder(View view) {
        super(view);
    }
}
