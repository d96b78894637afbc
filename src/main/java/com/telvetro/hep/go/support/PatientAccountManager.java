package com.telvetro.hep.go.support;

import androidx.annotation.Nullable;

import com.telvetro.core.etc.PendoSession;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.data.ProgramManager;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/* This class performs the following functions:
    1) Manage all aspects of the app related to Authentication
* */
@Instrumented
public class PatientAccountManager {
    // Static variables
    public static final String TAG = com.google.android.gms.dynamite.g.i0(PatientAccountManager.class.getSimpleName());

    public static PatientAccountManager instance;
    public int selectedProgramIndex = -1;
    public boolean isDeviceAuthPending = false;
    public boolean isLoggedIn = false;

    /**
     * Null values are stored as empty strings, so both preferences always receive a string.
     */
    public static void setSsoCredentials(@Nullable String url, @Nullable String uuid) {
        if (url == null) url = "";
        PrefKey.SSO_URL.setString(url);

        if (uuid == null) uuid = "";
        PrefKey.SSO_UUID.setString(uuid);
    }

    public static void clearSsoCredentials() {
        PrefKey.SSO_URL.setString("");
        PrefKey.SSO_UUID.setString("");
    }

    public static PatientAccountManager getInstance() {
        if (instance == null) {
            instance = new PatientAccountManager();
        }

        return instance;
    }

    /**
     * Shows the busy state and turns messaging off before the request goes out; AccountCallback
     * gets the code and the view to report the result.
     */
    public final void secureSignIn(String enteredCode, AccountView view) {
        view.onBusy();

        PrefKey.MESSAGING.setBoolean(false);

        HepApplication.networkManager.secureHEPLiteSignIn(enteredCode, new AccountCallback(this, view, enteredCode));
    }

    /**
     * QuickLogActivity reports here that the quick log's session reached the server. Nothing in
     * the account state depends on it, so it is only logged.
     */
    public final void onStatsSendComplete() {
        LogInstrumentation.d(TAG, "onStatsSendComplete: quick log stats sent");
    }

    /**
     * Puts both device-auth preferences back to their starting values: prompt again, and enabled
     * stored as 0.
     */
    public static void resetDeviceAuthPrompts(){
        PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(true);
        PrefKey.DEVICE_AUTH_ENABLED.setInt(0);
    }

    /** The profile screen's "delete all" warning was cancelled: the sign-in is abandoned. */
    public final void onProfileDialogConfirmed() {
        logout2();
    }

    /**
     * After signing out with the network manager, clears local state: the selected program goes
     * back to its initial -1, the last acknowledged meeting id is emptied, and the temp program
     * manager's user flags are cleared if it exists.
     */
    public final void logout2() {
        LogInstrumentation.d(TAG, "logging out");
        isLoggedIn = false;
        HepApplication.activityTracker.stopTimer();
        HepApplication.networkManager.signOut();
        HepApplication.getAnalytics().getClass();
        PendoSession.startVisitorSession(null, null);

        selectedProgramIndex = -1;

        PrefKey.V1_LAST_ACKNOWLEDGED_MEETING_ID.setString("");

        ProgramManager tempProgramMgr = ProgramManager.getTempInstance();
        if (tempProgramMgr != null) {
            tempProgramMgr.clearUserFlags();
        }
    }
}
