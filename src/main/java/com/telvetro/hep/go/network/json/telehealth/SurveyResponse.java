/*
 * Holds a survey read from JSON: its id and the list of SurveyQuestion items to answer. The list
 * is null if omitted.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public final class SurveyResponse {
    private List<SurveyQuestion> questions;
    private int surveyId;

    public final List<SurveyQuestion> getQuestions() {
        return this.questions;
    }

    public final int getSurveyId() {
        return this.surveyId;
    }
}
