/*
 * Groups the request and reply shapes for password reset. The outer fields form the reply: a state
 * string and flags for individual password rules. ChangePost nests the reset code and the new
 * password under two credential objects, and RequestAccessCode carries the email used to ask for a
 * code and reads back errMessage. The two static factories build these requests.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ResetPassword {
    public static final String SUCCESS = "changed";
    public boolean consecutiveCharacters;
    public boolean dictionaryWord;
    public String errorMessage;
    public boolean length;
    public boolean lowercase;
    public boolean number;
    public boolean previousPassword;
    public boolean specialCharacter;
    public String state;
    public boolean uppercase;

    @Instrumented
    public static class ChangePost {
        private SubjectCredential subject_credential;
        private ObjectCredential object_credential;

        /**
         * Wraps each argument in its own object, so by field name the code sits at
         * subject_credential.password_reset_code and the password at object_credential.password.
         */
        public ChangePost(final String code, final String password) {
            this.subject_credential = new SubjectCredential(code);
            this.object_credential = new ObjectCredential(password);
        }
    }

    @Instrumented
    public static class RequestAccessCode {
        /**
         * Package-private with no setter, so code outside this package sets it through
         * createEmailRequest.
         */
        String email;
        public String errMessage;

        /**
         * True only for a non-null, non-empty message; an empty string counts as no error.
         */
        public boolean hasError() {
            return errMessage != null && errMessage.length() > 0;
        }
    }

    public static ChangePost createChangeRequest(final String code, final String password) {
        return new ChangePost(code, password);
    }

    public static RequestAccessCode createEmailRequest(final String email) {
        final RequestAccessCode ret = new RequestAccessCode();
        ret.email = email;

        return ret;
    }

    @Instrumented
    public static class ObjectCredential {
        private String password;

        public ObjectCredential(final String password) {
            this.password = password;
        }
    }

    @Instrumented
    public static class SubjectCredential {
        private String password_reset_code;

        public SubjectCredential(final String code) {
            this.password_reset_code = code;
        }
    }

}
