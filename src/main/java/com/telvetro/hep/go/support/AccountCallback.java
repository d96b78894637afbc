/*
 * Handles the server reply for two account flows in one NetworkErrorHandler, with mode set by the
 * constructor used. Mode 0 is registration started from ProfileActivity; mode 1 is sign-in started
 * by PatientAccountManager. success dispatches on mode to save credentials or finish login. Each
 * error override sends mode 1 to the AccountView's showError and leaves mode 0 to the base
 * handler.
 */
package com.telvetro.hep.go.support;

import com.telvetro.core.etc.PendoSession;
import com.telvetro.core.network.ErrorType;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.core.network.PasswordFailure;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.activities.ProfileActivity;
import com.telvetro.hep.go.activities.ProfileUiRunnable;
import com.telvetro.hep.go.network.json.RegistrationResponse;
import com.telvetro.hep.go.network.json.SecureSigninResponse;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;

import retrofit2.Response;

/**
 * Network callback for registration (ProfileActivity) and sign-in (PatientAccountManager) responses.
 */
public final class AccountCallback extends NetworkErrorHandler {

    /**
     * host and payload are untyped, and their meaning follows mode. In mode 0 they hold
     * ProfileActivity and the password string; in mode 1 they hold PatientAccountManager and the
     * AccountView. The casts below rely on that pairing.
     */
    public final Object             host;
    public final Object             payload;
    public final int                mode;
    public final String             username;

    @Override
    public final void success(Response response) {
        switch(mode) {
            case 0: {  //from ProfileActivity
                final ProfileActivity activity = (ProfileActivity) host;
                // Credentials are written to preferences before onRegistrationSuccess runs, so
                // that callback can already read them.
                if (((RegistrationResponse) response.body()).isValid()) {
                    PrefKey.PATIENT_USERNAME.setString(username);
                    PrefKey.PATIENT_PASSWORD.setString((String) payload);
                    PrefKey.HAS_ACCOUNT.setBoolean(true);
                    activity.onRegistrationSuccess();
                } else if ("invalid_password".equals(((RegistrationResponse) response.body()).getError())) {
                    // Failures are told apart by the error string. invalid_password carries a
                    // PasswordFailure detail, and username_already_exists runs the duplicate
                    // handler plus UI action 5 on the UI thread. Any other error shows the generic
                    // error.
                    PasswordFailure reason = ((RegistrationResponse) response.body()).getPasswordFailure();
                    activity.showPasswordFailure(reason);
                } else if ("username_already_exists".equals(((RegistrationResponse) response.body()).getError())) {
                    LogInstrumentation.w(activity.tag, "duplicate username");
                    activity.onDuplicateUsername();
                    activity.runOnUiThread(new ProfileUiRunnable(activity, 5));
                } else {
                    activity.showError();
                }
                break;
            }

            // Any mode other than 0 is treated as sign-in; only the sign-in constructor sets a
            // different mode.
            default: {
                PatientAccountManager networkCallback = (PatientAccountManager)host;
                AccountView view = (AccountView)payload;

                if (((SecureSigninResponse) response.body()).isValid()) {
                    LogInstrumentation.i(PatientAccountManager.TAG, "SUCCESS Logging in HEPLite!");
                    // A valid sign-in clears referrer and conference data, starts the activity
                    // timer and resets the messaging, tracking and device-auth preferences. All of
                    // this happens before the terms check, so the resets apply even when the user
                    // stops at the terms dialog.
                    networkCallback.isLoggedIn = true;

                    //Clear prog keys and conf keys
                    HepApplication.programState.clearReferrerData();
                    HepApplication.clearConferenceFields();
                    HepApplication.activityTracker.startTimer();

                    //Clear out any "remember me" settings t/f
                    PrefKey.MESSAGING.setBoolean(false);
                    PrefKey.PAIN_TRACKING.setBoolean(false);
                    PrefKey.DIFFICULTY_TRACKING.setBoolean(false);
                    PrefKey.DEVICE_AUTH_ENABLED.setInt(0);
                    PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(false);
                    networkCallback.isDeviceAuthPending = false;

                    //Proceed only if user has accepted terms
                    if (!((SecureSigninResponse) response.body()).hasAcceptedTerms()) {
                        // Without accepted terms, the user is held at the terms dialog and
                        // proceedToHome is not called.
                        view.showTermsDialog();
                    } else {
                        // Set PENDO keys
                        HepApplication.getAnalytics();
                        // The analytics visitor session is started with the ids from the response
                        // before the user moves to the home screen as a non-anonymous user.
                        PendoSession.startVisitorSession(
                            ((SecureSigninResponse) response.body()).getAnalyticsId(),
                            ((SecureSigninResponse) response.body()).getAnalyticsOrganizationId());
                        view.proceedToHome(username, false);
                    }
                } else {
                    view.onSigninFailed();
                }
            }
        }
    }

    @Override
    public void clientError(Response response) {
        switch(mode) {
            // In sign-in mode, every failure kind ends in the same showError call, so the view
            // gets no error detail; registration uses the base handling.
            case 1:
                ((AccountView)payload).showError();
                return;
            default:
                super.clientError(response);
        }
    }

    @Override
    public void serverError(Response response) {
        switch(mode) {
            case 1:
                ((AccountView)payload).showError();
                return;
            default:
                super.serverError(response);
        }
    }

    @Override
    public void genericError(ErrorType errorType, String message) {
        switch(mode) {
            case 1:
                ((AccountView)payload).showError();
                return;
            default:
                super.genericError(errorType, message);
        }
    }

    @Override
    public void networkError(IOException e) {
        switch(mode) {
            case 1:
                ((AccountView)payload).showError();
                return;
            default:
                super.networkError(e);
        }
    }

    @Override
    public void unexpectedError(Throwable t) {
        switch(mode) {
            case 1:
                ((AccountView)payload).showError();
                return;
            default:
                super.unexpectedError(t);
        }
    }

    /**
     * Sign-in constructor: the AccountView parameter, named host, is stored in payload, and the
     * manager is stored in host.
     */
    public AccountCallback(final PatientAccountManager callback, final AccountView host, final String username) {
        mode = 1;
        this.host = callback;
        this.payload = host;
        this.username = username;
    }

    /**
     * Registration constructor: the password is kept in payload until a valid response saves it.
     */
    public AccountCallback(String username, String password, ProfileActivity activity) {
        super();
        mode = 0;
        this.username = username;
        this.payload = password;
        this.host = activity;
    }
}
