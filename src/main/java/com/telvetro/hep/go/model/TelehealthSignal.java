/*
 * Holds one telehealth signal as a set of nullable fields with plain getters. Setters exist only
 * for message, participant id, state, timestamp and type. Nothing is set on construction, so every
 * field starts null.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TelehealthSignal {
    /**
     * action, isMuted, position, startedAt and videoUrl have no setters in this class, so within
     * it they are only read.
     */
    private Integer action;
    /**
     * Boxed and possibly null, so unboxing isMuted() into a boolean throws while it is unset.
     */
    private Boolean isMuted;
    private String message;
    private String participantId;
    private Double position;
    private String startedAt;
    private Integer state;
    private String timestamp;
    private String type;
    private String videoUrl;

    public final Integer getAction() {
        return this.action;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getParticipantId() {
        return this.participantId;
    }

    public final Double getPosition() {
        return this.position;
    }

    public final String getStartedAt() {
        return this.startedAt;
    }

    public final Integer getState() {
        return this.state;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final String getType() {
        return this.type;
    }

    public final String getVideoUrl() {
        return this.videoUrl;
    }

    public final Boolean isMuted() {
        return this.isMuted;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public final void setState(Integer state) {
        this.state = state;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public final void setType(String type) {
        this.type = type;
    }
}
