/*
 * Gives each telehealth call stage an integer code from 200 to 209, and getNameForType turns a
 * code back into the stage's name by comparing it against each constant's rawType.
 */
package com.telvetro.hep.go.model

import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
enum class TelehealthCallState constructor(val rawType: Int) {
    INITIAL(200),
    JOINING(201),
    CONNECTING(202),
    CONSENT(203),
    PERMISSIONS(204),
    IN_WAITING_ROOM(205),
    PUBLISHING(206),
    SUBSCRIBING(207),
    IN_CALL(208),
    IN_SURVEY(209);

    @Instrumented
    companion object {
        fun getNameForType(type:Int): String {
            // Any code that matches none of the first nine stages falls through to "IN_SURVEY",
            // including values outside 200 to 209.
            return when (type) {
                INITIAL.rawType -> "INITIAL"
                JOINING.rawType -> "JOINING"
                CONNECTING.rawType -> "CONNECTING"
                CONSENT.rawType -> "CONSENT"
                PERMISSIONS.rawType -> "PERMISSIONS"
                IN_WAITING_ROOM.rawType -> "IN_WAITING_ROOM"
                PUBLISHING.rawType -> "PUBLISHING"
                SUBSCRIBING.rawType -> "SUBSCRIBING"
                IN_CALL.rawType -> "IN_CALL"
                else -> "IN_SURVEY"
            }
        }
    }
}
