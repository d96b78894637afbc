/*
 * One question of a SurveyResponse: its id, statement, numeric type, answer options and order,
 * read from JSON with getters only.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public final class SurveyQuestion {
    private List<String> options;
    /**
     * Set to 0 at declaration, so getOrder returns 0 for objects built with new.
     */
    private final Integer order = 0;
    private int questionId;
    private String statement;
    private Integer type;

    public final List<String> getOptions() {
        return this.options;
    }

    public final Integer getOrder() {
        return this.order;
    }

    public final int getQuestionId() {
        return this.questionId;
    }

    public final String getStatement() {
        return this.statement;
    }

    public final Integer getType() {
        return this.type;
    }

}
