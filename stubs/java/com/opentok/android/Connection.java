// Stand-in for the OpenTok Android SDK (com.opentok.android), whose real implementation needs
// native libraries and the remote video service. A Connection is one client's place in a session.
package com.opentok.android;

public class Connection {
    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
