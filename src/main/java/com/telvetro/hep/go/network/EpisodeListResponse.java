/*
 * Carries the reply to the episode list request in HepService: the episodes as EpisodeSummary
 * items and a nullable Boolean status.
 */
package com.telvetro.hep.go.network;

import com.telvetro.hep.go.model.EpisodeSummary;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public final class EpisodeListResponse {
    private List<? extends EpisodeSummary> episodes;
    private Boolean status;

    /**
     * Returns the field itself typed as List<EpisodeSummary>, so a list stored through setEpisodes
     * comes back as the same instance.
     */
    public final List<EpisodeSummary> getEpisodes() {
        return (List<EpisodeSummary>) this.episodes;
    }

    public final Boolean getStatus() {
        return this.status;
    }

    public final void setEpisodes(List<? extends EpisodeSummary> episodes) {
        this.episodes = episodes;
    }

    public final void setStatus(Boolean status) {
        this.status = status;
    }
}
