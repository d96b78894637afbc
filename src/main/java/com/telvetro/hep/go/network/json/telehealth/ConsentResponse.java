/*
 * Holds a consent form reply: the form text, the forceRead flag, the selectable TelehealthRegion
 * list and the last used location.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public final class ConsentResponse {
    private boolean forceRead;
    private String formText;
    /**
     * Boxed Integer, so a missing last-used location stays null rather than reading as 0.
     */
    private Integer lastUsedLocationId;
    private List<TelehealthRegion> locations;

    public final boolean getForceRead() {
        return this.forceRead;
    }

    public final String getFormText() {
        return this.formText;
    }

    public final Integer getLastUsedLocationId() {
        return this.lastUsedLocationId;
    }

    public final List<TelehealthRegion> getLocations() {
        return this.locations;
    }
}
