package com.telvetro.hep.go.support;

import android.view.View;

import com.telvetro.hep.go.model.ChatMessage;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Outgoing text bubble that writes the message's creation time into K0 after the default binding.
 */
@Instrumented
public class CustomOutgoingTextMessageViewHolder extends com.stfalcon.chatkit.messages.k {

    /**
     * Creates a new view holder for an outgoing text message
     *
     * @param itemView the item's view.
     */
    public CustomOutgoingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final void u(com.stfalcon.chatkit.commons.models.a_2 message) {
        // Any message that is not a ChatMessage throws ClassCastException here.
        ChatMessage msg = (ChatMessage) message;

        super.u(msg);

        if (K0 != null)
            K0.setText(com.google.android.gms.dynamite.g.L(msg.getCreatedAt()));
    }

    @Override
    public final void t(Object o) {
        // Binding through t runs the same steps as u.
        ChatMessage msg = (ChatMessage) o;

        super.u(msg);

        if (K0 != null)
            K0.setText(com.google.android.gms.dynamite.g.L(msg.getCreatedAt()));
    }
}
