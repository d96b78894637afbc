/*
 * Request body for submitting survey answers: the surveyId plus a list of SurveyAnswer entries,
 * each filled through setters.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public final class TelehealthSurveyPost {
    private List<SurveyAnswer> answers;
    private int surveyId;

    /**
     * One answer keyed by questionId, carrying a text response and a list of option ids. Both are
     * plain setters, so which of them to fill is up to the caller.
     */
    @Instrumented
    public static final class SurveyAnswer {
        private List<String> optionIds;
        private int questionId;
        private String response;

        public final List<String> getOptionIds() {
            return this.optionIds;
        }

        public final int getQuestionId() {
            return this.questionId;
        }

        public final String getResponse() {
            return this.response;
        }

        public final void setOptionIds(List<String> optionIds) {
            this.optionIds = optionIds;
        }

        public final void setQuestionId(int questionId) {
            this.questionId = questionId;
        }

        public final void setResponse(String response) {
            this.response = response;
        }
    }

    public final List<SurveyAnswer> getAnswers() {
        return this.answers;
    }

    public final int getSurveyId() {
        return this.surveyId;
    }

    /**
     * Stores the given list itself, so later changes to that list show up in this post.
     */
    public final void setAnswers(List<SurveyAnswer> answers) {
        this.answers = answers;
    }

    public final void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }
}
