/*
 * Lists telehealth signal kinds, each with the string code it carries. The codes mostly mirror the
 * constant names in lower case, but MESSAGE uses msg. getRawType returns the code, and getEntries
 * returns the constants held in $ENTRIES.
 */
package com.telvetro.hep.go.model;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum SignalType {
    STATE("state"),
    EXERCISE("exercise"),
    CALL_ESTABLISHED("call_established"),
    PATIENT_VERIFIED("patient_verified"),
    MESSAGE("msg"),
    UNKNOWN("unknown");

    private final String rawType;

    SignalType(String rawType) {
        this.rawType = rawType;
    }

    public static EnumEntries<SignalType> getEntries() {
        return $ENTRIES;
    }

    public final String getRawType() {
        return this.rawType;
    }

    private static final EnumEntries $ENTRIES = g.p(values());
}
