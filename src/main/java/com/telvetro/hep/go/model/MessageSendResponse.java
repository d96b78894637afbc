/*
 * Holds a send reply's status flag, its message text and a total count; only status and msg have
 * getters.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class MessageSendResponse {
    int count_total;
    String msg;
    boolean status;

    public String getMessage() {
        return this.msg;
    }

    public boolean getStatus() {
        return this.status;
    }
}
