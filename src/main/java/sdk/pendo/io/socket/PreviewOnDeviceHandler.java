/*
 * Handles a preview-on-device message by dispatching EVENT_PREVIEW_ON_DEVICE with the received
 * arguments and then emitting EVENT_PREVIEW_DISPLAYED, filled by addCommonProperties. Unlike the
 * mode handlers, the reply does not depend on the resulting state.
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
public final class PreviewOnDeviceHandler implements a_3 {

    private void sendPreviewDisplayed(boolean isOnline) {

        if (isOnline) {
            JSONObject emitObject = new JSONObject();
            SocketUtils.addCommonProperties(emitObject, true);
            SocketUtils.emit(SocketEventType.EVENT_PREVIEW_DISPLAYED.getValue(), emitObject);
        }
    }

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got previewOnDevice");

        AppStateManager.getInstance().dispatch(AppStateManager.AppStateEvent.EVENT_PREVIEW_ON_DEVICE, args);

        // Passed true, so sendPreviewDisplayed emits on every call, whatever the dispatch did.
        sendPreviewDisplayed(true);
    }
}
