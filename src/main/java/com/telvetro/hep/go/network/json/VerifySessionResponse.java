/*
 * Holds the verify-session reply with a jwt, a message and a status, all as strings with plain
 * getters and setters; status is text rather than a boolean, so callers compare its value instead
 * of testing it.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class VerifySessionResponse {
    private String jwt;
    private String msg;

    private String status;

    public final String getJwt() {
        return this.jwt;
    }

    public final String getMsg() {
        return this.msg;
    }

    public final String getStatus() {
        return this.status;
    }

    public final void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public final void setMsg(String msg) {
        this.msg = msg;
    }

    public final void setStatus(String status) {
        this.status = status;
    }
}
