/*
 * Lists the provider-side consent states of a telehealth call, with int codes 100 to 104 in
 * declaration order. getRawType returns the code, and getEntries returns the constants held in
 * $ENTRIES.
 */
package com.telvetro.hep.go.model;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum TelehealthProviderState {
    OFFLINE(100),
    INITIAL(101),
    CONSENT_RECEIVED(102),
    CONSENT_APPROVED(103),
    CONSENT_DENIED(104);

    private final int rawType;

    TelehealthProviderState(int rawType) {
        this.rawType = rawType;
    }

    public static EnumEntries<TelehealthProviderState> getEntries() {
        return $ENTRIES;
    }

    public final int getRawType() {
        return this.rawType;
    }

    private static final EnumEntries $ENTRIES = g.p(values());
}
