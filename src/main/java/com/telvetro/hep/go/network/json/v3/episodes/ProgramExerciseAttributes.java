/*
 * Holds one typed setting of a program exercise as a type and value pair, with the value kept as a
 * string. The TYPE_ constants are the type strings the code names.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProgramExerciseAttributes {

    public static final String TYPE_REPS = "reps";
    public static final String TYPE_SETS = "sets";
    public static final String TYPE_HOLD = "hold";
    public static final String TYPE_DAILY = "daily";
    public static final String TYPE_WEEKLY = "weekly";


    public int program_exercise_id;
    public String id;
    public String type;
    public String value;



}
