/*
 * RecyclerView row holder whose constructor only passes the view to the superclass, so every
 * public view field stays null until other code assigns it.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ContentViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView detailView;
    public CircleImageView    avatarView;
    public ImageView        badgeView;
    public ImageView       iconView;
    public View            divider;

    public ContentViewHolder(View view) {
        super(view);
    }
}
