/*
 * Inside and outside temperature plus climate on/off from JSON; missing keys leave fields null.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClimateState(
    @Json(name = "inside_temp") val insideTemp: Double? = null,
    @Json(name = "outside_temp") val outsideTemp: Double? = null,
    @Json(name = "is_climate_on") val isClimateOn: Boolean? = null
)
