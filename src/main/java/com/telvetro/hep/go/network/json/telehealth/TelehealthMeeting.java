/*
 * Summarises one telehealth meeting: its id, provider name, creation date as a string and an
 * in-meeting flag.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TelehealthMeeting {
    private String createdDate;
    /**
     * Defaults to false when the JSON omits it.
     */
    private boolean isInMeeting;
    private String meetingId;
    private String providerName;

    public final String getCreatedDate() {
        return this.createdDate;
    }

    public final String getMeetingId() {
        return this.meetingId;
    }

    public final String getProviderName() {
        return this.providerName;
    }

    public final boolean isInMeeting() {
        return this.isInMeeting;
    }
}
