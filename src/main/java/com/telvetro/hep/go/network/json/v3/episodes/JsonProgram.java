/*
 * Holds one program as Gson reads it from episode responses: its id, texts, timestamps, author and
 * student ids, and its exercise and pathology entries.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;

@Instrumented
public class JsonProgram {
    public Long id;
    public String name;
    public String description;
    public String note;
    public Date created_at;
    public Long prepared_by;
    public Date updated_at;
    public Long student_id;
    /**
     * Either list stays null when its key is missing from the JSON, so check it before iterating.
     */
    public ArrayList<ProgramExercise> program_exercises;
    public ArrayList<ProgramPathology> program_pathologies;

    public JsonProgram(Long id, String name, String description, String note, Long prepared_by,
                       String created_at, String updated_at, Long student_id,
                       ArrayList<ProgramExercise> program_exercises,
                       ArrayList<ProgramPathology> program_pathologies) {
    }
}
