/*
 * Moshi-parsed lock flag, odometer and car_version; each defaults to null when its key is missing.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VehicleState(
    val locked: Boolean? = null,
    val odometer: Double? = null,
    @Json(name = "car_version") val carVersion: String? = null,
)
