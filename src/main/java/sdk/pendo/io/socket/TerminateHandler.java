/*
 * Handles a terminate message by logging its arguments, or "args is null", and then ending the
 * session through SessionTerminator. The arguments affect only the log line.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Arrays;

import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;
import sdk.pendo.io.session.SessionTerminator;

@Instrumented
public final class TerminateHandler implements a_3 {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got terminate: " + (args != null ? Arrays.toString(args) : "args is null"));
        SessionTerminator.INSTANCE.terminate();
    }
}
