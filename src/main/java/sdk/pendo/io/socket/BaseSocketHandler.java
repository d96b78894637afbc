/*
 * Abstract a_3 implementation with no members, extended by two of the socket handlers.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.n7.a_2.a_3;

@Instrumented
public abstract class BaseSocketHandler implements a_3 {
}
