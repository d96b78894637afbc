/*
 * Parses the messages reply into a status, an unread count and message groups per exercise.
 */
package com.telvetro.hep.go.network.json.v3.patients;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Map;

@Instrumented
public class JsonMessages {

    private boolean status;
    private int count_unread;
    /**
     * Gson turns each JSON object key into a Long, so the keys must be numeric strings such as
     * "42".
     */
    private Map<Long, JsonProgramMessages> program_exercises;

    public Map<Long, JsonProgramMessages> getProgramExercises() { return program_exercises; }
    public boolean getStatus() { return status; }
    public int getUnreadCount() { return count_unread; }

    public static JsonMessages createFromString(String src) {
        return GsonInstrumentation.fromJson(new Gson(), src, JsonMessages.class);
    }
}
