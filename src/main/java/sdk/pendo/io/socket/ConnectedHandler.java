/*
 * Reacts to the socket connecting. It emits dummySocketEvent with an empty object, marks
 * AppStateManager as connected, and then dispatches EVENT_SOCKET_CONNECTED with the received
 * arguments.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;
import sdk.pendo.io.socketutils.SocketUtils;

@Instrumented
public final class ConnectedHandler implements a_3 {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got Connected");

        JSONObject response = new JSONObject();
        SocketUtils.emit("dummySocketEvent", response);

        // Set before the dispatch, so the flag is already true when EVENT_SOCKET_CONNECTED is
        // dispatched.
        AppStateManager.getInstance().setConnected(true);

        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_SOCKET_CONNECTED, args);
    }
}
