/*
 * Handles a debug-mode-exit message. It dispatches EVENT_DEBUG_MODE_EXIT without the received
 * arguments. It emits EVENT_DEBUG_MODE_EXITED, filled by addCommonProperties, only if the
 * resulting state is STATE_PAIRED.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;
import sdk.pendo.io.socketevents.SocketEventType;
import sdk.pendo.io.socketutils.SocketUtils;

@Instrumented
public final class DebugModeExitHandler implements a_3 {

    private void sendDebugModeExited() {
        JSONObject object = new JSONObject();
        SocketUtils.addCommonProperties(object, true);
        SocketUtils.emit(SocketEventType.EVENT_DEBUG_MODE_EXITED.getValue(), object);
    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: debugModeExit");
        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_DEBUG_MODE_EXIT);

        // The exit is confirmed by the state being STATE_PAIRED, not merely by leaving
        // STATE_DEBUG_MODE. Any other resulting state sends nothing.
        if (AppStateManager.getInstance().getState().equals(AppStateManager.AppState.STATE_PAIRED)) {
            sendDebugModeExited();
        }
    }
}
