/*
 * Holds one access token string under the field access_token, set only through the constructor.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AccessToken {

    private String access_token;

    public AccessToken(String access_token) {
        this.access_token=access_token;
    }
}
