/*
 * Moshi envelope that takes a single Vehicle from the response key.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VehicleResponse(val response: Vehicle)
