/*
 * Holds the jwt string from a token reply; the constructor presets it to an empty string.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class GetJwtResponse {
    private final String jwt;

    public GetJwtResponse() {
        this.jwt = "";
    }

    public final String getJwt() {
        return this.jwt;
    }
}
