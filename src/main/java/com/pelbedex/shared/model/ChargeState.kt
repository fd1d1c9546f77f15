/*
 * Battery level, range and charging state parsed from JSON; each field stays null when its key is
 * missing.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChargeState(
    @Json(name = "battery_level") val batteryLevel: Int? = null,
    @Json(name = "battery_range") val batteryRange: Double? = null,
    @Json(name = "charging_state") val chargingState: String? = null
)
