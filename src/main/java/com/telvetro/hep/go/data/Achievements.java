/*
 * Plain holder of three int counters (current streak, all-time streak and number of exercises),
 * each with a getter and a setter.
 */
package com.telvetro.hep.go.data;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class Achievements {

    private int current_streak;
    private int all_time_streak;
    private int number_of_exercises;

    public Achievements() {
        super();
    }

    public final int getAll_time_streak() {
        return all_time_streak;
    }

    public final int getCurrent_streak() {
        return current_streak;
    }

    public final int getNumber_of_exercises() {
        return number_of_exercises;
    }

    /**
     * Setters store values as given, with no range or consistency checks, so a current streak
     * above the all-time streak is accepted.
     */
    public final void setAll_time_streak(int all_time_streak) {
        this.all_time_streak = all_time_streak;
    }

    public final void setCurrent_streak(int current_streak) {
        this.current_streak = current_streak;
    }

    public final void setNumber_of_exercises(int number_of_exercises) {
        this.number_of_exercises = number_of_exercises;
    }
}
