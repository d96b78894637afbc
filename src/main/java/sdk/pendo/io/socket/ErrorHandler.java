/*
 * Logs a socket error and reports the first argument's string form through ErrorReporter when
 * there is one. It then hands all arguments to SocketUtils.logArgs.
 */
package sdk.pendo.io.socket;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Arrays;

import sdk.pendo.io.errorreporting.ErrorReporter;
import sdk.pendo.io.logging.PendoLogger;
import sdk.pendo.io.n7.a_2.a_3;
import sdk.pendo.io.socketutils.SocketUtils;

@Instrumented
public final class ErrorHandler implements a_3 {

    @Override
    public void call(Object... args) {
        PendoLogger.d("SocketIO device got error: " + (args != null ? Arrays.toString(args) : ""));
        // Null args, an empty array, or a null first element all skip the report, while the log
        // line and logArgs still run.
        Object arg1 = args != null && args.length > 0 ? args[0] : null;
        if (null != arg1) {
            ErrorReporter.INSTANCE.report(arg1.toString());
        }

        SocketUtils.logArgs(args);
    }
}
