/*
 * Holds one chat message as four final fields set once by the constructor; the chat list library
 * reads them through the IMessage getters, and getUser narrows the return type to ChatUser so
 * callers reach isOnline without a cast.
 */
package com.telvetro.hep.go.model;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;

/**
 * One message of a chat thread, as built from the server's message.
 */
public class ChatMessage implements IMessage {
    private final String id;
    private final ChatUser user;
    private final String text;
    private final Date createdAt;

    public ChatMessage(String id, ChatUser user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public ChatUser getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }
}
