package com.telvetro.hep.go.support;

import android.content.DialogInterface;

import com.telvetro.hep.go.activities.HomeActivity;

/**
 * Dialog click handler for the home screen; the action it runs is chosen by an index.
 */
public final class HomeDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects which action this listener runs
     */
    public final int id;
    /**
     * owner.s is cast to HomeActivity on every click, so anything else there throws
     * ClassCastException.
     */
    public final androidx.media3.common.util.c owner;

    /**
     * new instance
     *
     * @param id    action selector
     * @param owner owner
     */
    public HomeDialogListener(androidx.media3.common.util.c owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Id 0 confirms the alert. Any other id shows the next alert and changes no preference.
        switch (id) {
            case 0: {
                ((HomeActivity) owner.s).openNotificationSettings();

                break;
            }
            default: {
                ((HomeActivity) owner.s).showNextAlert();
                break;
            }
        }
    }
}
