package com.telvetro.core.network;

import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * A request that answers with a T: enqueue runs it and reports to the callback, cloneCall gives a
 * fresh copy of it to run again.
 */
@Instrumented
public interface TypedMarker<T>
{
    void enqueue(ApiCallback<T> callback);

    TypedMarker<T> cloneCall();
}
