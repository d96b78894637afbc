/*
 * Holds the RTM survey reply read by getRtmSurvey: the survey id, its episode id, an int completed
 * value and two timestamps.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class RtmSurveyResponse {
    private int completed;
    private final String created_at;
    private long episode_id;
    private long id;
    private final String updated_at;

    /**
     * The timestamps are final and start as empty strings rather than null, and no method here
     * reassigns them.
     */
    public RtmSurveyResponse() {
        this.created_at = "";
        this.updated_at = "";
    }

    public final int getCompleted() {
        return this.completed;
    }

    public final String getCreated_at() {
        return this.created_at;
    }

    public final long getEpisode_id() {
        return this.episode_id;
    }

    public final long getId() {
        return this.id;
    }

    public final String getUpdated_at() {
        return this.updated_at;
    }
}
