/*
 * Declares onTwoArgs, a callback receiving an h value followed by a C value.
 */
package sdk.pendo.io.callbacks;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.y7.h;
import sdk.pendo.io.y7.i;

@Instrumented
public interface TwoArgCallback<C extends i> extends SocketCallback {
    void onTwoArgs(h elementPosition, C errorData);
}
