package com.pelbedex.phone.ui.vehicle

import com.pelbedex.shared.model.Vehicle
import com.pelbedex.shared.model.VehicleData

/**
 * Immutable snapshot of the vehicle screen; every field has a default, so VehicleUiState() is the
 * starting state.
 */
data class VehicleUiState(
    val vehicle: Vehicle? = null,
    val vehicleData: VehicleData? = null,
    val isLoading: Boolean = false,
    val isWaking: Boolean = false,
    val commandMessage: String? = null,
    val errorMessage: String? = null,
    /** true = needs re-login */
    val requiresRelogin: Boolean = false,
    /**
     * true = the vehicle's virtual key has to be paired before commands
     * can go through. Surface the pairing UI when this flag is true.
     */
    val requiresVehicleKeyPairing: Boolean = false,
    val commandRelayUrl: String = "",
)
