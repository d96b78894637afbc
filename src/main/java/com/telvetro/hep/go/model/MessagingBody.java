/*
 * Builds a message payload of content, an entity type and a type id string, choosing the entity
 * type from the id the caller passes.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class MessagingBody {
    private String content;
    private long entity_type;
    private String type_id;

    public static MessagingBody createFromChars(CharSequence charSequence, long typeId, long generalTypeId) {
        MessagingBody messagingBody = new MessagingBody();
        // -2 selects entity type 1, identified by the second id
        if (typeId == -2) {
            messagingBody.entity_type = 1;
            messagingBody.type_id = String.valueOf(generalTypeId);
        } else {
            // Any id other than -2 gives entity type 2 with that id as decimal text; for example,
            // 42 gives "42".
            messagingBody.entity_type = 2;
            messagingBody.type_id = String.valueOf(typeId);
        }
        // String.valueOf turns a null CharSequence into the text "null" instead of throwing.
        messagingBody.content = String.valueOf(charSequence);
        return messagingBody;
    }
}
