/*
 * Holds the reply to joining a telehealth meeting. It carries the session id, token and API key
 * for the video session, timestamps kept as raw strings, the patient and provider identities and
 * the participant list. Only id can be changed after parsing. toString joins id, apiKey, sessionId
 * and token into a multi-line text.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;
import java.util.List;

@Instrumented
public final class TelehealthJoinMeetingResponse {
    private String apiKey;
    /**
     * Kept as a String, not a Date, so the text is returned exactly as received and any parsing is
     * left to callers.
     */
    private String callStartedAt;
    private String createdAt;
    private String id;
    private List<TelehealthParticipant> participants;
    private TelehealthIdentity patient;
    private TelehealthIdentity provider;
    private String sessionId;
    private String token;

    private final int getSeconds() {
        return new Date().getSeconds();
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    public final String getCallStartedAt() {
        return this.callStartedAt;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getId() {
        return this.id;
    }

    public final List<TelehealthParticipant> getParticipants() {
        return this.participants;
    }

    public final TelehealthIdentity getPatient() {
        return this.patient;
    }

    public final TelehealthIdentity getProvider() {
        return this.provider;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TelehealthJoinMeetingResponse: id=" + this.id + " apiKey=" + this.apiKey + "  \n **** sessionId=" + this.sessionId + " \n **** token=" + this.token;
    }
}
