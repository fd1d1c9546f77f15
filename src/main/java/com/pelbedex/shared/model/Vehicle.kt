/*
 * Vehicle from JSON; id, vehicle_id and vin are required, while display_name, state and in_service
 * default when missing.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Vehicle(
    val id: Long,
    @Json(name = "vehicle_id") val vehicleId: Long,
    val vin: String,
    @Json(name = "display_name") val displayName: String = "내 차량",
    val state: String = "unknown",
    @Json(name = "in_service") val inService: Boolean = false
)
