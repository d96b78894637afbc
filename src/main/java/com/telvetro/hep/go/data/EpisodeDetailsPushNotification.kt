/*
 * Models a push payload whose episodeDetails object carries an episodeId, parsed with Gson. The id
 * stays -1 when the payload lacks it. createFromString returns a new instance and ignores the
 * receiver.
 */
package com.telvetro.hep.go.data

import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented

// push notification handling
@Instrumented
class EpisodeDetailsPushNotification {
    val episodeDetails: EpisodeDetails = EpisodeDetails()



    @Instrumented
    class EpisodeDetails {
        val episodeId = -1L
    }

    fun createFromString(input: String): EpisodeDetailsPushNotification {
        return GsonInstrumentation.fromJson(Gson(), input, EpisodeDetailsPushNotification::class.java)
    }
}
