/*
 * Member row holder; the name, icon, avatar and footer fields stay null until other code assigns
 * them after construction.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public final class MemberViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public ImageView   iconView;
    public CircleImageView avatarView;
    public View       footerView;

    public MemberViewHolder(View view) {
        super(view);
    }
}
