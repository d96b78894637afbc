/*
 * Base for JSON-convertible screen events keyed by a timestamp and a retroactive screen id.
 */
package sdk.pendo.io.snapshot2

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
abstract class RetroactiveScreenEvent(
    val timestamp: Long,
    val retroactiveScreenId: String
): JsonConvertible
