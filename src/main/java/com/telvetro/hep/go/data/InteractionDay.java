/*
 * Holds one day's interaction record: a Date taken at construction, an InteractionDetails object
 * created alongside it, and an activity flag, all exposed through getters only.
 */
package com.telvetro.hep.go.data;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;

@Instrumented
public final class InteractionDay {

    private final InteractionDetails details;
    private final Date date;
    private boolean activity;

    public InteractionDay() {
        super();
        details = new InteractionDetails();
        date = new Date();
    }

    public final boolean getActivity() {
        return activity;
    }

    public final Date getDate() {
        return date;
    }

    public final InteractionDetails getDetails() {
        return details;
    }
}
