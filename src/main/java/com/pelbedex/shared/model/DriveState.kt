/*
 * Speed, shift state and coordinates from JSON; each is null when its key is absent.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DriveState(
    val speed: Double? = null,
    @Json(name = "shift_state") val shiftState: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
