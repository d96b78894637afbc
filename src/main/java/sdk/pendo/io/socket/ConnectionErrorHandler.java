/*
 * Logs a connection error with its arguments, using an empty suffix when args is null, then passes
 * the same args to SocketUtils.logArgs. No state is changed and nothing is emitted.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Arrays;

import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;
import sdk.pendo.io.socketutils.SocketUtils;

@Instrumented
public final class ConnectionErrorHandler implements a_3 {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got connection error: " + (args != null ? Arrays.toString(args) : ""));
        SocketUtils.logArgs(args);
    }
}
