/*
 * Maps short launch-source codes to enum constants, each carrying its raw code, with UNKNOWN as
 * the fallback for any string that matches none of them.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
enum class LaunchSource(val rawType: String) {
    TELEHEALTH_WELCOME("tw"),
    TELEHEALTH_SMS("ts"),
    TELEHEALTH_EMAIL("te"),
    HEP_EMAIL("he"),
    HEP_SMS("hs"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Checks the input against each raw code in turn with exact, case-sensitive equality, so
         * "ts" gives TELEHEALTH_SMS while "TS" gives UNKNOWN.
         */
        fun getSourceFromString(stringSource : String) : LaunchSource {
            if (stringSource == TELEHEALTH_WELCOME.rawType) {
                return TELEHEALTH_WELCOME
            }
            if (stringSource == TELEHEALTH_SMS.rawType) {
                return TELEHEALTH_SMS
            }
            if (stringSource == TELEHEALTH_EMAIL.rawType) {
                return TELEHEALTH_EMAIL
            }
            if (stringSource == HEP_EMAIL.rawType) {
                return HEP_EMAIL
            }
            if (stringSource == HEP_SMS.rawType) {
                return HEP_SMS
            }
            return UNKNOWN
        }
    }
}
