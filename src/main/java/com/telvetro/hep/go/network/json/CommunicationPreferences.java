/*
 * Models a patient's text, email and push preference flags plus record metadata (ID, timestamps,
 * uuid). text and email are fixed at construction and have no setters, while push and the metadata
 * strings can change afterwards.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class CommunicationPreferences {
    /**
     * Neither the constructor nor any setter assigns ID, so it stays null unless filled from
     * outside this class's methods.
     */
    private Long ID;
    private String created_at;
    private String updated_at;
    private String uuid;
    /**
     * Final, so a changed text or email choice needs a new instance.
     */
    private final boolean text;
    private final boolean email;
    private boolean push;

    public final String getCreated_at() {
        return this.created_at;
    }

    public final boolean getEmail() {
        return this.email;
    }

    public final Long getID() {
        return this.ID;
    }

    public final boolean getPush() {
        return this.push;
    }

    public final boolean getText() {
        return this.text;
    }

    public final String getUpdated_at() {
        return this.updated_at;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final void setCreated_at(String createdAt) {
        this.created_at = createdAt;
    }

    public final void setPush(boolean push) {
        this.push = push;
    }

    public final void setUpdated_at(String updatedAt) {
        this.updated_at = updatedAt;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CommunicationPreferences(boolean text, boolean email) {
        this.text = text;
        this.email = email;
    }
}
