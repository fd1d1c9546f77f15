package com.pelbedex.shared.repository

/**
 * Commands for a Tesla vehicle
 */
enum class TeslaCommand {
    /**
     * Each constant names one vehicle action; adding one needs handling wherever commands are
     * dispatched.
     */
    LOCK,
    UNLOCK,
    CLIMATE_ON,
    CLIMATE_OFF,
    FRUNK,
    TRUNK
}
