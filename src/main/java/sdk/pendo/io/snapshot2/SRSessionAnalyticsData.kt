/*
 * Pairs a recording id with a recording session id as a value type, with equality and hashing
 * drawn from both fields.
 */
package sdk.pendo.io.snapshot2

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
data class SRSessionAnalyticsData(
    val recordingId: String,
    val recordingSessionId: String

    ) {
    /**
     * Prints both ids, e.g. SRSessionAnalyticsData(recordingId=a, recordingSessionId=b).
     */
    override fun toString(): String {
        return "SRSessionAnalyticsData(" +
                "recordingId=$recordingId, " +
                "recordingSessionId=$recordingSessionId" +
                ")"
    }
}
