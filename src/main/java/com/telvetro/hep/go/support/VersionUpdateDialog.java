/*
 * Shows a version-update prompt from the launcher's activity, with mode choosing the kind. Mode 0
 * is a required update whose only button leads to the update; any other mode is a recommended
 * update that adds a later button. Both messages insert the app name into their text.
 */
package com.telvetro.hep.go.support;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.DialogClickListener;

public final class VersionUpdateDialog implements Runnable {
    public final AppStoreLauncher host;
    public final int              mode;

    public VersionUpdateDialog(final AppStoreLauncher host, final int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {

        AlertDialog.Builder builder;
        switch (mode) {
            case 0: {
                // The host's activity is the dialog context, so it must be set, and the runnable
                // must run on the main thread.
                final Context context = this.host.activity;
                builder = new AlertDialog.Builder(context, R.style.MBSimpleDialogTheme);

                // Prevent dismissal of the dialog.
                builder.setCancelable(false);

                builder.setTitle(R.string.version_update_required_title);

                String message = context.getString(
                        R.string.version_update_required_text,
                        context.getString(R.string.app_name));

                builder.setMessage(message);

                // The positive listener receives this runnable and the code 2; the recommended
                // dialog passes 3 instead.
                builder.setPositiveButton(R.string.version_update_now_button, new androidx.biometric.u(this, 2));
                builder.create().show();
                break;
            }

            // The recommended dialog keeps the builder's default cancelable setting, so the user
            // can dismiss it without choosing a button.
            default: {
                final Context context = this.host.activity;
                builder = new AlertDialog.Builder(context, R.style.MBSimpleDialogTheme);
                builder.setTitle(R.string.version_update_recommended_title);

                String message = context.getString(
                        R.string.version_update_recommended_text,
                        context.getString(R.string.app_name));

                builder.setMessage(message);

                builder.setPositiveButton(R.string.version_update_now_button, new androidx.biometric.u(this, 3));
                builder.setNegativeButton(R.string.version_update_later_button, new DialogClickListener(1));
                builder.create().show();
            }
        }
    }
}
