/*
 * Lists the reasons a telehealth call can end, each with a readable string code. Most codes use
 * spaces, while RESTART_CALL maps to restart and ERROR_JOINING uses an underscore, so codes must
 * be compared exactly as written. getRawType returns the code.
 */
package com.telvetro.hep.go.model;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum TelehealthDisconnectReason {
    REFUSED_CONSENT("refused consent"),
    SYSTEM_DISCONNECT("system disconnect"),
    USER_DISCONNECT("user disconnect"),
    USER_TIMEOUT("user timeout"),
    UNLICENSED_LOCATION("unlicensed location"),
    RESTART_CALL("restart"),
    ERROR_JOINING("error_joining");

    private final String rawType;

    TelehealthDisconnectReason(String rawType) {
        this.rawType = rawType;
    }

    public static EnumEntries<TelehealthDisconnectReason> getEntries() {
        return $ENTRIES;
    }

    public final String getRawType() {
        return this.rawType;
    }

    private static final EnumEntries $ENTRIES = g.p(values());
}
