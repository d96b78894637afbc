/*
 * Constructor values seed the mutable teleconference_id and disconnect_reason; reason is null when
 * omitted.
 */
package com.telvetro.hep.go.network.json.telehealth

class TelehealthConnectPost (val id: Long, val reason: String? = null) {

    var teleconference_id: Long = id

    var disconnect_reason: String? = reason

    /**
     *    "disconnect_reason": "string",
     *    "teleconference_id": 0
     */
}
