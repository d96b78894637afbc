// Stand-in for the analytics SDK's internals, which no registry serves: the members the socket handlers call.
package sdk.pendo.io.socketutils;

import org.json.JSONObject;

public final class SocketUtils {
    public static void addCommonProperties(JSONObject object, boolean all) {
    }

    public static void emit(String event, JSONObject object) {
    }

    public static void logArgs(Object... args) {
    }
}
