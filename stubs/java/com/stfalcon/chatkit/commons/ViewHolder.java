// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.commons;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A list row bound to one item of type DATA. */
public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);

    /** Finds a child by its resource name, the way the library's own layouts name them. */
    protected final <V extends View> V findByName(String name) {
        int id = itemView.getResources().getIdentifier(name, "id", itemView.getContext().getPackageName());
        return id == 0 ? null : itemView.<V>findViewById(id);
    }
}
