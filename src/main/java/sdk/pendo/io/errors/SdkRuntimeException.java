/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package sdk.pendo.io.errors;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SdkRuntimeException extends RuntimeException {
    public SdkRuntimeException(String message) {
        super(message);
    }
}
