/*
 * Holds a message thread as read from JSON: identifiers, entity type, counters and the list of
 * Message objects inside it, with getters only. The constructor presets id and type_id to empty
 * strings. The message list, counts and dates keep Java defaults (null or zero) when the JSON
 * omits them.
 */
package com.telvetro.hep.go.network.json.messaging;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;
import java.util.List;

@Instrumented
public final class MessageThread {
    private Date created_at;
    private long entity_type;
    private final String id;
    private List<Message> messages;
    private long total_count;
    private final String type_id;
    private long unread_count;
    private Date updated_at;

    public MessageThread() {
        this.id = "";
        this.type_id = "";
    }

    public final Date getCreated_at() {
        return this.created_at;
    }

    public final long getEntity_type() {
        return this.entity_type;
    }

    public final String getId() {
        return this.id;
    }

    public final List<Message> getMessages() {
        return this.messages;
    }

    public final long getTotal_count() {
        return this.total_count;
    }

    public final String getType_id() {
        return this.type_id;
    }

    public final long getUnread_count() {
        return this.unread_count;
    }

    public final Date getUpdated_at() {
        return this.updated_at;
    }
}
