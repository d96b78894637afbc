/*
 * Carries the MessageThread list of a threads reply; the list is null when the JSON has no items.
 */
package com.telvetro.hep.go.network.json.messaging;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public final class ThreadsResponse {
    private List<MessageThread> items;

    public final List<MessageThread> getItems() {
        return this.items;
    }
}
