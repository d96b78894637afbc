/*
 * Handles a HomeActivity dialog button, with the behaviour picked by the action code given at
 * construction rather than by which button was pressed. Action 0 opens the app's store page and
 * closes the activity. Action 1 accepts a pending meeting, and any other code declines it.
 */
package com.telvetro.hep.go.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.support.PrefKey;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {

    public final HomeActivity activity;
    public final int action;

    public HomeDialogClickListener(HomeActivity homeActivity, int codeToExecute) {
        action = codeToExecute;
        activity = homeActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                {
                    // open the app's store page and close
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.version_store_prefix) + activity.getPackageName()));
                    activity.startActivity(intent);
                    activity.finish();
                    break;
                }

            case 1:
                // if patient elects to join a meeting, we consume their join request
                PrefKey.V1_LAST_ACKNOWLEDGED_MEETING_ID.setString(activity.pendingValue);
                dialog.dismiss();
                // The join flag is set before checkTelehealthSession is called, so it is already
                // true when that check runs.
                activity.conferenceJoinPending = true;
                activity.checkTelehealthSession();
                break;

            default:
                // if patient elects to ignore a meeting, we consume their ignore request
                PrefKey.V1_LAST_ACKNOWLEDGED_MEETING_ID.setString(activity.pendingValue);
                // Declining resumes telehealth polling; the same meeting id is recorded whether
                // the user joins or ignores.
                activity.startTelehealthPolling();
                dialog.dismiss();
        }
    }
}
