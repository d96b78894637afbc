/*
 * Handles a debug-mode-enter message. It dispatches EVENT_DEBUG_MODE_ENTER without the received
 * arguments and checks the state afterwards. If that state is STATE_DEBUG_MODE, it emits
 * EVENT_DEBUG_MODE_ENTERED with properties added by addCommonProperties.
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
public final class DebugModeEnterHandler implements a_3 {

    private void sendDebugModeEntered() {
        JSONObject object = new JSONObject();
        SocketUtils.addCommonProperties(object, true);
        SocketUtils.emit(SocketEventType.EVENT_DEBUG_MODE_ENTERED.getValue(), object);
    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: debugModeEnter");
        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_DEBUG_MODE_ENTER);

        // If the dispatch leaves any other state, no reply is sent.
        if (AppStateManager.getInstance().getState().equals(AppStateManager.AppState.STATE_DEBUG_MODE)) {
            sendDebugModeEntered();
        }
    }
}
