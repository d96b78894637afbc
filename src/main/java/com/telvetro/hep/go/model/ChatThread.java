/*
 * A chat dialog model that implements ChatKit's IDialog for IMessage. It keeps an ordered list of
 * ChatMessage objects along with users, an unread count, a program exercise id, a total count and
 * the current user's commenter id. The IMessage-typed getLastMessage and setLastMessage forward to
 * their ChatMessage-typed counterparts. Both constructors create an empty message list, so
 * addMessage and getLastChatMessage work until setMessages replaces that list.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ChatThread implements IDialog<IMessage> {
    private long myCommenterId;
    private List<ChatMessage> messages;
    private String id;
    private String dialogName;
    private String dialogPhoto;
    private ArrayList<ChatUser> users;
    private int unreadCount;
    private long programExerciseId;
    private long totalCount;

    public ChatThread(String id, String dialogName, String dialogPhoto, int unreadCount, long programExerciseId, long totalCount) {
        this.id = id;
        this.programExerciseId = programExerciseId;
        this.totalCount = totalCount;
        this.dialogName = dialogName;
        this.dialogPhoto = dialogPhoto;
        this.users = users;
        this.unreadCount = unreadCount;
        // The message list starts empty here so that addMessage and getLastChatMessage never meet
        // a null list on a new thread.
        this.messages = new ArrayList();
    }

    public void addMessage(ChatMessage chatMessage) {
        this.messages.add(chatMessage);
    }

    public void addUsers(ArrayList<ChatUser> users) {
        this.users = users;
    }

    public void clearUnreadCount() {
        this.unreadCount = 0;
    }

    public String getDialogName() {
        return this.dialogName;
    }

    public String getDialogPhoto() {
        return this.dialogPhoto;
    }

    public String getId() {
        return this.id;
    }

    public IMessage getLastMessage() {
        return getLastChatMessage();
    }

    /**
     * Treats the element at index 0 as the last message, so messages [m3, m2, m1] give m3. An
     * empty list gives null.
     */
    public ChatMessage getLastChatMessage() {
        if (this.messages.size() > 0) {
            return this.messages.get(0);
        }
        return null;
    }

    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    public long getMyCommenterId() {
        return this.myCommenterId;
    }

    public long getProgramExerciseId() {
        return this.programExerciseId;
    }

    public long getTotalCount() {
        return this.totalCount;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    /**
     * Satisfies IDialog's raw-typed getUsers by returning the same ArrayList that getUserList
     * returns.
     */
    public List getUsers() {
        return getUserList();
    }

    public ArrayList<ChatUser> getUserList() {
        return this.users;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public void setDialogPhoto(String dialogPhoto) {
        this.dialogPhoto = dialogPhoto;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastMessage(ChatMessage chatMessage) {
    }

    /**
     * Callers must pass a ChatMessage; any other IMessage implementation throws ClassCastException
     * at the cast.
     */
    public void setLastMessage(IMessage message) {
        setLastMessage((ChatMessage) message);
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public void setMyCommenterId(long myCommenterId) {
        this.myCommenterId = myCommenterId;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setUsers(ArrayList<ChatUser> users) {
        this.users = users;
    }

    /**
     * Only the message list is set here; id, names, users and counters keep Java defaults until
     * their setters run.
     */
    public ChatThread() {
        this.messages = new ArrayList();
    }
}
