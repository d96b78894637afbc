/*
 * Holds the session info reply: whether to show a communication prompt, the organization id as an
 * int, and the patient as a SessionPatientInfo, each with a plain getter and setter. getPatient
 * returns null when no patient was set.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class SessionInfo {
    private boolean communication_prompt;
    private int organization_id;
    private SessionPatientInfo patient;

    public final boolean getCommunication_prompt() {
        return this.communication_prompt;
    }

    public final int getOrganization_id() {
        return this.organization_id;
    }

    public final SessionPatientInfo getPatient() {
        return this.patient;
    }

    public final void setCommunication_prompt(boolean communicationPrompt) {
        this.communication_prompt = communicationPrompt;
    }

    public final void setOrganization_id(int organizationId) {
        this.organization_id = organizationId;
    }

    public final void setPatient(SessionPatientInfo sessionPatientInfo) {
        this.patient = sessionPatientInfo;
    }
}
