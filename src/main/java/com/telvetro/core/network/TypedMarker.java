package com.telvetro.core.network;

import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Generic marker interface with no members; T is not used here.
 */
@Instrumented
public interface TypedMarker<T>
{

}
