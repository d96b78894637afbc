/*
 * Click handler for a ReminderSurveyAlert dialog. The id given at construction picks the action,
 * not the button pressed.
 */
package com.telvetro.hep.go.support;

import android.content.DialogInterface;

import com.telvetro.hep.go.activities.HomeActivityTask;
import com.telvetro.hep.go.activities.HomeActivity;

public final class HomeInactivityDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects which action this listener runs
     */
    public final int id;
    public final ReminderSurveyAlert owner;

    /**
     * new instance
     *
     * @param id    action selector
     * @param owner owner
     */
    public HomeInactivityDialogListener(ReminderSurveyAlert owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored. Id 0 posts a HomeActivityTask built with 11 to the UI thread; any
        // other id refreshes the message badge and shows the next alert.
        switch (id) {
            case 0: {
                // Both branches dismiss the dialog before doing any activity work.
                dialog.dismiss();
                owner.getActivity().runOnUiThread(new HomeActivityTask(owner.getActivity(), 11));
                break;
            }
            default: {
                dialog.dismiss();

                HomeActivity activity = owner.getActivity();
                activity.updateMessageBadge();

                activity.showNextAlert();
                break;
            }
        }
    }
}
