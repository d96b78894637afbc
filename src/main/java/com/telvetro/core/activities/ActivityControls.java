/*
 * Declares the operations a screen must supply for loading state, title, enabled and visibility
 * flags, progress, permission, refresh, selection and an image URI. No behavior is defined here.
 */
package com.telvetro.core.activities;

import android.net.Uri;

public abstract interface ActivityControls
{
    abstract void finishActivity();
    abstract boolean isLoading();
    abstract int getPosition();
    abstract void setTitle(String title);
    abstract void setEnabled(boolean enabled);
    abstract void setVisible(boolean visible);
    abstract void setProgress(int progress);
    abstract boolean hasPermission();
    abstract boolean isEmpty2();
    abstract void refresh();
    abstract void clearSelection();
    abstract Uri getImageUri();
    abstract void dismissProgress();
}
