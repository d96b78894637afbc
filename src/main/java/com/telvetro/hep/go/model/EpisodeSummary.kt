/*
 * Holds one episode's record fields as nullable values and derives flags and display text from
 * them. The integer fields active and empty_episode act as flags that count only when they are
 * non-null and above zero. getEpisodeName falls back to a label built from the start and end dates
 * through getDisplayDate.
 */
package com.telvetro.hep.go.model

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.Instrumented
import java.util.Date
import org.joda.time.format.DateTimeFormat

@Instrumented
open class EpisodeSummary {

    var student_id: Long? = null
    open var id: Long? = null
    private var name: String? = null
    private var created_at: Date? = null
    var started_at: Date? = null
    var ended_at: Date? = null
    private var updated_at: Date? = null
    var active: Int? = null
    var deleted: Int? = null
    var deleted_at: Date? = null
    var empty_episode: Int? = null
    var token: String? = null
    var patient_id: Long? = null
    var program: EpisodeProgram? = null

    fun isEmpty(): Boolean {
        // A null, zero or negative count reads as not empty.
        return empty_episode != null && empty_episode as Int > 0
    }

    var state: EpisodeState = EpisodeState.UNCHANGED
        set(value) {
            field = value
        }

    fun isNewOrUpdated(): Boolean {
        return state !== EpisodeState.UNCHANGED
    }

    fun isActive(): Boolean {
        return this.active != null && this.active!! > 0;
    }

    // Can be null
    open val updatedDate: Date?
        get() {
            // The date comes from the attached program, not from this record's own updated_at, and
            // empty episodes report null even when a program is set.
            if (!this.isEmpty() && program != null) {
                return program?.updated_at
            } else return null
        }

    fun getCreatedDate(): Date? {
            return this.created_at;
        }

    private fun getDisplayDate(date: Date?): String {
        if (date == null) {
            return "unknown"
        }

        // Prints the date's epoch milliseconds as a two-digit month and day followed by a
        // four-digit year.
        val dtf = DateTimeFormat.forPattern("MM/dd/YYYY")
        return dtf.print(date.time)
    }

    // Returns the name if set; otherwise the start date with the current suffix
    // for an active episode, or the start and end dates for an inactive one
    fun getEpisodeName(): String? {
            val tmp = name
            if (tmp == null) {
                if (!this.isActive()) {
                    // A null active counts as inactive, so such an episode shows a start-to-end
                    // range, with "unknown" for any missing date.
                    return getDisplayDate(started_at) + HepApplication.getResourceString(R.string.mec_delimiter) + getDisplayDate(ended_at)
                }
                return getDisplayDate(started_at) + HepApplication.getResourceString(R.string.mec_current_suffix)
            }
            // we have a name, use it
            return tmp
        }

}
