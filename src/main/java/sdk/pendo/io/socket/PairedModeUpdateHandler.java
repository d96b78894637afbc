/*
 * Handles a paired-mode-update message by dispatching EVENT_PAIR_MODE_UPDATE with the received
 * arguments. If the state after the dispatch is STATE_PAIRED, it emits EVENT_PAIRED_MODE_UPDATED
 * with properties added by addCommonProperties. Otherwise it sends nothing back.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.socketevents.SocketEventType;
import sdk.pendo.io.socketutils.SocketUtils;

@Instrumented
public final class PairedModeUpdateHandler extends BaseSocketHandler {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got: pairedModeUpdate");

        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_PAIR_MODE_UPDATE, args);

        // Read only after dispatch, so the reply reflects the state the update leaves behind.
        if (AppStateManager.getInstance().getState().equals(AppStateManager.AppState.STATE_PAIRED)) {
            JSONObject response = new JSONObject();
            SocketUtils.addCommonProperties(response, true);
            SocketUtils.emit(SocketEventType.EVENT_PAIRED_MODE_UPDATED.getValue(), response);
        }
    }


}
