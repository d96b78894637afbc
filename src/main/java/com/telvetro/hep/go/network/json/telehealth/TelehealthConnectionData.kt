package com.telvetro.hep.go.network.json.telehealth

/**
 * Nullable fields stay null when unset, while started_at, ended_at, keep_alive and
 * last_disconnect_reason fall back to an empty string, so callers must handle both empty and null.
 */
class TelehealthConnectionData {

    var tokbox_token: String? = null

    var consented_at: String? = null

    var started_at: String = ""

    var deleted_at: String? = null

    var consent_region_id: Long = 0

    var last_disconnect_reason: String = ""

    var connection_count: Long = 0

    var keep_alive: String = ""

    var user_id: Long = 0

    var acknowledged: Boolean = false

    var teleconference_id: Long = 0

    var teleconference_user_id: Long = 0

    var created_at: String? = null

    var updated_at: String? = null

    var ended_at: String = ""

    /**
     *     "call_ended_at": "2018-12-28T21:23:48.929Z",
     *     "consent_location": "string",
     *     "consented_at": "2018-12-28T21:23:48.929Z",
     *     "consented_device": "string",
     *     "consented_ip": "string",
     *     "consented_user_agent": "string",
     *     "contact": "string",
     *     "first_consented_at": "2018-12-28T21:23:48.929Z",
     *     "integration_service": "string",
     *     "keep_alive": "string",
     *     "patient_id": "string",
     *     "recording_url": "string",
     *     "session_id": "string",
     *     "start_time": "2018-12-28T21:23:48.929Z",
     *     "teleconference_id": 0,
     *     "tokbox_token": "string",
     *     "user_id": 0
     */
}
