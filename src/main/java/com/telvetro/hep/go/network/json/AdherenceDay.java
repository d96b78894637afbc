/*
 * Holds one day's adherence totals: a date string, a workout count and total minutes, each
 * returned unchanged by its getter, with the ints at 0 when never filled.
 */
package com.telvetro.hep.go.network.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AdherenceDay {
    private String date;
    private int number_of_workouts;
    private int total_minutes;

    public String getDate() {
        return date;
    }

    public int getTotalMinutes() {
        return total_minutes;
    }

    public int getTotalWorkouts() {
        return number_of_workouts;
    }
}
