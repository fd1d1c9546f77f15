/*
 * Builds a column body with two button rows that send the frunk and trunk open commands through
 * the view model. Both buttons stay disabled until the UI state holds vehicle data. Because
 * state.value is read inside the lambda, the rows recompose when that state changes.
 */
package com.pelbedex.phone.ui.vehicle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pelbedex.shared.repository.TeslaCommand

/**
 * Returns the composable lambda instead of emitting UI directly, so a caller can place it inside
 * its own ColumnScope. Each click handler is remembered per vm, so a new handler is only created
 * when the view model changes.
 */
internal fun FrunkTrunkSettingsContent(
    vm: VehicleViewModel,
    state: State<VehicleUiState>,
): @Composable ColumnScope.() -> Unit = {
    SettingButtonRow(
        icon = Icons.Filled.DirectionsCar,
        iconTint = MaterialTheme.colorScheme.primary,
        title = "프렁크",
        subtitle = "앞쪽 트렁크를 엽니다.",
        buttonText = "열기",
        enabled = state.value.vehicleData != null,
        onClick = remember(vm) { { vm.sendCommand(TeslaCommand.FRUNK) } },
    )
    SettingsDivider()
    SettingButtonRow(
        icon = Icons.Filled.DirectionsCar,
        iconTint = MaterialTheme.colorScheme.primary,
        title = "트렁크",
        subtitle = "뒤쪽 트렁크를 엽니다.",
        buttonText = "열기",
        enabled = state.value.vehicleData != null,
        onClick = remember(vm) { { vm.sendCommand(TeslaCommand.TRUNK) } },
    )
}
