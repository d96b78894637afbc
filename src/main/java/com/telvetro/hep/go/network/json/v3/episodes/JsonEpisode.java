/*
 * Holds one episode as Gson reads it; isArchived is true for any active value other than 1, such
 * as 0 or 2.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;

@Instrumented
public class JsonEpisode {
    public long id;
    public String token;
    public Date created_at;
    public long patient_id;
    public long active = 1; // default to active, only overwite if not active
    public Boolean rtm;

    /**
     * Gson uses this no-arg constructor, so active keeps its default of 1 when the key is absent.
     */
    private JsonEpisode() {
    }

    public JsonEpisode(long id, String token, long patient_id) {
        this.id = id;
        this.token = token;
        this.patient_id = patient_id;
    }

    public boolean isArchived() {
        return active != 1;
    }

}
