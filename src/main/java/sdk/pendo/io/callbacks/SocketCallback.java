/*
 * Empty interface with no methods, which each callback interface shown here extends.
 */
package sdk.pendo.io.callbacks;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public interface SocketCallback
{
}
