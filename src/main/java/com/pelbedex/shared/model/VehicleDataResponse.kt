/*
 * Moshi envelope whose required response key holds one VehicleData object.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VehicleDataResponse(val response: VehicleData)
