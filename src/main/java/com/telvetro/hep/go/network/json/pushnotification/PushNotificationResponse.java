/*
 * Holds a push notification reply with a message and an identifier, read from JSON keys spelled
 * like the capitalized field names.
 */
package com.telvetro.hep.go.network.json.pushnotification;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class PushNotificationResponse {
    private String Message;
    private String PNUUID;

    public final String getMessage() {
        return this.Message;
    }

    public final String getPNUUID() {
        return this.PNUUID;
    }
}
