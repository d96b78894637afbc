/*
 * Handles a test-mode-enter message. It dispatches EVENT_TEST_MODE_ENTER with the received
 * arguments. It emits EVENT_TEST_MODE_ENTERED, filled by addCommonProperties, only if isTestMode
 * reports true afterwards.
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
public final class TestModeEnterHandler implements a_3 {

    private void sendTestModeEntered() {
        JSONObject object = new JSONObject();
        SocketUtils.addCommonProperties(object, true);
        SocketUtils.emit(SocketEventType.EVENT_TEST_MODE_ENTERED.getValue(), object);

    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got testModeEnter");
        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_TEST_MODE_ENTER, args);

        // Checked once the dispatch returns, so the reply is sent only when test mode is on at
        // that point.
        if (AppStateManager.getInstance().isTestMode()) {
            sendTestModeEntered();
        }
    }
}
