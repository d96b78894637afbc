/*
 * Mutable patient session fields with empty or zero defaults; only communication_preference is
 * nullable.
 */
package com.telvetro.hep.go.network.json

class SessionPatientInfo {

    var org_id: Int = 0

    var first_name: String = ""
        get() = field

    var last_name: String = ""

    var patient_id: String = ""

    var communication_preference: CommunicationPreferences? = null

    var communication_prompt = false

    /**
     * If both names are empty, this yields a single space.
     */
    fun getFullName(): String{
        return "$first_name $last_name"
    }
}
