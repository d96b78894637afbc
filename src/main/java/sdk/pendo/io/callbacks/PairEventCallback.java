/*
 * Declares onPairEvent, which receives a c value, two h values named elementPosition and
 * previouselementPosition, and a C value.
 */
package sdk.pendo.io.callbacks;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.y7.c;
import sdk.pendo.io.y7.h;
import sdk.pendo.io.y7.i;

@Instrumented
public interface PairEventCallback<C extends i> extends SocketCallback {
    void onPairEvent(c elementPathContainer, h elementPosition, h previouselementPosition, C errorData);
}
