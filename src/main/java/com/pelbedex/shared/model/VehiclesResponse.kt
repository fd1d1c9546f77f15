/*
 * Moshi envelope pairing a list of Vehicle entries with the count field.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VehiclesResponse(
    val response: List<Vehicle>,
    val count: Int
)
