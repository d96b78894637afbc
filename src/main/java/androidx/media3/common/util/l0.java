package androidx.media3.common.util;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.AccessCodeActivity;
import com.telvetro.hep.go.activities.AccessCodeCancelListener;
import com.telvetro.hep.go.activities.AccessCodeDeleteListener;

/**
 * App code kept under this name by the shrinker: the access-code screen's "delete history?"
 * dialog, shown when a new code would replace the program loaded on this device (posted by
 * NewProgramRunnable). Confirming deletes the history and signs in with the code; cancelling
 * leaves things as they were.
 */
public final class l0 implements Runnable {
    public final AccessCodeActivity activity;
    public final String code;
    public final boolean signUpFlow;
    public final boolean hasProfile;

    public l0(AccessCodeActivity activity, String code, boolean signUpFlow, boolean hasProfile) {
        this.activity = activity;
        this.code = code;
        this.signUpFlow = signUpFlow;
        this.hasProfile = hasProfile;
    }

    @Override
    public void run() {
        // As in the other new-program dialogs, a push launch takes precedence over telehealth, so
        // at most one suffix is appended.
        String confirmation = HepApplication.getResourceString(R.string.alert_delete_all_warning_signin);
        if (HepApplication.launchedFromPush) {
            confirmation = confirmation + HepApplication.getResourceString(R.string.alert_delete_all_warning_playlist_suffix);
        } else if (HepApplication.isTelehealthInProgress()) {
            confirmation = confirmation + HepApplication.getResourceString(R.string.alert_delete_all_warning_telehealth_suffix);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);
        builder.setMessage(confirmation);
        builder.setCancelable(false);
        builder.setTitle(HepApplication.getResourceString(R.string.alert_new_program_title));
        builder.setPositiveButton(HepApplication.getResourceString(R.string.general_alert_confirm),
                new AccessCodeDeleteListener(activity, code, signUpFlow, hasProfile));
        builder.setNegativeButton(HepApplication.getResourceString(R.string.general_alert_cancel),
                new AccessCodeCancelListener(activity, 2));
        builder.create().show();
    }
}
