package androidx.biometric;

import android.content.DialogInterface;

import com.telvetro.hep.go.support.AppStoreLauncher;
import com.telvetro.hep.go.support.VersionUpdateDialog;

/**
 * App code kept under this name by the shrinker: the "update now" buttons of VersionUpdateDialog,
 * kind 2 on the required-update dialog and kind 3 on the recommended-update dialog. Both open the
 * app's page in the store.
 */
public final class u implements DialogInterface.OnClickListener {
    public final VersionUpdateDialog dialog;
    public final int kind;

    public u(VersionUpdateDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 2:
            case 3:
            default:
                AppStoreLauncher.openStore(dialog.host);
        }
    }
}
