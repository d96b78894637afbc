/*
 * Stores the reps for one set, keeping reps counted while watching apart from reps the user
 * reported.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class SetEngagement {
    var set_order: Int = 0
    var watched_reps: Int = 0
    var reported_reps: Int? = null
    var id: Long = 0
    var raw_date: String? = null
    var engagement_date: String? = null
    var exercise_engagement_id: Long = 0

    constructor(set_order: Int, watch_reps: Int, reports_reps: Int){
        this.set_order = set_order
        this.watched_reps = watch_reps
        this.reported_reps = reports_reps
    }

    constructor(set_order: Int, watch_reps: Int){
        this.set_order = set_order
        this.watched_reps = watch_reps
    }

    /**
     * Reported reps take priority when present. A set built as (1, 8) has no reported reps, so it
     * returns 8.
     */
    fun effectiveReps(): Int {
        return reported_reps ?: watched_reps
    }
}
