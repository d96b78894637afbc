/*
 * Describes a declined consent: the decline message plus the TelehealthRegion and
 * TelehealthIdentity it concerns, exposed as location and provider. Each is null when absent from
 * the JSON.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class ConsentDeniedResponse {
    private String declineMsg;
    private TelehealthRegion location;
    private TelehealthIdentity provider;

    public final String getDeclineMsg() {
        return this.declineMsg;
    }

    public final TelehealthRegion getLocation() {
        return this.location;
    }

    public final TelehealthIdentity getProvider() {
        return this.provider;
    }
}
