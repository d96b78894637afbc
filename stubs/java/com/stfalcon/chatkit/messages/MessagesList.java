// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

/**
 * The list of one thread's messages, laid out bottom up, that asks its adapter for older messages
 * when scrolled to the top.
 */
public class MessagesList extends RecyclerView {

    private static final int VISIBLE_THRESHOLD = 5;

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        // The attributes go only to RecyclerView here, unlike ChatKit, which also reads its
        // message list style from them.
        super(context, attrs);
    }

    public MessagesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public <MESSAGE extends IMessage> void setAdapter(final MessagesListAdapter<MESSAGE> adapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            private int previousTotalItemCount = 0;
            private boolean loading = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (totalItemCount < previousTotalItemCount) {
                    previousTotalItemCount = totalItemCount;
                    if (totalItemCount == 0) {
                        loading = true;
                    }
                }
                if (loading && totalItemCount > previousTotalItemCount) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }
                if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
                    loading = true;
                    adapter.onLoadMore(adapter.getMessagesCount(), totalItemCount);
                }
            }
        });
        super.setAdapter(adapter);
    }
}
