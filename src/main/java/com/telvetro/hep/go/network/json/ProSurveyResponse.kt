/*
 * Survey status record; every field has a default, so absent values stay null or false.
 */
package com.telvetro.hep.go.network.json

data class ProSurveyResponse(
        val id: String? = null,
        val due: Boolean = false,
        val is_baseline: Boolean = false,
        val pro_due: String? = null
)
