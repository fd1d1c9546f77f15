/*
 * Holds one vehicle's data as parsed by a Moshi-generated adapter; snake_case JSON keys map to
 * these properties, and every section except id may be absent, defaulting to null.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VehicleData(
    val id: Long,
    @Json(name = "display_name") val displayName: String? = null,
    @Json(name = "charge_state") val chargeState: ChargeState? = null,
    @Json(name = "climate_state") val climateState: ClimateState? = null,
    @Json(name = "drive_state") val driveState: DriveState? = null,
    @Json(name = "vehicle_state") val vehicleState: VehicleState? = null,
)
