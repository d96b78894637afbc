/*
 * Holds two boolean flags, resource_engagement and program_session, exposed through getters only;
 * with no setters or constructor arguments they start false.
 */
package com.telvetro.hep.go.data;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class InteractionDetails {

    private boolean resource_engagement;
    private boolean program_session;

    public InteractionDetails() {
        super();
    }

    public final boolean getProgram_session() {
        return program_session;
    }

    public final boolean getResource_engagement() {
        return resource_engagement;
    }
}
