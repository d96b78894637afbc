/*
 * Records one viewing of a program item, either a pathology or an exercise, with its watch time,
 * completion flag and the time it was built. Each of the three constructors fills every field.
 * Which constructor is called fixes the type string, and each one sets date_viewed by passing the
 * current Date to g.I.
 */
package com.telvetro.hep.go.data

import com.google.android.gms.dynamite.g
import com.newrelic.agent.android.instrumentation.Instrumented
import java.util.Date

@Instrumented
class PathologyCompletion {
    var program_id: Long = 0
    var time_watched: Long = 0
    var completed: Boolean = false
    var type: String = ""
    var type_id: Long = 0
    var date_viewed: String = ""

    /**
     * basic pathology completion, marked completed with no watch time
     */
    constructor(program_id: Long, type_id: Long){
        this.program_id = program_id
        this.time_watched = 0
        this.type = "pathology"
        this.type_id = type_id
        this.completed = true
        this.date_viewed = g.I(Date())
    }

    /**
     * pathology completion with the given watch time and completion state
     */
    constructor(program_id: Long, type_id: Long, time_watched: Long, completed: Boolean){
        this.program_id = program_id
        this.time_watched = time_watched
        this.type = "pathology"
        this.type_id = type_id
        this.completed = completed
        this.date_viewed = g.I(Date())
    }

    /**
     * exercise completion; the extra flag only selects this constructor
     */
    constructor(program_id: Long, exercise_id: Long, time_watched: Long, completed: Boolean, exercise: Boolean){
        this.program_id = program_id
        this.time_watched = time_watched
        // The exercise id is stored in type_id, so type must be checked to tell which kind of id
        // type_id holds.
        this.type = "exercise"
        this.type_id = exercise_id
        this.completed = completed
        this.date_viewed = g.I(Date())
    }


}
