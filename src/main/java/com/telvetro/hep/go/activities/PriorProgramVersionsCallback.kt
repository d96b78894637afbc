/*
 * Handles a successful prior program versions response. The body is stored on the activity as its
 * list of prior program versions, or an empty list when the body is null. Then work carrying
 * resumeAfterCache is posted to the UI thread.
 */
package com.telvetro.hep.go.activities

import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.network.json.v3.episodes.JsonProgram
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response
import java.util.Collections

internal class PriorProgramVersionsCallback(
    private val activity: ManualEntryActivity,
    private val resumeAfterCache: Boolean,
) : NetworkErrorHandler<Any>() {
    override fun success(response: Response<Any>) {
        val logTag = activity.logTag
        LogInstrumentation.d(logTag, "getAllPriorProgramVersions: success, cache then continue")
        if (response.body() != null) {
            // This is an unchecked cast, so a body that is not a List<JsonProgram> fails only
            // when its items are read.
            val pps = response.body() as List<JsonProgram>
            activity.priorProgramVersions = pps
        } else {
            LogInstrumentation.e(logTag, "getAllPriorProgramVersions: null body")
            // An empty list, rather than null, means priorProgramVersions is always assigned on
            // success.
            activity.priorProgramVersions = Collections.emptyList()
        }
        // This is queued only after priorProgramVersions is assigned on either branch, so the
        // value is in place when the posted work runs.
        activity.runOnUiThread(androidx.media3.exoplayer.audio.q(activity, resumeAfterCache, 1))
    }
}
