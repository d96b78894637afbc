package com.telvetro.hep.go.support;

import android.view.View;

import com.telvetro.hep.go.model.ChatMessage;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Outgoing text bubble that writes the message's creation time into its time view after the default binding.
 */
@Instrumented
public class CustomOutgoingTextMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<IMessage> {

    /**
     * Creates a new view holder for an outgoing text message
     *
     * @param itemView the item's view.
     */
    public CustomOutgoingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final void onBind(IMessage message) {
        // Any message that is not a ChatMessage throws ClassCastException here.
        ChatMessage msg = (ChatMessage) message;

        super.onBind(msg);

        if (time != null)
            time.setText(com.google.android.gms.dynamite.g.L(msg.getCreatedAt()));
    }
}
