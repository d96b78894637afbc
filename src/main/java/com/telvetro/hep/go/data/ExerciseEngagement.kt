/*
 * Tracks one exercise within a session: its per-set rep counts, pain and difficulty reports,
 * required flag and skipped reasons. It also works out a completion status from the sets. The
 * constructors prepare set entries numbered from 1, the add methods record reps into them, and
 * setEndStatus reads each set's effective reps to move status from the default STATUS_SKIPPED to
 * partial or complete. The required flag is stored as 0 or 1 and read back by isRequired.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class ExerciseEngagement {
    var id: Long = 0
    var program_exercise_id: Long = 0
    var program_session_id: Long = 0
    var status = STATUS_SKIPPED
    var has_reported_pain = false
    var reported_pain: Int? = null
    var has_reported_difficulty = false
    var reported_difficulty: Int? = null
    var set_engagements: ArrayList<SetEngagement> = ArrayList()
    var exercise_name = ""
    var exercise_image = ""
    var required = 0
    var internal_skipped_reasons: ArrayList<SkippedReason>? = null
    /**
     * Only AdherencePost.copySkippedReasons fills skipped_reasons. skippedReasons below has no
     * storage of its own and reads and writes internal_skipped_reasons.
     */
    var skipped_reasons: Any? = null
    var skippedReasons: ArrayList<SkippedReason>?
        get() = internal_skipped_reasons
        set(skippedReasons) {
            internal_skipped_reasons = skippedReasons
        }

    /**
     * construtor is used when setCount and reps aren't initially available
     */
    constructor(exerciseId: Long, required: Boolean) {
        this.program_exercise_id = exerciseId
        this.required = if(required) 1 else 0
    }

    constructor(exerciseId: Long, setCount: Int, required: Boolean) {
        this.program_exercise_id = exerciseId
        this.required = if(required) 1 else 0
        for (i in 1..setCount) {
            set_engagements.add(SetEngagement(i, 0))
        }
    }

    constructor(exerciseId: Long, setCount: Int, targetReps: Int, required: Boolean) {
        program_exercise_id = exerciseId
        this.required = if(required) 1 else 0
        for (i in 1..setCount) {
            set_engagements.add(SetEngagement(i, 0, targetReps))
        }
    }

    fun addReportedReps(set: Int, reportedReps: Int) {
        // Here set is a zero-based index, unlike addWatchedReps. Past the end, a single entry is
        // appended (numbered from 1, like the constructors) and gaps stay.
        if (set < set_engagements.size) {
            set_engagements[set].reported_reps = reportedReps
        } else {
            set_engagements.add(SetEngagement(set + 1, 0, reportedReps))
        }
    }

    /**
     * Here set is one-based and reps accumulate on the existing entry. Past the end, one entry
     * built from set and watchedReps is appended, and any gaps stay.
     */
    fun addWatchedReps(set: Int, watchedReps: Int) {
        if (set <= set_engagements.size) {
            val se = set_engagements[set - 1]
            se.watched_reps = se.watched_reps + watchedReps
        } else {
            set_engagements.add(SetEngagement(set, watchedReps))
        }
    }

    /**
     * Counts sets, starting from the first, whose effective reps reach goalReps. It checks no more
     * sets than are stored, so asking for 5 when 3 are stored checks 3.
     */
    fun completedSets(sets: Int, goalReps: Int): Int {
        var sets = sets
        var completed = 0
        if (sets > set_engagements.size) {
            sets = set_engagements.size
        }
        for (i in 0 until sets) {
            val setEngagement = set_engagements[i]
            if (setEngagement.effectiveReps() >= goalReps) {
                completed++
            }
        }
        return completed
    }

    fun isRequired(): Boolean {
        return (required > 0)
    }

    fun setEndStatus(personalSets: Int, personalReps: Int) {
        /**
         * engagement options
         * STATUS_COMPLETE (1) all expected sets and reps complete @ 100%
         * STATUS_PARTIAL (2) partial completion
         * STATUS_SKIPPED (3) zero completion (skipped)
         */
        status = STATUS_SKIPPED
        // Trace with 3 sets of 10 reps. Effective reps 10, 5 turn status partial after the first
        // set, and the short second set returns partial. 10, 10, 10 totals 30 and becomes
        // complete. 0, 10, 10 passes the short first set because status is still skipped, then
        // ends partial with 20 of 30.
        val prescribedReps = personalSets * personalReps
        var actualReps = 0

        var i = 1
        while (i <= personalSets) {
            // When fewer sets are stored than personalSets, the method keeps the status reached so
            // far, so it never reaches complete.
            if (i > set_engagements.size) {
                return
            }
            val set = set_engagements[i - 1]
            // Reps above the per-set target are capped, so extra reps in one set cannot make up
            // for a short set.
            actualReps += minOf(set.effectiveReps(), personalReps)
            if (actualReps > 0) {
                status = STATUS_PARTIAL
            }
            // an incomplete set ends a partial session
            val effectiveReps = set.effectiveReps()
            if (effectiveReps >= 0 && effectiveReps < personalReps && status == STATUS_PARTIAL) {
                return
            }
            i++
        }

        if(actualReps >= prescribedReps) {
            status = STATUS_COMPLETE
        }
    }

    fun userSelectedDifficult(): Boolean {
        return has_reported_difficulty
    }

    fun userSelectedPainful(): Boolean {
        return has_reported_pain
    }

    companion object {
        val STATUS_COMPLETE = 1
        val STATUS_PARTIAL = 2
        val STATUS_SKIPPED = 3
    }
}
