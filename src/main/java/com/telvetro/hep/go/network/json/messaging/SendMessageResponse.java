/*
 * Wraps the reply to sending a message in a single data field, which the setter lets callers
 * replace after parsing.
 */
package com.telvetro.hep.go.network.json.messaging;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class SendMessageResponse {
    private SendMessageData data;

    public final SendMessageData getData() {
        return this.data;
    }

    public final void setData(SendMessageData sendMessageData) {
        this.data = sendMessageData;
    }
}
