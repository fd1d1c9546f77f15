/*
 * Wraps a CommandResult under the JSON key response, which must be present.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CommandResponse(
    val response: CommandResult
)
