/*
 * Maps the two survey question kinds to raw numeric codes, 1 for STAR_RATING and 2 for FILL_IN.
 * These codes can be compared with SurveyQuestion.getType.
 */
package com.telvetro.hep.go.network.json.telehealth;

import androidx.media3.common.audio.g;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.enums.EnumEntries;

@Instrumented
public enum SurveyQuestionType {
    STAR_RATING(1),
    FILL_IN(2);

    /**
     * Computed once when the enum initializes, from values(); getEntries returns this same object
     * on every call.
     */
    private static final EnumEntries ENTRIES = g.p(values());
    private final int rawType;

    SurveyQuestionType(int rawType) {
        this.rawType = rawType;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getRawType() {
        return this.rawType;
    }
}
