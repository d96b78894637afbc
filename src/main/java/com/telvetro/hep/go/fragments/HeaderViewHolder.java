/*
 * Header row holder; the title, subtitle and nested item list fields stay null until assigned
 * outside the constructor.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView       titleView;
    public TextView    subtitleView;
    public RecyclerView itemsList;

    public HeaderViewHolder(View view) {
        super(view);
    }
}
