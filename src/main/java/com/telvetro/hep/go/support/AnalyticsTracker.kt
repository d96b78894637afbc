package com.telvetro.hep.go.support

import android.content.Context
import com.telvetro.core.etc.PendoSession
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import sdk.pendo.io.Pendo

/**
 * If the allowed pref is not yet set, analytics are enabled (are allowed) by default.
 */
class AnalyticsTracker() : PendoSession() {
    
    companion object {
        val tag = com.google.android.gms.dynamite.g.i0(AnalyticsTracker::class.java.simpleName)
    }
    
    /**
     * Turned off by the user: the opt-out flag is already stored, so track() sends nothing more,
     * and the visitor session is dropped for an anonymous one.
     */
    fun disable() {
        LogInstrumentation.d(tag, "disable: analytics turned off by user config")
        PendoSession.startVisitorSession(null, null)
    }

    fun track(eventName: String) {
        // The preference is read on every call, so a change applies to the next event; a missing
        // key counts as allowed. application must be set first, or !! throws.
        val analyticsAllowed = application!!.getSharedPreferences("com.telvetro.core.primary_shared_prefs", Context.MODE_PRIVATE)
                .getBoolean("com.telvetro.core.pref_analytics_allowed", true)
        if (analyticsAllowed) {
            Pendo.track(eventName, null);
            LogInstrumentation.d(tag, "trackWrapper: send $eventName")
        } else
            LogInstrumentation.d(tag, "trackWrapper: analytics NOT initialized, skip send $eventName")
    }
}
