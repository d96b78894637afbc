/*
 * Holds a single program exercise id, set once in the constructor; the class offers no getter or
 * setter for it.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class MessageMarkAsRead {
    private long program_exercise_id;

    public MessageMarkAsRead(long programExerciseId) {
        this.program_exercise_id = programExerciseId;
    }
}
