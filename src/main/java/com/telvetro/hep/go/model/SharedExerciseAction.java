/*
 * Lists the actions on a shared exercise player, each paired with an int code from 0 to 5 that
 * follows declaration order. getRawType returns that code, and getEntries returns the constants
 * held in $ENTRIES.
 */
package com.telvetro.hep.go.model;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum SharedExerciseAction {
    INITIALIZE(0),
    CLOSE(1),
    PLAY(2),
    PAUSE(3),
    SEEK(4),
    MUTE(5);

    private final int rawType;

    SharedExerciseAction(int rawType) {
        this.rawType = rawType;
    }

    public static EnumEntries<SharedExerciseAction> getEntries() {
        return $ENTRIES;
    }

    public final int getRawType() {
        return this.rawType;
    }

    private static final EnumEntries $ENTRIES = g.p(values());
}
