/*
 * Click handler for a ReminderSurveyAlert dialog. Id 0 opens notification settings; any other id
 * sets FIRST_TIME_INACTIVITY_SET to true and shows the next alert.
 */
package com.telvetro.hep.go.support;

import android.content.DialogInterface;

public final class InactivityDialogListener implements DialogInterface.OnClickListener {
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
    public InactivityDialogListener(ReminderSurveyAlert owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button pressed plays no part; only the id picks the action. Neither branch dismisses
        // the dialog itself.
        switch (id) {
            case 0: {
                owner.getActivity().openNotificationSettings();

                break;
            }
            default: {
                PrefKey.FIRST_TIME_INACTIVITY_SET.setBoolean(true);

                owner.getActivity().showNextAlert();

                break;
            }
        }
    }
}
