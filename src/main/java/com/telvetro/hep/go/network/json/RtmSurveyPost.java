/*
 * Carries one RTM survey submission, posted by HepService.sendRtmSurvey: the survey instance id
 * and answers to three questions. q_1 and q_2 are primitive ints that always hold a value, while
 * q_3 is an Integer that may be null.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class RtmSurveyPost {
    private long survey_instance_id;
    private int q_1;
    private int q_2;
    private Integer q_3;

    /**
     * Stores the arguments as given, with no range checks; for example, (42, 3, 5, null) builds
     * instance 42 with q_3 left null.
     */
    public RtmSurveyPost(long surveyInstanceId, int q1, int q2, Integer q3) {
        this.survey_instance_id = surveyInstanceId;
        this.q_1 = q1;
        this.q_2 = q2;
        this.q_3 = q3;
    }

    public final int getQ_1() {
        return this.q_1;
    }

    public final int getQ_2() {
        return this.q_2;
    }

    public final Integer getQ_3() {
        return this.q_3;
    }

    public final long getSurvey_instance_id() {
        return this.survey_instance_id;
    }

    public final void setQ_1(int q1) {
        this.q_1 = q1;
    }

    public final void setQ_2(int q2) {
        this.q_2 = q2;
    }

    public final void setQ_3(Integer q3) {
        this.q_3 = q3;
    }

    public final void setSurvey_instance_id(long surveyInstanceId) {
        this.survey_instance_id = surveyInstanceId;
    }
}
