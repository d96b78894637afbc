/*
 * Handles a test-mode-exit message. It dispatches EVENT_TEST_MODE_EXIT without the received
 * arguments. It emits EVENT_TEST_MODE_EXITED, filled by addCommonProperties, only if isTestMode
 * reports false afterwards.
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
public final class TestModeExitHandler implements a_3 {

    private void sendTestModeExited() {
        JSONObject object = new JSONObject();
        SocketUtils.addCommonProperties(object, true);
        SocketUtils.emit(SocketEventType.EVENT_TEST_MODE_EXITED.getValue(), object);
    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got testModeExit");
        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_TEST_MODE_EXIT);

        // If test mode is still on after the dispatch returns, nothing is sent.
        if (!AppStateManager.getInstance().isTestMode()) {
            sendTestModeExited();
        }
    }

}
