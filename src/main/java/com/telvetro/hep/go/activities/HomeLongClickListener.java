/*
 * Long-click listener that does nothing and returns false for every view.
 */
package com.telvetro.hep.go.activities;

import android.view.View;

public final class HomeLongClickListener implements View.OnLongClickListener {

    @Override
    public final boolean onLongClick(View view) {
        // long clicks are never consumed
        return false;
    }
}
