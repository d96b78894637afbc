/*
 * Wraps the reply to the registration and password reset calls: a status flag, a terms flag, an
 * AccountError and a nested patient record. The getters reach into the nested objects, so
 * getAccessCode needs patient to be non-null, and getError and getPasswordFailure need err to be
 * non-null.
 */
package com.telvetro.hep.go.network.json;

import com.telvetro.core.network.PasswordFailure;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class RegistrationResponse {
    private boolean allow_messaging;
    private boolean has_accepted_terms;
    private AccountError err;
    private MedBridgePatient patient;
    private boolean status;

    /**
     * Reads the nested object's private token directly, which Java allows because the class is
     * nested in this one.
     */
    public String getAccessCode() {
        return patient.token;
    }

    public String getError() {
        return err.getError();
    }

    public PasswordFailure getPasswordFailure() { return err.getPasswordFailure(); }

    public boolean hasAcceptedTerms() {
        return has_accepted_terms;
    }

    public boolean isValid() {
        return status;
    }

    /**
     * An inner class, not static, so each patient object belongs to an enclosing response; token
     * is the only one of its fields read in this class.
     */
    @Instrumented
    public class MedBridgePatient {
        private boolean active_episode;
        private boolean allow_comments;
        private boolean allow_exercise_tracking;
        private boolean consent;
        private String date_of_birth;
        private String email;
        private String encrypted_token;
        private String errors;
        private String first_name;
        private String last_name;
        private long organization_id;
        private String patient_id;
        private String phone_number;
        private long primary_student_id;
        private String token;
        private String username;

        public MedBridgePatient() {
        }
    }
}
