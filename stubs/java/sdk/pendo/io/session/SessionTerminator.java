// Stand-in for the analytics SDK's internals, which no registry serves: the member socket/TerminateHandler calls.
package sdk.pendo.io.session;

public final class SessionTerminator {
    public static final SessionTerminator INSTANCE = new SessionTerminator();

    public void terminate() {
    }
}
