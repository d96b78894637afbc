/*
 * Pairs a skip reason code with an optional free-text reason.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class SkippedReason (var skipped_reason: Int, var other_reason: String? = null)
