/*
 * Describes who sent a Message: a display name, a numeric type and a type_id. The constructor
 * presets name and type_id to empty strings.
 */
package com.telvetro.hep.go.network.json.messaging;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class Sender {
    private final String name;
    private long type;
    private final String type_id;

    public Sender() {
        this.type_id = "";
        this.name = "";
    }

    public final String getName() {
        return this.name;
    }

    public final long getType() {
        return this.type;
    }

    public final String getType_id() {
        return this.type_id;
    }
}
