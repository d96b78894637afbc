/*
 * Holds a push notification's type and episode id, each defaulting to -1.
 */
package com.telvetro.hep.go.data

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
data class PushNotificationData(val notificationType: Int = -1, val episodeId: Long = -1)
