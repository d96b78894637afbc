// Stand-in for the analytics SDK's internals, which no registry serves: the member the socket handlers call.
package sdk.pendo.io.logging;

public final class PendoLogger {
    public static void d(String message) {
    }
}
