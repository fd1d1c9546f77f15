/*
 * Request body naming the trunk, serialized under the key which_trunk.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrunkBody(
    @Json(name = "which_trunk") val whichTrunk: String
)
