/*
 * Handles a capture-mode-enter socket message. It logs the message and dispatches
 * EVENT_CAPTURE_MODE_ENTER to the AppStateManager singleton without the received arguments. It
 * then checks the resulting state. Only when that state is STATE_CAPTURE_MODE does it emit
 * EVENT_CAPTURE_MODE_ENTERED, filled by addCommonProperties, and dismiss visible guides.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

import sdk.pendo.io.actions.GuidesActionsManager;
import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;
import sdk.pendo.io.socketevents.SocketEventType;
import sdk.pendo.io.socketutils.SocketUtils;

@Instrumented
public final class CaptureModeEnterHandler implements a_3 {

    private void sendCaptureModeEntered() {
        JSONObject object = new JSONObject();
        SocketUtils.addCommonProperties(object, true);
        SocketUtils.emit(SocketEventType.EVENT_CAPTURE_MODE_ENTERED.getValue(), object);

    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: captureModeEnter");

        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_CAPTURE_MODE_ENTER);

        // The state is read after dispatch, so the reply depends on the state the dispatch leaves.
        // The reply is emitted before guides are dismissed.
        if (AppStateManager.getInstance().getState().equals(AppStateManager.AppState.STATE_CAPTURE_MODE)) {
            sendCaptureModeEntered();
            GuidesActionsManager.getInstance().dismissVisibleGuides();
        }
    }
}
