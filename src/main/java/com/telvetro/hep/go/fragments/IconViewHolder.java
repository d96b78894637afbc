/*
 * Row holder for an icon and a check image; both fields stay null until assigned outside the
 * constructor.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class IconViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public ImageView checkView;

    public IconViewHolder(View view) {
        super(view);
    }
}
