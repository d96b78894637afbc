/*
 * Handles a reset-state message by logging it and dispatching EVENT_RESET_STATE with the received
 * arguments. No reply is emitted.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;

@Instrumented
public final class ResetStateHandler extends BaseSocketHandler  {
    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: resetState");
        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_RESET_STATE, args);
    }
}
