/*
 * Declares onItem, a callback taking a b value and a C value.
 */
package sdk.pendo.io.callbacks;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.errors.b;
import sdk.pendo.io.y7.i;

@Instrumented
public interface ItemCallback<C extends i> extends SocketCallback {
    void onItem(b errorResultException, C errorData);
}
