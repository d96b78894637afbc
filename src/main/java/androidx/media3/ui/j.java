package androidx.media3.ui;

import android.view.View;

import com.telvetro.hep.go.activities.SettingActivity;

/**
 * App code kept under a library package name: a click listener whose kind picks the action.
 * Kind 11 is the settings screen's toolbar action on the programs page: add another access code.
 */
public final class j implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public j(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 11:
                ((SettingActivity) target).onAddNewToken(view);
                break;
            default:
                break;
        }
    }
}
