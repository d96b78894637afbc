package com.telvetro.hep.go.activities;

import android.view.View;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;

import java.util.ArrayList;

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
                activity.progressContainer.setVisibility(View.VISIBLE);
                activity.progressSpinner.startAnimation();
                break;

            case 2:
                activity.progressSpinner.stopAnimation();
                activity.progressContainer.setVisibility(View.GONE);
                break;

            case 3:
                {
                    // clear the shown messages, then load them again
                    com.stfalcon.chatkit.messages.s adapter = activity.messagesAdapter;
                    ArrayList items = adapter.d;
                    if (items != null) {
                        items.clear();
                        adapter.d();
                    }
                    activity.loadNextPage();
                    break;
                }

            default:
                {
                    // clear the shown messages, then show the cached thread
                    com.stfalcon.chatkit.messages.s adapter = activity.messagesAdapter;
                    ArrayList items = adapter.d;
                    if (items != null) {
                        items.clear();
                        adapter.d();
                    }
                    activity.messagesAdapter.h(HepApplication.getProgramMessages().getThreadByProgramExerciseId(activity.programExerciseId).getMessages());
                    activity.messagesAdapter.d();
                }
        }
    }
}
