/*
 * Mutable id and name pair whose string form is the name alone.
 */
package com.telvetro.hep.go.network.json.telehealth

class TelehealthRegion(var id: Int, var name: String) {
    override fun toString(): String {
        return name
    }
}
