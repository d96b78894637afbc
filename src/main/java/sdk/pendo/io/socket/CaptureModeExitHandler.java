/*
 * Handles a capture-mode-exit message by logging it and dispatching EVENT_CAPTURE_MODE_EXIT
 * without the received arguments. The EVENT_CAPTURE_MODE_EXITED reply, filled by
 * addCommonProperties, is emitted only when isCaptureModeRunning reports false after the dispatch.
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
public final class CaptureModeExitHandler implements a_3 {

    private void sendCaptureModeExited() {
        JSONObject object = new JSONObject();
        SocketUtils.addCommonProperties(object, true);
        SocketUtils.emit(SocketEventType.EVENT_CAPTURE_MODE_EXITED.getValue(), object);
    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: captureModeExit");
        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_CAPTURE_MODE_EXIT);
        // Checked after dispatch: if capture mode is still running, no reply is sent.
        if (!AppStateManager.getInstance().isCaptureModeRunning()) {
            sendCaptureModeExited();
        }
    }
}
