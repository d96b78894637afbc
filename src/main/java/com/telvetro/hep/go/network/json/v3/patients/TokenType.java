/*
 * Holds a token check reply, read only through getters: validity, whether it is a patient version,
 * whether the patient has a profile, and an SSO URL string.
 */
package com.telvetro.hep.go.network.json.v3.patients;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TokenType {
    private boolean status;
    private boolean patient_version;
    private boolean patient_has_profile;
    private String patient_sso;

    public final boolean isValid() {
        return status;
    }
    public final boolean isPatientVersion() {
        return patient_version;
    }
    public final boolean hasPatientProfile() {
        return patient_has_profile;
    }
    public final String getSSOUrl() {
        return patient_sso;
    }
}
