/*
 * Enumerates two RTM interaction kinds, each tied to a fixed integer code read through getRawType,
 * with getEntries exposing every constant as an EnumEntries list.
 */
package com.telvetro.hep.go.network;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum RtmInteractionType {
    RESOURCES_CLICK(10),
    ACTIVITY_CLICK(11);

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private final int rawType;
    private static final EnumEntries $ENTRIES;

    public final int getRawType() {
        return this.rawType;
    }

    static {
        // Filled once when the class loads, from values().
        $ENTRIES = g.p(values());
    }

    RtmInteractionType(int rawType) {
        this.rawType = rawType;
    }
}
