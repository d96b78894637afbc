/*
 * Holds the playlist reply's required ids as a Long array; the getter and setter pass the same
 * array reference, so changes to it are shared.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class PlaylistResponse {
    private Long[] required;

    public final Long[] getRequired() {
        return this.required;
    }

    public final void setRequired(Long[] required) {
        this.required = required;
    }
}
