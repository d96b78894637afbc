/*
 * Holds one chat message as read from JSON: its text, sender, thread link and timestamps, exposed
 * through getters with no setters. The no-arg constructor gives the four string fields empty
 * defaults, so an instance made with new has no null ids or content. The dates and the sender stay
 * null until filled.
 */
package com.telvetro.hep.go.network.json.messaging;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;

@Instrumented
public final class Message {
    private final String content;
    private Date created_at;
    private final String id;
    private Sender sender;
    private long sender_type;
    private final String sender_type_id;
    private final String thread_id;
    private Date updated_at;

    public Message() {
        this.id = "";
        this.content = "";
        this.sender_type_id = "";
        this.thread_id = "";
    }

    public final String getContent() {
        return this.content;
    }

    public final Date getCreated_at() {
        return this.created_at;
    }

    public final String getId() {
        return this.id;
    }

    public final Sender getSender() {
        return this.sender;
    }

    public final long getSender_type() {
        return this.sender_type;
    }

    public final String getSender_type_id() {
        return this.sender_type_id;
    }

    public final String getThread_id() {
        return this.thread_id;
    }

    public final Date getUpdated_at() {
        return this.updated_at;
    }
}
