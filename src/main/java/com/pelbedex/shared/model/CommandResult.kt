/*
 * Command outcome; result must be present, while reason has a default.
 */
package com.pelbedex.shared.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CommandResult(
    val result: Boolean,
    val reason: String = ""
)
