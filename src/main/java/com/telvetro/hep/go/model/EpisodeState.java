/*
 * Defines three states, UNCHANGED, NEW and UPDATED. getEntries returns one entries object, built
 * once at class load by passing values() to g.p.
 */
package com.telvetro.hep.go.model;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum EpisodeState {
    UNCHANGED,
    NEW,
    UPDATED;

    private static final EnumEntries $ENTRIES = g.p(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
