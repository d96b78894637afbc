/*
 * Has the same shape as EpisodeDetailsPushNotification, but with capitalised keys EpisodeDetails
 * and EpisodeID, because Gson matches JSON keys to these field names. The id stays -1 when absent,
 * and createFromString returns a new instance.
 */
package com.telvetro.hep.go.data

import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented

// push notification handling
@Instrumented
class EpisodeDetailsPushNotificationPU {
    val EpisodeDetails: EpisodeDetailsPU = EpisodeDetailsPU()



    @Instrumented
    class EpisodeDetailsPU {
        val EpisodeID = -1L
    }

    fun createFromString(input: String): EpisodeDetailsPushNotificationPU {
        return GsonInstrumentation.fromJson(Gson(), input, EpisodeDetailsPushNotificationPU::class.java)
    }
}
