/*
 * Opens the app's store page with an ACTION_VIEW intent. The URI is the version_store_prefix
 * string followed by the application's package name, started from the held HepGoActivity.
 */
package com.telvetro.hep.go.support;

import android.content.Intent;
import android.net.Uri;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HepGoActivity;

public final class AppStoreLauncher {
    public final static String TAG = com.google.android.gms.dynamite.g.i0(AppStoreLauncher.class.getSimpleName());

    public static boolean storeOpened;
    public static long lastPromptTime;

    public HepGoActivity activity;

    /**
     * manager.activity must be set first; a null activity throws NullPointerException.
     */
    public static void openStore(AppStoreLauncher manager) {

        HepGoActivity activity = manager.activity;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(activity.getString(R.string.version_store_prefix) + activity.getApplicationContext().getPackageName()));
        activity.startActivity(intent);
    }
}
