package com.telvetro.hep.go.network.json.telehealth

/**
 * Only code and error are kept; the body's status value has no field here.
 */
class TelehealthStatus {

    var code: Long = 0

    var error: String = ""

//    "error": "Telehealth is disabled for this patient.",
//    "code": 344,
//    "status": 400
}
