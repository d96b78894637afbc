/*
 * Holds a telehealth connect reply: a TelehealthStatus and the TelehealthConnectionData. Only data
 * has a setter, so callers can replace it after parsing.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TelehealthConnectResponse {
    private TelehealthConnectionData data;
    private TelehealthStatus status;

    public final TelehealthConnectionData getData() {
        return this.data;
    }

    public final TelehealthStatus getStatus() {
        return this.status;
    }

    public final void setData(TelehealthConnectionData connectionData) {
        this.data = connectionData;
    }

}
