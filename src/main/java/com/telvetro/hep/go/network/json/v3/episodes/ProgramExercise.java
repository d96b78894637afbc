/*
 * Holds one exercise entry of a program: its texts, sort order, set and rep ranges, schedule
 * strings, the linked Exercise and typed attribute rows.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

@Instrumented
public class ProgramExercise {

    public Long id;
    public Long exercise_id;
    public String name;
    public String description;
    public Integer flipped_video;
    public String note;
    public Integer sort_key;
    public Integer min_sets;
    public Integer max_sets;
    public Integer min_reps;
    public Integer max_reps;
    public String weekly;
    public String daily;
    public String created_at;
    public String updated_at;
    public Long program_id;
    public Exercise exercise;
    public ArrayList<ProgramExerciseAttributes> program_exercise_attributes;
    /**
     * The implicit no-arg constructor runs this initializer under Gson, so a missing priority
     * reads as 0.
     */
    public Integer priority = 0;

}
