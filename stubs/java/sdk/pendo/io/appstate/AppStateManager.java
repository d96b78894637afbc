// Stand-in for the analytics SDK's internals, which no registry serves: the members and constants the socket handlers name.
package sdk.pendo.io.appstate;

public final class AppStateManager {
    public enum AppState { STATE_CAPTURE_MODE, STATE_DEBUG_MODE, STATE_PAIRED }

    public enum AppStateEvent {
        EVENT_CAPTURE_MODE_ENTER, EVENT_CAPTURE_MODE_EXIT, EVENT_CAPTURE_MODE_SCREEN_RECEIVED,
        EVENT_DEBUG_MODE_ENTER, EVENT_DEBUG_MODE_EXIT, EVENT_PAIR_MODE_UPDATE, EVENT_PREVIEW_ON_DEVICE,
        EVENT_RESET_STATE, EVENT_SOCKET_CONNECTED, EVENT_SOCKET_DISCONNECTED, EVENT_TEST_MODE_ENTER,
        EVENT_TEST_MODE_EXIT
    }

    public static AppStateManager getInstance() {
        return new AppStateManager();
    }

    public void dispatch(AppStateEvent event, Object... args) {
    }

    public AppState getState() {
        return null;
    }

    public boolean isCaptureModeRunning() {
        return false;
    }

    public boolean isTestMode() {
        return false;
    }

    public void setConnected(boolean connected) {
    }
}
