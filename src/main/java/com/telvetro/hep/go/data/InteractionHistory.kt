/*
 * Holds a private list of InteractionDay entries and returns a new copy sorted by date on each
 * read.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class InteractionHistory {
    /**
     * list of InteractionDay objects
     */
    private val range: List<InteractionDay> = emptyList()
    val sortedRange: List<InteractionDay>
        get() = range.sortedBy { it.date }

}
