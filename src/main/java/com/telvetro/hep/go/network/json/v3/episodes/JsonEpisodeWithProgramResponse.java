/*
 * Parses an episode response into the episode, its current program, earlier programs and two flags
 * for showing NPS and allowing messaging. createFromString builds a fresh Gson on each call and
 * maps JSON keys to fields by name.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class JsonEpisodeWithProgramResponse {
    private boolean show_nps;
    private boolean allow_messaging;
    private JsonEpisode episode;
    private JsonProgram program;
    /**
     * Stays null when the key is absent, so check it before iterating.
     */
    private List<JsonProgram> old_programs;

    public static JsonEpisodeWithProgramResponse createFromString(String src) {
        return GsonInstrumentation.fromJson(new Gson(), src, JsonEpisodeWithProgramResponse.class);
    }


    public JsonEpisode getEpisode() {
        return episode;
    }
    public boolean getMessaging() {return allow_messaging; }
    public List<JsonProgram> getOldPrograms() {
        return old_programs;
    }
    public JsonProgram getProgram() { return program; }
    public boolean getShowNps() { return show_nps; }
}
