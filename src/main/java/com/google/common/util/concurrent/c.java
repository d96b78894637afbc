package com.google.common.util.concurrent;

import com.telvetro.hep.go.activities.ChatMessagesActivity;

import java.util.List;

/**
 * App code the shrinker merged under this name, picked by kind. Kind 25: adds a page of older
 * messages to the end of the chat screen's list, on the UI thread.
 */
public final class c implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;
    public final boolean flag;

    public c(Object target, Object payload, int kind, boolean flag) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        ChatMessagesActivity activity = (ChatMessagesActivity) target;
        activity.messagesAdapter.addToEnd((List) payload, flag);
    }
}
