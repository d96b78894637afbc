/*
 * Builds the patient details sent for account creation or for recovering a username or password.
 * The constructor copies its arguments into fields named as the JSON keys.
 */
package com.telvetro.hep.go.network.json.v3.patients;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Locale;

@Instrumented
public class PatientInfo {

    private String email;
    private String last_name;
    private String first_name;
    private String date_of_birth;
    private String phone_number;
    private String action;
    private String access_code;

    @Instrumented
    public enum VerifyPatient {
        CREATE,
        FORGOT_USERNAME,
        FORGOT_PASSWORD
    }


    public PatientInfo(String firstName, String lastName, String username, String dateOfBirth, String phoneNumber, String accessCode, VerifyPatient action) {
        this.last_name = lastName;
        this.date_of_birth = dateOfBirth;
        if (username!=null) {
            // The username argument is stored under email.
            this.email = username;
        }
        if (phoneNumber!=null) {
            this.phone_number = phoneNumber;
        }
        this.first_name = firstName;
        this.access_code = accessCode;
        // Locale.ROOT keeps the lowercasing independent of the device locale, so FORGOT_USERNAME
        // always becomes forgot_username; a null action throws here.
        this.action = action.name().toLowerCase(Locale.ROOT);
    }
}
