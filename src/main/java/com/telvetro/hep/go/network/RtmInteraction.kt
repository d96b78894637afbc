/*
 * Holds an interaction id, engagement date string and episode id.
 */
package com.telvetro.hep.go.network

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class RtmInteraction(val interaction_id: Int, val engagement_date: String, val episode_id: Long)
