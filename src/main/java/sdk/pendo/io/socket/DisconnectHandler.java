/*
 * Reacts to a socket disconnect by clearing the connected flag on AppStateManager and then
 * dispatching EVENT_SOCKET_DISCONNECTED with the received arguments. Nothing is emitted back.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.appstate.AppStateManager;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;

@Instrumented
public final class DisconnectHandler implements a_3 {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got Disconnect");

        AppStateManager.getInstance().setConnected(false);

        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_SOCKET_DISCONNECTED, args);

    }
}
