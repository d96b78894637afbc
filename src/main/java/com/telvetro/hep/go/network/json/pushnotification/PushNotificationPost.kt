/*
 * Maps the token, patient UUID and organization ID to DeviceID, TypeID and OrganizationId; Type
 * and Platform are fixed.
 */
package com.telvetro.hep.go.network.json.pushnotification

class PushNotificationPost(pnToken: String, patientUuid: String, organizationId: Long) {

    var Type: Int  = 2
    var Platform: String  = "Android"
    var DeviceID: String  = pnToken
    var TypeID: String  = patientUuid
    var OrganizationId: Long  = organizationId
}
