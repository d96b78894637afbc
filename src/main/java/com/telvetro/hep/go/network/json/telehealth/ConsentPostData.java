/*
 * Request body carrying the chosen location id for a consent post. The constructor requires the
 * id, and the setter can change it before sending.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class ConsentPostData {
    private int locationId;

    public ConsentPostData(int locationId) {
        this.locationId = locationId;
    }

    public final int getLocationId() {
        return this.locationId;
    }

    public final void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}
