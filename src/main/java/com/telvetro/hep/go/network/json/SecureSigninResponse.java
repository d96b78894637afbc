/*
 * Models the sign-in reply and, through the nested PostData, the sign-in request. The reply
 * exposes tokens, analytics and organization ids, feature flags and a status. Three answers are
 * derived from other fields: duplicateEmail and isLocked match err's code against AccountError
 * constants, and isSSO tests patient_sso for text. PostData has two constructors for the two
 * request forms.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SecureSigninResponse {
    private String access_token;
    private String jwt;
    private String analytics_id;
    private String organization_id;
    private String analytics_organization_id;
    private boolean allow_messaging;
    /**
     * These explicit false initializers match Java's boolean default, so the flags read false when
     * nothing sets them.
     */
    private boolean allow_pain_tracking = false;
    private boolean allow_difficulty_tracking = false;
    private boolean has_accepted_terms;
    private boolean push_notifications = false;
    private AccountError err;
    private boolean status;
    private boolean password_expired;
    private String patient_sso;

    public boolean difficultyTrackingAllowed() {
        return allow_difficulty_tracking;
    }

    @Instrumented
    public static class PostData {
        private String sso_uuid;
        /**
         * Starts null, so a request built with ssoEnabled false leaves sso_supported unset.
         */
        private Boolean sso_supported = null;

        private String access_code;
        private String username;
        private String password;


        /**
         * ssoEnabled is unboxed, so null throws NullPointerException. With true, the first
         * argument goes to sso_uuid and sso_supported becomes true; with false, the same string is
         * stored as access_code instead, so ("abc", false) sets only access_code.
         */
        public PostData(final String sso_uuid, final Boolean ssoEnabled) {
            if(ssoEnabled) {
                this.sso_uuid = sso_uuid;
                this.sso_supported = true;
            }
            else {
                this.access_code = sso_uuid;
            }
        }

        /**
         * Username and password form; it also sets sso_supported to true and leaves sso_uuid and
         * access_code null.
         */
        public PostData(final String username, final String password) {
            this.username = username;
            this.password = password;
            this.sso_supported = true;
        }
    }

    public boolean duplicateEmail() {
        // Checks err for null first, so a reply without err gives false rather than throwing.
        return err != null && AccountError.DUPLICATE_EMAIL.equals(err.getError());
    }

    public String getAccessCode() {
        return access_token;
    }

    public String getAnalyticsId() {
        return analytics_id;
    }

    public String getAnalyticsOrganizationId() {
        return analytics_organization_id;
    }

    public String getJWT() {
        return jwt;
    }

    public String getOrganizationId() {
        return organization_id;
    }

    public String getPatient_sso() {
        return patient_sso;
    }

    public boolean hasAcceptedTerms() {
        return has_accepted_terms;
    }

    public boolean isLocked() {
        return err != null && AccountError.LOCKED_OUT.equals(err.getError());
    }

    public boolean isPasswordExpired() { return password_expired; }

    /**
     * True only for a non-null, non-empty patient_sso.
     */
    public boolean isSSO() {
        return patient_sso != null && patient_sso.length() > 0;
    }

    public boolean isValid() {
        return status;
    }
    public boolean messagingAllowed() {
        return allow_messaging;
    }

    public boolean painTrackingAllowed() {
        return allow_pain_tracking;
    }

    public boolean pushNotificationsEnabled() {
        return push_notifications;
    }
}
