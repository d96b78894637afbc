// Stand-in for the analytics SDK's internals, which no registry serves: the constants the socket handlers name.
package sdk.pendo.io.socketevents;

public enum SocketEventType {
    EVENT_CAPTURE_MODE_ENTERED, EVENT_CAPTURE_MODE_EXITED, EVENT_DEBUG_MODE_ENTERED, EVENT_DEBUG_MODE_EXITED,
    EVENT_PAIRED_MODE_UPDATED, EVENT_PREVIEW_DISPLAYED, EVENT_TEST_MODE_ENTERED, EVENT_TEST_MODE_EXITED;

    public String getValue() {
        return name();
    }
}
