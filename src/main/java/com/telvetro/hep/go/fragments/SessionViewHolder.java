/*
 * Session row holder; icon, title, avatar and footer fields stay null until other code assigns
 * them after construction.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public final class SessionViewHolder extends RecyclerView.ViewHolder {
    public ImageView  iconView;
    public TextView   titleView;
    public CircleImageView avatarView;
    public View       footerView;

    public SessionViewHolder(View view) {
        super(view);
    }
}
