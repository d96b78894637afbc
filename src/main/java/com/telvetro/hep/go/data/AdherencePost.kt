/*
 * Holds one session's adherence record, made up of program identity, timing fields and a list of
 * per-exercise engagements, and converts it to and from JSON with Gson, which uses the field names
 * as JSON keys. The init methods add engagements, which are then edited or queried by program
 * exercise id. Lookups stop at the first match, while the update methods change every match.
 * Skipped reasons go into each engagement's internal list, and copySkippedReasons copies them into
 * skipped_reasons before toJsonString if they should appear under that key.
 */
package com.telvetro.hep.go.data

import com.google.android.gms.dynamite.g
import com.google.gson.Gson
import com.telvetro.hep.go.activities.ProgressRecord
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.Date

@Instrumented
class AdherencePost {
    /**
     * type starts at 0, which is the same value as NOT_SET in the companion.
     */
    var type = 0
    var id: Long? = null
    var created_at: Date? = null
    var engagement_date: String? = null
    var raw_date: String? = null
    var time_zone: String? = null
    /**
     * Only the two-argument constructor sets uuid and program_id here; otherwise they are set when
     * Gson writes the fields during parsing.
     */
    var uuid: String? = null
        private set
    var program_id: Long = 0
        private set
    var time_period = 0
    /**
     * The no-argument constructor leaves this list unset, so every method below throws
     * UninitializedPropertyAccessException until the other constructor has run or Gson has filled
     * the list from JSON.
     */
    lateinit var exercise_engagements: ArrayList<ExerciseEngagement>
        private set

    constructor(id: Long, newUuid: String) {
        this.uuid = newUuid
        program_id = id
        exercise_engagements = ArrayList()
    }

    constructor() {}

    /**
     * Each engagement gets its internal list object itself, not a copy, so later changes to one
     * show in the other.
     */
    fun copySkippedReasons() {
        for (exercise in exercise_engagements) {
            exercise.skipped_reasons = exercise.internal_skipped_reasons
        }
    }

    /**
     * Parses into a new instance; the receiver's own fields are neither read nor changed.
     */
    fun createFromString(input: String): AdherencePost {
        return GsonInstrumentation.fromJson(Gson(), input, AdherencePost::class.java)
    }

    fun getNumberOfPainOrDifficultExercises(): Int {
        var i = 0
        for (exercise in exercise_engagements) {
            if (exercise.userSelectedPainful() || exercise.userSelectedDifficult()) {
                i++
            }
        }
        return i
    }

    /**
     * exerciseNum is a zero-based index counted only over engagements flagged painful or
     * difficult. With flags none, pain, none, difficult and exerciseNum 1, the fourth engagement
     * is returned. An index at or past the count from getNumberOfPainOrDifficultExercises returns
     * null.
     */
    fun getPainOrDifficultExercise(exerciseNum: Int): ProgressRecord? {
        var ret: ProgressRecord? = null
        var currentItem = 0
        for (item in exercise_engagements) {
            if (!item.userSelectedPainful() && !item.userSelectedDifficult()) {
                continue
            }
            if (exerciseNum == currentItem) {
                val itemId: Long = item.program_exercise_id
                val selectedPain: Boolean = item.userSelectedPainful()
                val selectedDifficult: Boolean = item.userSelectedDifficult()

                val reportedPain: Int? = item.reported_pain
                val reportedDifficulty: Int? = item.reported_difficulty
                val record = ProgressRecord()
                // ProgressRecord holds the id in recordId, the pain and difficulty flags in visible
                // and enabled, and the reported pain and difficulty in hours and minutes.
                record.recordId = itemId
                record.visible = selectedPain
                record.enabled = selectedDifficult
                record.hours = reportedPain
                record.minutes = reportedDifficulty
                ret = record
                break
            }
            currentItem++
        }
        return ret
    }

    /**
     * Collects the program exercise ids of engagements whose status is STATUS_SKIPPED, in list
     * order, keeping duplicates.
     */
    val skippedExerciseIds: ArrayList<Long>
        get() {
            val skippedList: ArrayList<Long> = ArrayList()
            if (exercise_engagements.isNotEmpty()) {
                for (item in exercise_engagements) {
                    if (item.status == ExerciseEngagement.Companion.STATUS_SKIPPED) {
                        skippedList.add(item.program_exercise_id)
                    }
                }
            }
            return skippedList
        }

    /**
     * Returns the first matching engagement's own list, so changes to it reach that engagement. An
     * absent id, or a match with a null list, gives a new empty list.
     */
    fun getSkippedReasons(exerciseId: Long): ArrayList<SkippedReason> {
        val ret: ArrayList<SkippedReason> = ArrayList()
        for (item in exercise_engagements) {
            if (item.program_exercise_id == exerciseId) {
                val skippedReasons: ArrayList<SkippedReason>? = item.skippedReasons
                if (skippedReasons != null) {
                    return skippedReasons
                }
                break
            }
        }
        return ret
    }

    /**
     * True as soon as one engagement is not skipped; false for an empty list.
     */
    fun haveExercisesNotSkipped(): Boolean {
        var ret = false
        for (safeItems in exercise_engagements) {
            if (safeItems.status != ExerciseEngagement.Companion.STATUS_SKIPPED) {
                ret = true
                break
            }
        }
        return ret
    }

    /**
     * Runs the same test as haveExercisesNotSkipped and writes a debug log when it fails,
     * including when the list is empty.
     */
    fun hasActivity(): Boolean {
        var ret = false
        for (item in exercise_engagements) {
            if (item.status != ExerciseEngagement.Companion.STATUS_SKIPPED) {
                ret = true
                break
            }
        }
        if (!ret) {
            LogInstrumentation.d(TAG, "session has only skipped exercises, ignore")
        }
        return ret
    }

    /**
     * Each init method appends, so list order follows call order, and the constructor chosen
     * decides how many set entries are prepared.
     */
    fun initCompleteExerciseEngagement(
        exerciseId: Long,
        setCount: Int,
        targetReps: Int,
        required: Boolean
    ) {
        val item = ExerciseEngagement(exerciseId, setCount, targetReps, required)
        exercise_engagements.add(item)
    }

    fun initSkippedExerciseEngagement(
        exerciseId: Long,
        setCount: Int,
        targetReps: Int,
        required: Boolean
    ) {
        val item = ExerciseEngagement(exerciseId, setCount, required)
        exercise_engagements.add(item)
    }

    fun initEmptyExerciseEngagement(
        exerciseId: Long,
        setCount: Int,
        targetReps: Int,
        required: Boolean
    ) {
        //we use this if we don't have the set info
        val item = ExerciseEngagement(exerciseId, required)
        exercise_engagements.add(item)
    }

    /**
     * Only the first engagement with this id is changed; an unknown id is ignored.
     */
    fun setSkippedReasons(exerciseId: Long, reasons: ArrayList<SkippedReason>) {
        for (exercise in exercise_engagements) {
            if (exercise.program_exercise_id == exerciseId) {
                exercise.internal_skipped_reasons = reasons
                break
            }
        }
    }

    fun toJsonString(): String {
        return GsonInstrumentation.toJson(Gson(), this)
    }

    /**
     * There is no break here, so every engagement with this id is updated. reported is the flag
     * that wasDifficult and the pain-or-difficult counts read.
     */
    fun updateDifficultExercise(exerciseId: Long, reported: Boolean, difficulty: Int?) {
        for (exercise in exercise_engagements) {
            if (exercise.program_exercise_id == exerciseId) {
                exercise.has_reported_difficulty = reported
                exercise.reported_difficulty = difficulty
            }
        }
    }

    fun updatePainfulExercise(exerciseId: Long, reported: Boolean, pain: Int?) {
        for (exercise in exercise_engagements) {
            if (exercise.program_exercise_id == exerciseId) {
                exercise.has_reported_pain = reported
                exercise.reported_pain = pain
            }
        }
    }

    /**
     * Reads only the first match and returns false when the id is absent.
     */
    fun wasDifficult(exerciseId: Long): Boolean {
        var ret = false
        for (exercise in exercise_engagements) {
            if (exercise.program_exercise_id == exerciseId) {
                ret = exercise.userSelectedDifficult()
                break
            }
        }
        return ret
    }

    fun wasPainful(exerciseId: Long): Boolean {
        var ret = false
        for (exercise in exercise_engagements) {
            if (exercise.program_exercise_id == exerciseId) {
                ret = exercise.userSelectedPainful()
                break
            }
        }
        return ret
    }

    companion object {
        /**
         * Log tag used by hasActivity.
         */
        private val TAG = g.i0("AdherencePost")

        const val NOT_SET = 0
        const val PLAYLIST = 1
        const val MANUAL = 2
    }
}
