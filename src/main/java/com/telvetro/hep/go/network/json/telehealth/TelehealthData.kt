package com.telvetro.hep.go.network.json.telehealth

/**
 * Timestamps are kept as raw ISO-8601 strings, not Date, so they must be parsed before comparing.
 */
class TelehealthData {

    var consent_location: String? = null

    var first_consented_at: String? = null

    var teleconference_id: Long = 0

    var integration_session: String = ""

    var integration_service: String = ""

    var expires_at: String = ""

    /**
     * call_ended_at and the consent fields may be null; other strings default to empty.
     */
    var call_ended_at: String? = null

    var created_at: String = ""

    var updated_at: String = ""

    /**
     * "teleconference": {
     *     "call_ended_at": "2018-12-20T16:38:28.386707Z",
     *     "consent_location": "Best Region",
     *     "consented_at": "2018-12-14T14:57:07.982785Z",
     *     "consented_device": "ios 1.23241",
     *     "consented_user_agent": "mozilla",
     *     "created_at": "2018-12-14T14:56:19.704435Z",
     *     "expires_at": "2018-12-14T14:56:20.022000Z",
     *     "first_consented_at": "2018-12-14T14:57:07.982785Z",
     *     "integration_service": "tokbox",
     *     "recording_url": "",
     *     "started_at": "2018-12-14T14:56:19.852000Z",
     *     "teleconference_id": 37,
     *     "tokbox_token": "Test-Token",
     *     "updated_at": "2018-12-14T14:57:08.439257Z",
     *     "user_id": 18
     *   }
     */
}
