/*
 * Pairs a metric id and name with a thumbs vote that starts as NONE and is changed by voteUp,
 * voteDown and unVote. Equality and hashing use only the id and name, so a vote never changes how
 * an instance compares.
 */
package com.telvetro.hep.go.model;

import com.telvetro.hep.go.network.json.v3.JsonNpsMetrics;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class VotableMetric {
    private int id;
    private String name;
    private Thumb rating;

    @Instrumented
    public enum Thumb {
        NONE,
        UP,
        DOWN
    }

    public VotableMetric(int id, String name) {
        this.id = id;
        this.name = name;
        this.rating = Thumb.NONE;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VotableMetric)) {
            return false;
        }
        VotableMetric votableMetric = (VotableMetric) obj;
        if (this.id != votableMetric.id || !getName().equals(votableMetric.getName())) {
            return false;
        }
        return true;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Thumb getVote() {
        return this.rating;
    }

    @Override
    public int hashCode() {
        // Example: id 2 and name A give 65*31 + 2*31 = 2015 + 62 = 2077.
        return this.name.hashCode() * 31 + (this.id * 31);
    }

    public void unVote() {
        this.rating = Thumb.NONE;
    }

    public void voteDown() {
        this.rating = Thumb.DOWN;
    }

    public void voteUp() {
        this.rating = Thumb.UP;
    }

    /**
     * Copies the id and name from the JSON metric, and the vote again starts at NONE.
     */
    public VotableMetric(JsonNpsMetrics.JsonMetric jsonMetric) {
        this.id = jsonMetric.getId();
        this.name = jsonMetric.getName();
        this.rating = Thumb.NONE;
    }
}
