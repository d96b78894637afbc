/*
 * One meeting participant: the TelehealthIdentity user, a numeric state and the verified and
 * manuallyVerified flags. Both flags are false when absent from the JSON.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TelehealthParticipant {
    private boolean manuallyVerified;
    private int state;
    private TelehealthIdentity user;
    private boolean verified;

    public final boolean getManuallyVerified() {
        return this.manuallyVerified;
    }

    public final int getState() {
        return this.state;
    }

    public final TelehealthIdentity getUser() {
        return this.user;
    }

    public final boolean getVerified() {
        return this.verified;
    }

}
