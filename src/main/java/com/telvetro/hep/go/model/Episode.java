/*
 * Gathers the episode, its current program, the NPS and messaging flags and the older programs
 * from one JsonEpisodeWithProgramResponse. Two episodes are equal when they share the episode
 * token, the program name and the program's updated_at time. toJson serializes the whole object,
 * including the messaging flag that has no getter, with Gson through New Relic's instrumentation
 * wrapper.
 */
package com.telvetro.hep.go.model;

import com.google.gson.Gson;
import com.telvetro.hep.go.network.json.v3.episodes.JsonEpisode;
import com.telvetro.hep.go.network.json.v3.episodes.JsonEpisodeWithProgramResponse;
import com.telvetro.hep.go.network.json.v3.episodes.JsonProgram;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;
import java.util.List;

@Instrumented
public class Episode {
    private JsonEpisode _episode;
    private boolean _messaging;
    private List<JsonProgram> _old_programs;
    private JsonProgram _program;
    private boolean _showNps;

    public Episode(JsonEpisodeWithProgramResponse jsonEpisodeWithProgramResponse) {
        this._episode = jsonEpisodeWithProgramResponse.getEpisode();
        this._program = jsonEpisodeWithProgramResponse.getProgram();
        this._showNps = jsonEpisodeWithProgramResponse.getShowNps();
        this._messaging = jsonEpisodeWithProgramResponse.getMessaging();
        this._old_programs = jsonEpisodeWithProgramResponse.getOldPrograms();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Episode)) {
            return false;
        }
        Episode episode = (Episode) obj;
        String token = this._episode.token;
        boolean sameToken = token != null ? token.equals(episode._episode.token) : episode._episode.token == null;
        String name = this._program.name;
        boolean sameName = name != null ? name.equals(episode._program.name) : episode._program.name == null;
        Date date = this._program.updated_at;
        Date date2 = episode._program.updated_at;
        boolean sameUpdate = date != null ? date.equals(date2) : date2 == null;
        return sameToken && sameName && sameUpdate;
    }

    public JsonEpisode getEpisode() {
        return this._episode;
    }

    public List<JsonProgram> getOldPrograms() {
        return this._old_programs;
    }

    public JsonProgram getProgram() {
        return this._program;
    }

    public boolean getShowNps() {
        return this._showNps;
    }

    /**
     * A null episode or program contributes 0 to the hash. For example, an episode hash of 2 and a
     * program hash of 5 give 2 * 13 + 5 = 31.
     */
    @Override
    public int hashCode() {
        JsonEpisode jsonEpisode = this._episode;
        int programHash = 0;
        int hashCode = (jsonEpisode != null ? jsonEpisode.hashCode() : 0) * 13;
        JsonProgram jsonProgram = this._program;
        if (jsonProgram != null) {
            programHash = jsonProgram.hashCode();
        }
        return hashCode + programHash;
    }

    public String toJson() {
        return GsonInstrumentation.toJson(new Gson(), this, Episode.class);
    }
}
