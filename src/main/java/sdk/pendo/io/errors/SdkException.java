/*
 * Checked exception that carries only a message, with no cause.
 */
package sdk.pendo.io.errors;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
