/*
 * Holds the feature claims from a JWT: expiry, patient id, the telehealth flag and the telehealth
 * version. Gson's SerializedName maps the hyphenated JSON keys onto the camel-case fields.
 */
package com.telvetro.hep.go.model;

import com.google.gson.annotations.SerializedName;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class JwtFeatures {
    /**
     * Kept as a primitive long, so a missing key leaves it at 0.
     */
    private long exp;
    /**
     * Bound to the JSON key "patient-id", which cannot be a Java field name.
     */
    @SerializedName("patient-id")
    private String patientId;
    private boolean telehealth;
    /**
     * Bound to "telehealth-version". The boxed Integer stays null when the key is absent.
     */
    @SerializedName("telehealth-version")
    private Integer telehealthVersion;

    public final long getExp() {
        return this.exp;
    }

    public final String getPatientId() {
        return this.patientId;
    }

    public final boolean getTelehealth() {
        return this.telehealth;
    }

    public final Integer getTelehealthVersion() {
        return this.telehealthVersion;
    }

    public final void setExp(long exp) {
        this.exp = exp;
    }

    public final void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public final void setTelehealth(boolean telehealth) {
        this.telehealth = telehealth;
    }

    public final void setTelehealthVersion(Integer telehealthVersion) {
        this.telehealthVersion = telehealthVersion;
    }
}
