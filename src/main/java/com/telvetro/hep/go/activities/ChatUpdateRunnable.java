/*
 * Performs one UI update on a ChatMessagesActivity, chosen by the mode number given at
 * construction, so network callbacks such as ChatSendCallback can post it with runOnUiThread.
 * Modes 0 to 2 set the toolbar icon or show and hide the refreshing spinner. Mode 3 empties the
 * list and loads the next page, and any other mode empties it and refills it from the cached
 * thread.
 */
package com.telvetro.hep.go.activities;

import android.view.View;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;

import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.List;

public final class ChatUpdateRunnable implements Runnable {

    public final int mode;
    public final ChatMessagesActivity activity;

    public ChatUpdateRunnable(ChatMessagesActivity chatMessagesActivity, int i) {
        mode = i;
        activity = chatMessagesActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black87);
                break;

            case 1:
                activity.refreshingMessagesView.setVisibility(View.VISIBLE);
                activity.refreshingMessagesSpinner.startAnimation();
                break;

            case 2:
                activity.refreshingMessagesSpinner.stopAnimation();
                activity.refreshingMessagesView.setVisibility(View.GONE);
                break;

            case 3:
                {
                    // clear the shown messages, then load them again
                    MessagesListAdapter adapter = activity.messagesAdapter;
                    List items = adapter.items;
                    // The adapter's list may be null; then clearing and the change notice are
                    // skipped, but the reload still happens.
                    if (items != null) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // ChatSendCallback posts mode 3 right after clearing the cached thread for
                    // this program exercise id.
                    activity.loadNextPage();
                    break;
                }

            // ChatSendCallback posts 4 after a send error, which lands here, as does every value
            // outside 0 to 3.
            default:
                {
                    // clear the shown messages, then show the cached thread
                    MessagesListAdapter adapter = activity.messagesAdapter;
                    List items = adapter.items;
                    if (items != null) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    activity.messagesAdapter.addToEnd(HepApplication.getProgramMessages().getThreadByProgramExerciseId(activity.programExerciseId).getMessages(), false);
                    activity.messagesAdapter.notifyDataSetChanged();
                }
        }
    }
}
