/*
 * Lists the patient-side consent states of a telehealth call, with int codes 10 to 15 in
 * declaration order. Provider states use 100 to 104, so the two sets of codes do not overlap.
 */
package com.telvetro.hep.go.model;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum TelehealthPatientState {
    OFFLINE(10),
    INITIAL(11),
    READING_CONSENT(12),
    SUBMITTED_CONSENT(13),
    CONSENT_OK(14),
    CONSENT_DENIED(15);

    private final int rawType;

    TelehealthPatientState(int rawType) {
        this.rawType = rawType;
    }

    public static EnumEntries<TelehealthPatientState> getEntries() {
        return $ENTRIES;
    }

    public final int getRawType() {
        return this.rawType;
    }

    private static final EnumEntries $ENTRIES = g.p(values());
}
