/*
 * Reads an account error from a reply: err_type holds a code string that is matched against the
 * constants below, and err_data carries a PasswordFailure.
 */
package com.telvetro.hep.go.network.json;

import com.telvetro.core.network.PasswordFailure;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AccountError {
    /**
     * Callers compare these constants with equals against getError(), as SecureSigninResponse
     * does; the code text can differ from the constant name, for example LOCKED_OUT is
     * "too_many_attempts".
     */
    public static final String ACCOUNT_ALREADY_EXISTS = "account_already_exists";
    public static final String ACCOUNT_NOT_FOUND = "account_does_not_exist";
    public static final String DUPLICATE_EMAIL = "duplicate_email";
    public static final String LOCKED_OUT = "too_many_attempts";
    public static final String MISSING_INFO = "missing_required_parameters";
    public static final String PASSWORD_FAILURE = "invalid_password";
    public static final String USERNAME_ALREADY_EXISTS = "username_already_exists";
    public static final String VERIFICATION_FAILED = "verification_failed";

    private String err_type;
    private PasswordFailure err_data;

    public String getError() {
        return err_type;
    }

    public PasswordFailure getPasswordFailure() {
        return err_data;
    }
}
