/*
 * A mutable holder for one program's id, name, active value and its created, updated and end
 * dates. Every field is a reference type, so any of them can be null until it is set.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;

@Instrumented
public final class EpisodeProgram {
    /**
     * Stored as an Integer, so an unset value stays null and is distinct from 0.
     */
    private Integer active;
    private Date created_at;
    private Date end_date;
    private Long id;
    private String name;
    private Date updated_at;

    public final Integer getActive() {
        return this.active;
    }

    public final Date getCreated_at() {
        return this.created_at;
    }

    public final Date getEnd_date() {
        return this.end_date;
    }

    public final Long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final Date getUpdated_at() {
        return this.updated_at;
    }

    public final void setActive(Integer active) {
        this.active = active;
    }

    public final void setCreated_at(Date createdAt) {
        this.created_at = createdAt;
    }

    public final void setEnd_date(Date endDate) {
        this.end_date = endDate;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setUpdated_at(Date updatedAt) {
        this.updated_at = updatedAt;
    }
}
