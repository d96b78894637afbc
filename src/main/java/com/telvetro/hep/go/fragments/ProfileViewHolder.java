/*
 * Profile row holder with text, count, avatar, badge, icon, divider and footer fields. The
 * constructor only calls super, so each field stays null until assigned elsewhere.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ProfileViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView detailView;
    public TextView   countView;
    public CircleImageView avatarView;
    public ImageView  badgeView;
    public ImageView  iconView;
    public View       divider;
    public View       footerView;

    public ProfileViewHolder(View view) {
        super(view);
    }
}
