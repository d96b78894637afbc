/*
 * Handles a capture-mode-screen message by logging it and dispatching
 * EVENT_CAPTURE_MODE_SCREEN_RECEIVED. The received arguments are neither forwarded nor read, and
 * nothing is emitted back.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;

@Instrumented
public final class CaptureModeScreenHandler implements a_3 {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: captureModeScreenRecieved");

        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_CAPTURE_MODE_SCREEN_RECEIVED);
    }
}
