/*
 * Confirms deleting the stored exercise history before switching to a new access code, and picks
 * one of three paths from app state. From a push-launched session or an active telehealth call, it
 * shuts that down, purges the history, stores the code with its patient and account flags in
 * preferences, then restarts the app. Otherwise it purges and starts sign-in directly. The four
 * fields are fixed at construction, and the dialog's which argument is ignored.
 */
package com.telvetro.hep.go.activities;

import android.content.DialogInterface;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.support.PrefKey;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class AccessCodeDeleteListener implements DialogInterface.OnClickListener {

    public final String accessCode;
    public final boolean isPatient;
    public final boolean hasAccount;
    public final AccessCodeActivity activity;

    public AccessCodeDeleteListener(AccessCodeActivity codeActivity, String code, boolean patient, boolean accountCreated) {
        accessCode = code;
        isPatient = patient;
        hasAccount = accountCreated;
        activity = codeActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final String TAG = activity.tag;
        // The push-launch check comes first, so if a telehealth session is also in progress, this
        // branch does not clear the telehealth flag or log out.
        if (HepApplication.launchedFromPush) {
            LogInstrumentation.d(TAG, "showConfirmDeleteHistory: in player, tell Exercise session to save, then delete," +
                    "then restart with:" + accessCode);
            AccessCodeActivity.closeExternalSession();
            activity.purgeExerciseHistory();
            PrefKey.CURRENT_ACCESS_CODE.setString(accessCode);
            PrefKey.IS_PATIENT.setBoolean(isPatient);
            PrefKey.HAS_ACCOUNT.setBoolean(hasAccount);
            activity.restartApp();
        } else if (HepApplication.isTelehealthInProgress()) {
            LogInstrumentation.d(TAG, "showConfirmDeleteHistory: in telehealth, close, then delete then restart with:" + accessCode);
            HepApplication.setTelehealthInProgress(false);
            HepApplication.patientAccountManager.logout2();
            HepApplication.clearConferenceFields();
            activity.purgeExerciseHistory();
            PrefKey.CURRENT_ACCESS_CODE.setString(accessCode);
            PrefKey.IS_PATIENT.setBoolean(isPatient);
            PrefKey.HAS_ACCOUNT.setBoolean(hasAccount);
            activity.restartApp();
        } else {
            LogInstrumentation.d(TAG, "showConfirmDeleteHistory: not in player, delete then just launch sign in for the new code");
            activity.purgeExerciseHistory();
            // Unlike the other branches, nothing is written to preferences and the app is not
            // restarted.
            activity.doSignIn();
        }
    }
}
