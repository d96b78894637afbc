/*
 * Declares onEvent, a callback whose only argument is a C value.
 */
package sdk.pendo.io.callbacks;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.y7.i;

@Instrumented
public interface SingleEventCallback<C extends i> extends SocketCallback {
    void onEvent(C errorData);
}
